/*
 * Offers the page created, removed, restored, trashed, updated and followed events. Matching also
 * depends on the Confluence event type, and the rule for the followed event differs from the
 * others.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.content.mail.notification.ContentNotificationAddedEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class PageEventInput extends ConfluenceEventInput {

	public PageEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.PAGE_CREATED, AwardsEvent.PAGE_REMOVED, AwardsEvent.PAGE_RESTORED,
				AwardsEvent.PAGE_TRASHED, AwardsEvent.PAGE_UPDATED, AwardsEvent.PAGE_FOLLOWED});
	}

	/**
	 * PAGE_FOLLOWED needs a ContentNotificationAddedEvent, while every other page event needs a
	 * PageEvent. So PAGE_CREATED with a ContentNotificationAddedEvent fails, and so does
	 * PAGE_FOLLOWED with a PageEvent.
	 */
	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) &&
				(!AwardsEvent.PAGE_FOLLOWED.equals(processorParameter.getAwardsEvent()) && processorParameter.getConfluenceEvent() instanceof PageEvent ||
						AwardsEvent.PAGE_FOLLOWED.equals(processorParameter.getAwardsEvent()) && processorParameter.getConfluenceEvent() instanceof ContentNotificationAddedEvent);
	}
}
