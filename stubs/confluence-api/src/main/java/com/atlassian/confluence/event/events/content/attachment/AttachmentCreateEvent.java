// Stand-in for Confluence's API: published when an attachment is created.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class AttachmentCreateEvent extends AttachmentEvent {
    public AttachmentCreateEvent(Object source, Attachment attachment) {
        super(source, attachment);
    }
}
