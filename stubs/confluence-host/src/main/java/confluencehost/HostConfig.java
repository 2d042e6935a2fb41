// Stand-in for Confluence (the host): where the host runs and keeps its data.
package confluencehost;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Port, base URL and data folder of one running host. With no data folder the database is in
 * memory and the outbox is a temporary folder (for tests).
 */
public final class HostConfig {
    public static final String CONTEXT_PATH = "/confluence";

    private static final AtomicInteger MEMORY_DATABASES = new AtomicInteger();

    private final int port;
    private final File dataDir;
    private final String jdbcUrl;
    private final File outboxDir;

    public HostConfig(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
        try {
            if (dataDir == null) {
                this.jdbcUrl = "jdbc:h2:mem:confluence" + MEMORY_DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
                this.outboxDir = Files.createTempDirectory("confluence-outbox").toFile();
            } else {
                this.jdbcUrl = "jdbc:h2:file:" + new File(dataDir, "database/confluence").getAbsolutePath();
                this.outboxDir = new File(dataDir, "outbox");
                Files.createDirectories(outboxDir.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + CONTEXT_PATH;
    }

    /** The data folder, or null when everything is kept in memory. */
    public File getDataDir() {
        return dataDir;
    }

    /** The H2 database holding the plugins' ActiveObjects tables and the host's Bandana values. */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /** Where each mail of the mail queue is written as one file. */
    public File getOutboxDir() {
        return outboxDir;
    }
}
