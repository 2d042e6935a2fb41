// Stand-in for Confluence's API: makes the query that limits a search to what the current user may see.
package com.atlassian.confluence.search.v2;

public interface SiteSearchPermissionsQueryFactory {
    SearchQuery create();
}
