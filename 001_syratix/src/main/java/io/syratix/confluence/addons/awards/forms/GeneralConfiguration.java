/*
 * Form holding the general award settings: whether the overview is hidden, the unit label, whether
 * karma links to usernames, the participation mode, and the notification and mail recipient
 * choices. Each field carries SchemeConfig and starts with a default. The getters for unit,
 * participation and both recipient settings return that same default when the field has been set
 * to null, so callers never get null from them.
 */
package io.syratix.confluence.addons.awards.forms;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class GeneralConfiguration extends Form {
	@SchemeConfig
	private boolean hideOverview = false;

	@SchemeConfig
	private String unit = "Karma";

	@SchemeConfig
	private boolean linkedUsernameKarma = true;

	@SchemeConfig
	private Participation participation = Participation.CUSTOM;

	@SchemeConfig
	private NotificationRecipient notificationRecipient = NotificationRecipient.FOLLOWER;
	@SchemeConfig
	private NotificationMailRecipient notificationMailRecipient = NotificationMailRecipient.CUSTOM;

	public enum Participation {ALL, CUSTOM}

	public enum NotificationRecipient {ALL, FOLLOWER, RECEIVING, NONE}

	public enum NotificationMailRecipient {ALL, CUSTOM, NONE}

	public GeneralConfiguration() {
		// Registers the form under this class's fully qualified name.
		super(GeneralConfiguration.class.getName());
	}

	public String getUnit() {
		// Only null falls back to "Karma", matching the field's starting value; an empty string is
		// returned unchanged.
		if (this.unit == null) {
			return "Karma";
		}
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setHideOverview(boolean hideOverview) {
		this.hideOverview = hideOverview;
	}

	public boolean isHideOverview() {
		return hideOverview;
	}

	public boolean isLinkedUsernameKarma() {
		return linkedUsernameKarma;
	}

	public void setLinkedUsernameKarma(boolean linkedUsernameKarma) {
		this.linkedUsernameKarma = linkedUsernameKarma;
	}

	public NotificationRecipient getNotificationRecipient() {
		// A null value falls back to FOLLOWER, the same as the field's starting value.
		if (notificationRecipient == null)
			return NotificationRecipient.FOLLOWER;
		return notificationRecipient;
	}

	public void setNotificationRecipient(NotificationRecipient notificationRecipient) {
		this.notificationRecipient = notificationRecipient;
	}

	public NotificationMailRecipient getNotificationMailRecipient() {
		// A null value falls back to CUSTOM, the same as the field's starting value.
		if (notificationMailRecipient == null)
			return NotificationMailRecipient.CUSTOM;
		return notificationMailRecipient;
	}

	public void setNotificationMailRecipient(NotificationMailRecipient notificationMailRecipient) {
		this.notificationMailRecipient = notificationMailRecipient;
	}

	public Participation getParticipation() {
		// A null value falls back to CUSTOM, the same as the field's starting value.
		if (participation == null) {
			return Participation.CUSTOM;
		}
		return participation;
	}

	public void setParticipation(Participation participation) {
		this.participation = participation;
	}
}
