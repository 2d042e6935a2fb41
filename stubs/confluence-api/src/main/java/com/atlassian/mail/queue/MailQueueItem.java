// Stand-in for Confluence's API: a mail waiting on the mail queue.
package com.atlassian.mail.queue;

public interface MailQueueItem {

    void send() throws Exception;
}
