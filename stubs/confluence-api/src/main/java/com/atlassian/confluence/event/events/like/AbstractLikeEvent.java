// Stand-in for Confluence's API: base of events about a like on a content item.
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;

public abstract class AbstractLikeEvent extends ConfluenceEvent {
    private final ConfluenceUser originatingUser;
    private final ContentEntityObject content;

    protected AbstractLikeEvent(Object source, ConfluenceUser originatingUser, ContentEntityObject content) {
        super(source);
        this.originatingUser = originatingUser;
        this.content = content;
    }

    /** The user who liked or unliked. */
    public ConfluenceUser getOriginatingUser() {
        return originatingUser;
    }

    public ContentEntityObject getContent() {
        return content;
    }
}
