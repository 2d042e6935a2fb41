// Stand-in for Confluence's API: published when a user liked a content item.
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class LikeCreatedEvent extends AbstractLikeEvent {
    public LikeCreatedEvent(Object source, ConfluenceUser originatingUser, ContentEntityObject content) {
        super(source, originatingUser, content);
    }
}
