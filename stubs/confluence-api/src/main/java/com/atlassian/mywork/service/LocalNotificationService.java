// Stand-in for Confluence's API: stores in-app notifications for a user.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;
import java.util.concurrent.Future;

public interface LocalNotificationService {

    /** Stores the notification for the user; the future completes once it is stored. */
    Future<Notification> createOrUpdate(String username, Notification notification);
}
