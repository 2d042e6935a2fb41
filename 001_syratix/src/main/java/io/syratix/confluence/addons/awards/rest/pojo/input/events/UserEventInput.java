/*
 * Offers the follow, be-followed, profile-updated and profile-picture-updated events. Matching
 * depends only on whether the parameter's event was ticked.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;

public class UserEventInput extends AwardsEventInput {

	public UserEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.USER_FOLLOWED, AwardsEvent.USER_BE_FOLLOWED, AwardsEvent.USER_PROFILE_UPDATED,
				AwardsEvent.USER_PROFILE_PICTURE_UPDATED});
	}
}
