// Stand-in for Confluence (the host): the mail server; each sent mail is written as a file.
package confluencehost.services;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;

import confluencehost.HostConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail {@code <millis>-<n>.eml} in the outbox folder: To, Subject and Content-Type headers, a blank
 * line, then the body.
 */
@Named("hostMailOutbox")
public class HostMailOutbox {
    private static final Logger LOG = LoggerFactory.getLogger(HostMailOutbox.class);

    private final File outboxDir;
    private final AtomicInteger count = new AtomicInteger();

    @Inject
    public HostMailOutbox(HostConfig config) {
        this.outboxDir = config.getOutboxDir();
    }

    public void write(ConfluenceMailQueueItem mail) {
        File file = new File(outboxDir, System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml");
        String text = "To: " + mail.getToAddress() + "\r\nSubject: " + mail.getSubject() + "\r\nContent-Type: "
                + mail.getMimeType() + "; charset=UTF-8\r\n\r\n" + mail.getBody();
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOG.info("Mail to {} ({}) written to {}", mail.getToAddress(), mail.getSubject(), file);
    }

    /** The mail files, oldest first. */
    public List<File> getMails() {
        File[] files = outboxDir.listFiles((dir, name) -> name.endsWith(".eml"));
        List<File> mails = Arrays.asList(files == null ? new File[0] : files);
        mails.sort((a, b) -> {
            String[] as = a.getName().replace(".eml", "").split("-");
            String[] bs = b.getName().replace(".eml", "").split("-");
            int byTime = Long.compare(Long.parseLong(as[0]), Long.parseLong(bs[0]));
            return byTime != 0 ? byTime : Integer.compare(Integer.parseInt(as[1]), Integer.parseInt(bs[1]));
        });
        return mails;
    }
}
