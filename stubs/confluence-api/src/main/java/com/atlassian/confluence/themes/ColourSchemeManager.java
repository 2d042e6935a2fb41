// Stand-in for Confluence's API: the colour schemes of the site and its spaces.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.spaces.Space;

public interface ColourSchemeManager {
    /** The space's own scheme, or null. */
    ColourScheme getSpaceColourScheme(Space space);

    ColourScheme getGlobalColourScheme();
}
