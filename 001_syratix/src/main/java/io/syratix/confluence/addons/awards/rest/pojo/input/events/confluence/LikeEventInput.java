/*
 * Offers the like created and like removed events and the user-content-liked event. After the
 * inherited check, all three require the Confluence event to be an AbstractLikeEvent or a subclass
 * of it.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.like.AbstractLikeEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

public class LikeEventInput extends ConfluenceEventInput {

	public LikeEventInput() {
		super(new AwardsEvent[]{AwardsEvent.LIKE_CREATED, AwardsEvent.LIKE_REMOVED, AwardsEvent.USER_CONTENT_IS_LIKED});
	}

	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		return super.isValid(processorParameter) && processorParameter.getConfluenceEvent() instanceof AbstractLikeEvent;
	}
}
