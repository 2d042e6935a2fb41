// Stand-in for Confluence's API: published when an attachment is moved to the trash.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class AttachmentTrashedEvent extends AttachmentEvent {
    public AttachmentTrashedEvent(Object source, Attachment attachment) {
        super(source, attachment);
    }
}
