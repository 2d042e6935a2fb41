// Stand-in for Confluence's API: published when a user runs a site search.
package com.atlassian.confluence.event.events.search;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class SearchPerformedEvent extends ConfluenceEvent {
    public SearchPerformedEvent(Object source) {
        super(source);
    }
}
