// Stand-in for Confluence's API: combines queries with AND (must), OR (should) and NOT (mustNot).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** The lists hold the queries as given (a caller may pass a null query). */
public class BooleanQuery implements SearchQuery {
    private final Collection<SearchQuery> mustQueries;
    private final Collection<SearchQuery> shouldQueries;
    private final Collection<SearchQuery> mustNotQueries;

    public BooleanQuery(Collection<SearchQuery> mustQueries, Collection<SearchQuery> shouldQueries, Collection<SearchQuery> mustNotQueries) {
        this.mustQueries = mustQueries == null ? Collections.emptyList() : mustQueries;
        this.shouldQueries = shouldQueries == null ? Collections.emptyList() : shouldQueries;
        this.mustNotQueries = mustNotQueries == null ? Collections.emptyList() : mustNotQueries;
    }

    public static BooleanQuery andQuery(SearchQuery... queries) {
        return new BooleanQuery(Arrays.asList(queries), null, null);
    }

    public static BooleanQuery orQuery(SearchQuery... queries) {
        return new BooleanQuery(null, Arrays.asList(queries), null);
    }

    public Collection<SearchQuery> getMustQueries() {
        return mustQueries;
    }

    public Collection<SearchQuery> getShouldQueries() {
        return shouldQueries;
    }

    public Collection<SearchQuery> getMustNotQueries() {
        return mustNotQueries;
    }
}
