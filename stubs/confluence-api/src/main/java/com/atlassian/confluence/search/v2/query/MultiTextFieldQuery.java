// Stand-in for Confluence's API: a text query (may end with "*" for a prefix) over the given fields.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.List;

public class MultiTextFieldQuery implements SearchQuery {
    private final String query;
    private final List<String> fields;

    public MultiTextFieldQuery(String query, String... fields) {
        this.query = query;
        this.fields = Arrays.asList(fields);
    }

    public String getQuery() {
        return query;
    }

    public List<String> getFields() {
        return fields;
    }
}
