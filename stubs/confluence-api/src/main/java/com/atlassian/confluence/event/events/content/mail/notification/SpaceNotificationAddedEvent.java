// Stand-in for Confluence's API: published when a user starts watching a space.
package com.atlassian.confluence.event.events.content.mail.notification;

import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.spaces.Space;

public class SpaceNotificationAddedEvent extends NotificationEvent {
    public SpaceNotificationAddedEvent(Object source, Notification notification) {
        super(source, notification);
    }

    public Space getSpace() {
        return getNotification().getSpace();
    }
}
