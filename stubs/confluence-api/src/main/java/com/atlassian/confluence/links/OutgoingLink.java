// Stand-in for Confluence's API: a link from a content item's body to a page or a URL.
package com.atlassian.confluence.links;

public class OutgoingLink {
    private final String destinationSpaceKey;
    private final String destinationPageTitle;
    private final boolean urlLink;

    /** For a URL link, the space key is "http" (or "https", ...) and the title the rest of the URL. */
    public OutgoingLink(String destinationSpaceKey, String destinationPageTitle, boolean urlLink) {
        this.destinationSpaceKey = destinationSpaceKey;
        this.destinationPageTitle = destinationPageTitle;
        this.urlLink = urlLink;
    }

    public String getDestinationSpaceKey() {
        return destinationSpaceKey;
    }

    public String getDestinationPageTitle() {
        return destinationPageTitle;
    }

    public boolean isUrlLink() {
        return urlLink;
    }
}
