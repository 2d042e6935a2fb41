// Stand-in for Confluence's API: published when an attachment is removed.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class AttachmentRemoveEvent extends AttachmentEvent {
    public AttachmentRemoveEvent(Object source, Attachment attachment) {
        super(source, attachment);
    }
}
