// Stand-in for Confluence's API: published when an attachment is restored from the trash.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

public class GeneralAttachmentRestoreEvent extends AttachmentEvent {
    public GeneralAttachmentRestoreEvent(Object source, Attachment attachment) {
        super(source, attachment);
    }
}
