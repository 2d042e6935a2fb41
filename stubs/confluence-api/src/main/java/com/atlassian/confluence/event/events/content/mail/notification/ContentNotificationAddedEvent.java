// Stand-in for Confluence's API: published when a user starts watching a content item.
package com.atlassian.confluence.event.events.content.mail.notification;

import com.atlassian.confluence.mail.notification.Notification;

public class ContentNotificationAddedEvent extends NotificationEvent {
    public ContentNotificationAddedEvent(Object source, Notification notification) {
        super(source, notification);
    }
}
