// Stand-in for Confluence's API: builds a Notification.
package com.atlassian.mywork.model;

/**
 * Has setters for only the nine stub fields, while the mywork library's builder also sets entity,
 * action and metadata.
 */
public class NotificationBuilder {

    String application;
    String user;
    String title;
    String itemTitle;
    String description;
    String groupingId;
    String iconUrl;
    String itemIconUrl;
    String itemUrl;

    public NotificationBuilder application(String application) {
        this.application = application;
        return this;
    }

    public NotificationBuilder user(String user) {
        this.user = user;
        return this;
    }

    public NotificationBuilder title(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder itemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public NotificationBuilder description(String description) {
        this.description = description;
        return this;
    }

    public NotificationBuilder groupingId(String groupingId) {
        this.groupingId = groupingId;
        return this;
    }

    public NotificationBuilder iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public NotificationBuilder itemIconUrl(String itemIconUrl) {
        this.itemIconUrl = itemIconUrl;
        return this;
    }

    public NotificationBuilder itemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
        return this;
    }

    public Notification createNotification() {
        return new Notification(this);
    }
}
