// Stand-in for Confluence (the host), tests: one in-memory host on a free port for all tests of a class.
package confluencehost;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public abstract class HostTestCase {
    protected static Host host;
    protected static HostClient client;

    @BeforeClass
    public static void startHost() {
        host = Host.start(0, true);
        client = new HostClient(host);
    }

    @AfterClass
    public static void stopHost() {
        if (host != null) {
            host.stop();
        }
    }
}
