// Stand-in for Confluence's API: runs searches over the content index.
package com.atlassian.confluence.search.v2;

public interface SearchManager {
    SearchResults search(ContentSearch search) throws InvalidSearchException;
}
