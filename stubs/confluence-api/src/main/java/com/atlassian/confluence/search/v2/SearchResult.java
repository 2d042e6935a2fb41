// Stand-in for Confluence's API: one content item found by a search.
package com.atlassian.confluence.search.v2;

public class SearchResult {
    private final long handleId;
    private final String type;
    private final String displayTitle;
    private final String urlPath;
    private final String spaceKey;
    private final String spaceName;

    public SearchResult(long handleId, String type, String displayTitle, String urlPath, String spaceKey, String spaceName) {
        this.handleId = handleId;
        this.type = type;
        this.displayTitle = displayTitle;
        this.urlPath = urlPath;
        this.spaceKey = spaceKey;
        this.spaceName = spaceName;
    }

    /** The content id. */
    public long getHandleId() {
        return handleId;
    }

    public String getType() {
        return type;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getSpaceName() {
        return spaceName;
    }
}
