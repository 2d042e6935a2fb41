// Stand-in for Confluence's API: published when a space is updated.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceUpdateEvent extends SpaceEvent {
    public SpaceUpdateEvent(Object source, Space space) {
        super(source, space);
    }
}
