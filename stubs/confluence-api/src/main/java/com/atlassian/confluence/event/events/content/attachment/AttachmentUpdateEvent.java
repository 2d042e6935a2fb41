// Stand-in for Confluence's API: published when an attachment is updated.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class AttachmentUpdateEvent extends AttachmentEvent {
    public AttachmentUpdateEvent(Object source, Attachment attachment) {
        super(source, attachment);
    }
}
