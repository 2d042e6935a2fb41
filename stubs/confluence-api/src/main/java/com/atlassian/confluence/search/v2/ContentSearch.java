// Stand-in for Confluence's API: one page of a content search.
package com.atlassian.confluence.search.v2;

public class ContentSearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQuery getQuery() {
        return query;
    }

    public SearchSort getSort() {
        return sort;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }
}
