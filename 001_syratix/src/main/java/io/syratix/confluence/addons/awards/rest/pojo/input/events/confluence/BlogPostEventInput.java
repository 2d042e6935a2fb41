/*
 * Offers the blog created, removed, restored, trashed, updated and followed events. Matching also
 * depends on the Confluence event type, and the rule for the followed event differs from the
 * others.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.mail.notification.ContentNotificationAddedEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class BlogPostEventInput extends ConfluenceEventInput {

	public BlogPostEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.BLOG_CREATED, AwardsEvent.BLOG_REMOVED, AwardsEvent.BLOG_RESTORED,
				AwardsEvent.BLOG_TRASHED, AwardsEvent.BLOG_UPDATED, AwardsEvent.BLOG_FOLLOWED});
	}

	/**
	 * BLOG_FOLLOWED needs a ContentNotificationAddedEvent, while every other blog event needs a
	 * BlogPostEvent. So BLOG_UPDATED with a ContentNotificationAddedEvent fails, and so does
	 * BLOG_FOLLOWED with a BlogPostEvent.
	 */
	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) &&
				(!AwardsEvent.BLOG_FOLLOWED.equals(processorParameter.getAwardsEvent()) && processorParameter.getConfluenceEvent() instanceof BlogPostEvent ||
						AwardsEvent.BLOG_FOLLOWED.equals(processorParameter.getAwardsEvent()) && processorParameter.getConfluenceEvent() instanceof ContentNotificationAddedEvent);
	}
}
