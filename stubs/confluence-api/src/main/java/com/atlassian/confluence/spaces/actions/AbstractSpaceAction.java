// Stand-in for Confluence's API: base of actions working on one space (request parameter "key").
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/** The host sets the space directly, or the key and the SpaceManager to look it up. */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport {
    protected SpaceManager spaceManager;
    private String key;
    private Space space;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Space getSpace() {
        if (space == null && key != null && spaceManager != null) {
            space = spaceManager.getSpace(key);
        }
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
}
