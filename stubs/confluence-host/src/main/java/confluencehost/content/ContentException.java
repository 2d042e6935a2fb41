// Stand-in for Confluence (the host): a content action refused, with the HTTP status that says why.
package confluencehost.content;

public class ContentException extends RuntimeException {
    private final int status;

    public ContentException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
