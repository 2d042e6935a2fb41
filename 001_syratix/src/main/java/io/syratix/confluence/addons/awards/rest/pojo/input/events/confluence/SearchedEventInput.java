/*
 * Offers only the SEARCHED event. It matches when the inherited check passes and the Confluence
 * event is a SearchPerformedEvent; a null event fails the instanceof test.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.search.SearchPerformedEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class SearchedEventInput extends ConfluenceEventInput {

	public SearchedEventInput() {
		super(new AwardsEvent[]{AwardsEvent.SEARCHED});
	}

	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) &&
				processorParameter.getConfluenceEvent() instanceof SearchPerformedEvent;
	}
}
