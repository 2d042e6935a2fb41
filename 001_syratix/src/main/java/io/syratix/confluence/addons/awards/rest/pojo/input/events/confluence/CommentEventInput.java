/*
 * Offers the comment created, removed and updated events. It matches only when, beyond the
 * inherited check, the Confluence event is a CommentEvent; a null event fails the instanceof test.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.content.comment.CommentEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class CommentEventInput extends ConfluenceEventInput {

	public CommentEventInput() {
		super(new AwardsEvent[]{AwardsEvent.COMMENT_CREATED, AwardsEvent.COMMENT_REMOVED, AwardsEvent.COMMENT_UPDATED});
	}

	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) && processorParameter.getConfluenceEvent() instanceof CommentEvent;
	}
}
