// Stand-in for Confluence's API: published when a space is created.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceCreateEvent extends SpaceEvent {
    public SpaceCreateEvent(Object source, Space space) {
        super(source, space);
    }
}
