// Stand-in for Confluence's API: base of events about a watch (notification).
package com.atlassian.confluence.event.events.content.mail.notification;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.mail.notification.Notification;

public abstract class NotificationEvent extends ConfluenceEvent {
    private final Notification notification;

    protected NotificationEvent(Object source, Notification notification) {
        super(source);
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
