// Stand-in for Confluence's API: looks up any content by id.
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    /** The content with this id, or null. */
    ContentEntityObject getById(long id);
}
