// Stand-in for Confluence's API: base of events about one content item.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class ContentEvent extends ConfluenceEvent {
    protected ContentEvent(Object source) {
        super(source);
    }

    public abstract ContentEntityObject getContent();
}
