// Stand-in for Confluence's API: base of the events Confluence publishes.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

/** The source is the object that published the event; it must not be null. */
public abstract class ConfluenceEvent extends EventObject {
    protected ConfluenceEvent(Object source) {
        super(source);
    }
}
