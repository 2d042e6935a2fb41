/*
 * Adds the user who gave the medal to an achievement notification. Equality also requires a
 * matching non-null giver, while hashCode is inherited and leaves the giver out.
 */
package io.syratix.confluence.addons.awards.notifications;

import com.atlassian.confluence.user.ConfluenceUser;

public class MedalNotification extends AchievementNotification {

	private final ConfluenceUser giver;

	public MedalNotification(ConfluenceUser receiver, ConfluenceUser giver, String title, String icon, String message) {
		super(receiver, title, icon, message);
		this.giver = giver;
	}

	public ConfluenceUser getGiver() {
		return giver;
	}

	@Override
    public boolean equals(Object obj) {
		// A medal notification with no giver equals nothing. Compared with a plain
		// AchievementNotification, the instanceof check makes the result false.
		return giver != null && super.equals(obj) && obj instanceof MedalNotification && giver.equals(((MedalNotification)obj).getGiver());
	}
}
