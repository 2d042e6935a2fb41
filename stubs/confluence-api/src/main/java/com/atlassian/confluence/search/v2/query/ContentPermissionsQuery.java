// Stand-in for Confluence's API: limits a search to content the given user may view.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.user.ConfluenceUser;

public class ContentPermissionsQuery implements SearchQuery {
    private final ConfluenceUser user;

    private ContentPermissionsQuery(ConfluenceUser user) {
        this.user = user;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public static class Builder {
        private ConfluenceUser user;

        public Builder user(ConfluenceUser user) {
            this.user = user;
            return this;
        }

        public ContentPermissionsQuery build() {
            return new ContentPermissionsQuery(user);
        }
    }
}
