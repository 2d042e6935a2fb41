/*
 * Offers only the internal-link-added event. It matches when the inherited check passes and the
 * Confluence event is a PageEvent; a null event never matches.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.content.page.PageEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class PageLinksEventInput extends ConfluenceEventInput {

	public PageLinksEventInput() {
		super(new AwardsEvent[]{AwardsEvent.PAGE_INTERNAL_LINK_ADDED});
	}

	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) && processorParameter.getConfluenceEvent() instanceof PageEvent;
	}
}
