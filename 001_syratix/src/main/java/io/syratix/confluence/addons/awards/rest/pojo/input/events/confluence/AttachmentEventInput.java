/*
 * Offers the attachment created, removed, restored, trashed and updated events. On top of the
 * inherited check, the parameter's Confluence event must be an AttachmentEvent.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class AttachmentEventInput extends ConfluenceEventInput {

	public AttachmentEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.ATTACHMENT_CREATED, AwardsEvent.ATTACHMENT_REMOVED, AwardsEvent.ATTACHMENT_RESTORED,
				AwardsEvent.ATTACHMENT_TRASHED, AwardsEvent.ATTACHMENT_UPDATED});

	}

	/**
	 * instanceof is false for null, so a parameter carrying no Confluence event never matches.
	 */
	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) && processorParameter.getConfluenceEvent() instanceof AttachmentEvent;
	}
}
