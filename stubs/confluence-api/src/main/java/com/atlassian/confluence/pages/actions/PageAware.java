// Stand-in for Confluence's API: an action working on one page; the host sets the page from pageId.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware {
    AbstractPage getPage();

    void setPage(AbstractPage page);

    /** Whether the action fails without a page. */
    boolean isPageRequired();

    /** Whether only the latest version may be set. */
    boolean isLatestVersionRequired();

    /** Whether the current user must be allowed to view the page. */
    boolean isViewPermissionRequired();
}
