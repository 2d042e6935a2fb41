/*
 * Offers the label added, created, deleted and removed events. It matches only when, beyond the
 * inherited check, the Confluence event is a LabelEvent; a null event fails the instanceof test.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.label.LabelEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class LabelEventInput extends ConfluenceEventInput {

	public LabelEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.LABEL_ADDED, AwardsEvent.LABEL_CREATED, AwardsEvent.LABEL_DELETED,
				AwardsEvent.LABEL_REMOVED});
	}

	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) && processorParameter.getConfluenceEvent() instanceof LabelEvent;
	}
}
