// Stand-in for Confluence's API: one page of search results and the total number of matches.
package com.atlassian.confluence.search.v2;

import java.util.List;

public class SearchResults {
    private final List<SearchResult> all;
    private final int unfilteredResultsCount;

    public SearchResults(List<SearchResult> all, int unfilteredResultsCount) {
        this.all = all;
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public List<SearchResult> getAll() {
        return all;
    }

    /** The number of matches before paging. */
    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
