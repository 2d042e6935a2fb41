// Stand-in for Confluence's API: published when a space is removed.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent extends SpaceEvent {
    public SpaceRemoveEvent(Object source, Space space) {
        super(source, space);
    }
}
