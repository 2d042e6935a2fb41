/*
 * Offers only the DECREASE event, leaving matching entirely to the inherited check of ticked
 * events.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;

public class DecreaseEventInput extends AwardsEventInput {

	public DecreaseEventInput() {
		super(new AwardsEvent[]{AwardsEvent.DECREASE});
	}
}
