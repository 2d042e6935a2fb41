// Stand-in for Confluence's API: published when a page is updated.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
    private final AbstractPage old;

    /** page is the new version; old is the version before the update (may be null). */
    public PageUpdateEvent(Object source, Page page, AbstractPage old) {
        super(source, page);
        this.old = old;
    }

    public AbstractPage getNew() {
        return getPage();
    }

    public AbstractPage getOld() {
        return old;
    }
}
