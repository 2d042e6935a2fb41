// Stand-in for Confluence's API: a comment on a content item.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "comment";

    private ContentEntityObject container;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    /** The commented content. */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    @Override
    public String getUrlPath() {
        return container == null ? super.getUrlPath() : container.getUrlPath() + "#comment-" + getId();
    }
}
