// Stand-in for Confluence (the host): the query limiting a search to what the current user may view.
package confluencehost.view;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import javax.inject.Named;

@Named("siteSearchPermissionsQueryFactory")
public class HostSiteSearchPermissionsQueryFactory implements SiteSearchPermissionsQueryFactory {
    @Override
    public SearchQuery create() {
        return new ViewableQuery(AuthenticatedUserThreadLocal.get());
    }

    /** Matches the content the user (null: anonymous) may view. */
    static final class ViewableQuery implements SearchQuery {
        final ConfluenceUser user;

        ViewableQuery(ConfluenceUser user) {
            this.user = user;
        }
    }
}
