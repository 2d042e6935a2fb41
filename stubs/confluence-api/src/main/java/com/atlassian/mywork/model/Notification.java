// Stand-in for Confluence's API: an in-app notification, made by NotificationBuilder.
package com.atlassian.mywork.model;

/**
 * Carries only these nine strings, whereas the mywork library's Notification also holds entity,
 * action, metadata and status.
 */
public class Notification {

    private final String application;
    private final String user;
    private final String title;
    private final String itemTitle;
    private final String description;
    private final String groupingId;
    private final String iconUrl;
    private final String itemIconUrl;
    private final String itemUrl;

    Notification(NotificationBuilder builder) {
        this.application = builder.application;
        this.user = builder.user;
        this.title = builder.title;
        this.itemTitle = builder.itemTitle;
        this.description = builder.description;
        this.groupingId = builder.groupingId;
        this.iconUrl = builder.iconUrl;
        this.itemIconUrl = builder.itemIconUrl;
        this.itemUrl = builder.itemUrl;
    }

    public String getApplication() {
        return application;
    }

    public String getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupingId() {
        return groupingId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getItemIconUrl() {
        return itemIconUrl;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    @Override
    public String toString() {
        return "Notification[user=" + user + ", title=" + title + ", itemTitle=" + itemTitle
                + ", groupingId=" + groupingId + ", itemUrl=" + itemUrl + "]";
    }
}
