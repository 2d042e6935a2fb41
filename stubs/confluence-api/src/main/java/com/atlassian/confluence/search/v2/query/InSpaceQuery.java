// Stand-in for Confluence's API: matches content in any of the given spaces.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Set;

public class InSpaceQuery implements SearchQuery {
    private final Set<String> spaceKeys;

    public InSpaceQuery(Set<String> spaceKeys) {
        this.spaceKeys = spaceKeys;
    }

    public Set<String> getSpaceKeys() {
        return spaceKeys;
    }
}
