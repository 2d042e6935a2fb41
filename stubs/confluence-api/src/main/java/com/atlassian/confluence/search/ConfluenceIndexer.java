// Stand-in for Confluence's API: (re)indexes content for search.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {
    void reIndex(ContentEntityObject content);
}
