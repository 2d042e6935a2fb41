/*
 * Offers the login and logout events. It can also limit matches to a time-of-day window, read in
 * the user's own timezone. Each bound is optional, and a window whose start is later than its end
 * wraps past midnight.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence;

import com.atlassian.confluence.event.events.security.SecurityEvent;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;

public class SecurityEventInput extends ConfluenceEventInput {

	/**
	 * Lower bound as "HH:mm". Seconds ":00" are appended before parsing, so any other shape makes
	 * LocalTime.parse throw. Null or empty means no lower bound.
	 */
	@SchemeConfig(variant = SchemeConfig.Variant.TIME, width = SchemeConfig.Width.MEDIUM)
	private String minTime;

	/**
	 * Upper bound as "HH:mm". ":59" is appended, so "06:00" becomes 06:00:59 and the whole last
	 * minute counts.
	 */
	@SchemeConfig(variant = SchemeConfig.Variant.TIME, width = SchemeConfig.Width.MEDIUM)
	private String maxTime;

	public SecurityEventInput() {
		super(new AwardsEvent[]{AwardsEvent.LOGIN, AwardsEvent.LOGOUT});
	}

	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		if (!super.isValid(processorParameter) || !(processorParameter.getConfluenceEvent() instanceof SecurityEvent)) {
			return false;
		}

		LocalTime min = null;
		LocalTime max = null;
		if (this.minTime != null && !this.minTime.isEmpty()) {
			min = LocalTime.parse(this.minTime + ":00");
		}

		if (this.maxTime != null && !this.maxTime.isEmpty()) {
			max = LocalTime.parse(this.maxTime + ":59");
		}

		// With only one bound, isBefore and isAfter are strict. So with only min 09:00:00, a
		// current time of exactly 09:00:00 fails.
		if (min == null && max == null) {
			return true;
		} else if (min == null) {
			return getCurrentLocalTime(processorParameter).isBefore(max);
		} else if (max == null) {
			return getCurrentLocalTime(processorParameter).isAfter(min);
		} else {
			LocalTime currentTime = this.getCurrentLocalTime(processorParameter);

			// For a window that wraps past midnight, min 22:00:00 and max 06:00:59 give: 23:30
			// passes because it is >= min, 03:00 passes because it is < max, and 12:00 fails both
			// tests.
			if (min.isAfter(max)) { // cross-over
				return currentTime.compareTo(min) >= 0 || currentTime.compareTo(max) < 0;
			} else {
				return min.compareTo(currentTime) <= 0 && currentTime.compareTo(max) < 0;
			}
		}
	}

	/**
	 * Formats the current clock reading as "HH:mm:ss" in the user's timezone, then parses the text
	 * back into a LocalTime. A new formatter is built on each call because SimpleDateFormat
	 * instances must not be shared across threads.
	 */
	private LocalTime getCurrentLocalTime(ProcessorParameter processorParameter) {
		DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		simpleDateFormat.setLenient(false);
		simpleDateFormat.setTimeZone(processorParameter.getKarmaUserTimezone().getWrappedTimeZone());

		return LocalTime.parse(simpleDateFormat.format(System.currentTimeMillis()));
	}


	public String getMaxTime() {
		return this.maxTime;
	}

	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}

	public String getMinTime() {
		return this.minTime;
	}

	public void setMinTime(String minTime) {
		this.minTime = minTime;
	}
}
