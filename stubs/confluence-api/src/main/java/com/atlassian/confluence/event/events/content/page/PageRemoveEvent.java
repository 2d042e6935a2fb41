// Stand-in for Confluence's API: published when a page is removed.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRemoveEvent extends PageEvent {
    public PageRemoveEvent(Object source, Page page) {
        super(source, page);
    }
}
