// Stand-in for Confluence's API: published when a page is restored from the trash.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRestoreEvent extends PageEvent {
    public PageRestoreEvent(Object source, Page page) {
        super(source, page);
    }
}
