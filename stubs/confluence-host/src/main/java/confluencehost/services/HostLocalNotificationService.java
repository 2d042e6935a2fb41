// Stand-in for Confluence (the host): MyWork in-app notifications, kept in memory and logged.
package confluencehost.services;

import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.LocalNotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("localNotificationService")
public class HostLocalNotificationService implements LocalNotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(HostLocalNotificationService.class);

    private final List<Notification> notifications = new CopyOnWriteArrayList<>();

    @Override
    public Future<Notification> createOrUpdate(String username, Notification notification) {
        // Each call appends, so a notification sent twice is stored twice, while MyWork's
        // createOrUpdate updates the one already there.
        notifications.add(notification);
        LOG.info("MyWork notification for {}: {}", username, notification);
        return CompletableFuture.completedFuture(notification);
    }

    /** The notifications stored so far, oldest first. */
    public List<Notification> getNotifications() {
        return new ArrayList<>(notifications);
    }
}
