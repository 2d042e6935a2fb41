// Stand-in for Confluence's API: published when a user unliked a content item.
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class LikeRemovedEvent extends AbstractLikeEvent {
    public LikeRemovedEvent(Object source, ConfluenceUser originatingUser, ContentEntityObject content) {
        super(source, originatingUser, content);
    }
}
