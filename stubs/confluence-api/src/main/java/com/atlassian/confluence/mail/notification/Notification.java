// Stand-in for Confluence's API: a user's watch on a content item or a space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

/** Exactly one of content and space is set. */
public class Notification {
    private final ConfluenceUser creator;
    private final ContentEntityObject content;
    private final Space space;

    public Notification(ConfluenceUser creator, ContentEntityObject content, Space space) {
        this.creator = creator;
        this.content = content;
        this.space = space;
    }

    /** The watching user. */
    public ConfluenceUser getCreator() {
        return creator;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public Space getSpace() {
        return space;
    }
}
