package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;

/**
 * Base of the inputs listening to events that Confluence publishes.
 */
public abstract class ConfluenceEventInput extends AwardsEventInput {

	public ConfluenceEventInput(AwardsEvent[] supportedEvents) {
		super(supportedEvents);
	}
}
