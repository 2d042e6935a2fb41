/*
 * Decides whether one processor parameter matches an input form the user filled in. Each subclass
 * passes its fixed set of offerable events to the constructor. isValid then checks the parameter's
 * event against the events the user ticked, and subclasses add narrower checks on top.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.util.Arrays;

public abstract class AwardsEventInput extends Input {

	/**
	 * Holds the events the user ticked in the form. A null array means nothing can match.
	 */
	@SchemeConfig(variant = SchemeConfig.Variant.CHECKBOX, order = 0)
	private AwardsEvent[] events;

	/**
	 * Kept out of JSON, so after deserialization it is always the set the subclass constructor
	 * supplies.
	 */
	@JsonIgnore
	protected AwardsEvent[] supportedEvents;

	public AwardsEventInput(AwardsEvent[] supportedEvents) {
		this.supportedEvents = supportedEvents;
	}

	/**
	 * Returns true only when the parameter's event equals one ticked entry. For example, ticked
	 * {PAGE_CREATED, PAGE_UPDATED} with event PAGE_UPDATED gives true. A null array or a null
	 * event gives false. The ticked events are not checked against supportedEvents here.
	 */
	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		if (events == null || processorParameter.getAwardsEvent() == null) {
			return false;
		}

		return Arrays.stream(events).anyMatch(eventItem -> eventItem.equals(processorParameter.getAwardsEvent()));
	}

	public AwardsEvent[] getSupportedEvents() {
		return supportedEvents;
	}

	public AwardsEvent[] getEvents() {
		return events;
	}

	public void setEvents(AwardsEvent[] events) {
		this.events = events;
	}
}
