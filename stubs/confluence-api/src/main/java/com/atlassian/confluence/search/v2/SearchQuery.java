// Stand-in for Confluence's API: a search query; the concrete classes in search.v2.query carry its parameters.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
