// Stand-in for Confluence's API: base of events about an attachment.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;

public abstract class AttachmentEvent extends ContentEvent {
    private final Attachment attachment;

    protected AttachmentEvent(Object source, Attachment attachment) {
        super(source);
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    /** As in Confluence: the content the attachment is attached to (its container). */
    @Override
    public ContentEntityObject getContent() {
        return attachment.getContainer();
    }
}
