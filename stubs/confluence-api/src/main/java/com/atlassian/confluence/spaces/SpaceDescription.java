// Stand-in for Confluence's API: the description of a space, which carries the space's labels.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class SpaceDescription extends SpaceContentEntityObject {
    public static final String CONTENT_TYPE = "spacedesc";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    @Override
    public String getUrlPath() {
        return getSpace() == null ? super.getUrlPath() : getSpace().getUrlPath();
    }
}
