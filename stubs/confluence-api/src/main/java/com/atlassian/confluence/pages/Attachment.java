// Stand-in for Confluence's API: a file attached to a content item (its title is the file name).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    /** The content the file is attached to (a page, a blog post, or a user's PersonalInformation). */
    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public String getFileName() {
        return getTitle();
    }

    @Override
    public String getUrlPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + getFileName();
    }
}
