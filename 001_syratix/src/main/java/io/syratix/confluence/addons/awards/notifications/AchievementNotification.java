/*
 * Immutable value object that pairs a receiving user with a title, icon and message. Null strings
 * become empty strings, so equals can compare the text fields directly. equals and hashCode let
 * equal notifications collapse to one in hash-based collections.
 */
package io.syratix.confluence.addons.awards.notifications;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

public class AchievementNotification {
	private final ConfluenceUser receiver;
	private final String title;
	private final String icon;
	private final String message;

	public AchievementNotification(ConfluenceUser receiver, String title, String icon, String message) {
		this.receiver = receiver;
		// Replacing null with "" keeps title, icon and message non-null, which equals depends on
		// when it calls title.equals and the others.
		this.title = title != null ? title : "";
		this.icon = icon != null ? icon : "";
		this.message = message != null ? message : "";
	}

	public ConfluenceUser getReceiver() {
		return receiver;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getMessage() {
		return message;
	}

	@Override
    public boolean equals(Object obj) {
		// A notification with no receiver equals nothing, not even itself, because this check
		// returns false first.
		if (receiver == null || !(obj instanceof AchievementNotification)) {
			return false;
		}
		AchievementNotification notification = (AchievementNotification)obj;
		return receiver.equals(notification.getReceiver()) && title.equals(notification.getTitle()) && icon.equals(notification.getIcon()) && message.equals(notification.getMessage());
	}

	@Override
	public int hashCode() {
		return Objects.hash(receiver, title, icon, message);
	}
}
