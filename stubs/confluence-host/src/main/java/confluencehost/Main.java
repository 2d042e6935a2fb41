// Stand-in for Confluence (the host): the program's start.
package confluencehost;

/**
 * Starts the host with both plugins: {@code -Dhost.port=8090} (default 8090) and
 * {@code -Dhost.data=./data} (the database and the mail outbox; default ./data). Stops on Ctrl+C.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Host host = Host.start(Integer.getInteger("host.port", 8090), false);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "host-stop"));
        Thread.currentThread().join();
    }
}
