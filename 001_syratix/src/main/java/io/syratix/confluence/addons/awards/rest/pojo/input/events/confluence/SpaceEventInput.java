/*
 * Offers the space created, removed, updated and followed events and the personal-space-created
 * event. Matching also depends on the Confluence event type, with a separate rule for follows.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.content.mail.notification.SpaceNotificationAddedEvent;
import com.atlassian.confluence.event.events.space.SpaceEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class SpaceEventInput extends ConfluenceEventInput {

	public SpaceEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.SPACE_CREATED, AwardsEvent.SPACE_REMOVED, AwardsEvent.SPACE_UPDATED,
				AwardsEvent.SPACE_FOLLOWED, AwardsEvent.PERSONAL_SPACE_CREATED});
	}

	/**
	 * SPACE_FOLLOWED needs a SpaceNotificationAddedEvent, while every other event here, including
	 * PERSONAL_SPACE_CREATED, needs a SpaceEvent. So SPACE_FOLLOWED with a SpaceEvent fails.
	 */
	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) &&
				(!AwardsEvent.SPACE_FOLLOWED.equals(processorParameter.getAwardsEvent()) && processorParameter.getConfluenceEvent() instanceof SpaceEvent ||
						AwardsEvent.SPACE_FOLLOWED.equals(processorParameter.getAwardsEvent()) && processorParameter.getConfluenceEvent() instanceof SpaceNotificationAddedEvent);
	}
}
