// Stand-in for Confluence's API: a mail waiting in the mail queue.
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.queue.MailQueueItem;

import java.util.function.Consumer;

/**
 * send() hands the mail to the host's outbox, set with {@link #setOutbox(Consumer)}; without an
 * outbox, send() fails.
 */
public class ConfluenceMailQueueItem implements MailQueueItem {
    private static volatile Consumer<ConfluenceMailQueueItem> outbox;

    private final String toAddress;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String toAddress, String subject, String body, String mimeType) {
        this.toAddress = toAddress;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public static void setOutbox(Consumer<ConfluenceMailQueueItem> mailOutbox) {
        outbox = mailOutbox;
    }

    @Override
    public void send() {
        Consumer<ConfluenceMailQueueItem> target = outbox;
        if (target == null) {
            throw new IllegalStateException("No mail outbox is set");
        }
        target.accept(this);
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }
}
