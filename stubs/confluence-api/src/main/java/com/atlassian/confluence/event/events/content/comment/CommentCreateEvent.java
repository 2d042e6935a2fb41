// Stand-in for Confluence's API: published when a comment is created.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends CommentEvent {
    public CommentCreateEvent(Object source, Comment comment) {
        super(source, comment);
    }
}
