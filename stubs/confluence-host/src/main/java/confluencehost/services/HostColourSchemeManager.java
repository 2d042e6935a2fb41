// Stand-in for Confluence (the host): the site's colour scheme (spaces have none of their own).
package confluencehost.services;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;

import java.util.Map;

import javax.inject.Named;

@Named("colourSchemeManager")
public class HostColourSchemeManager implements ColourSchemeManager {
    private static final Map<String, String> GLOBAL = Map.of(
            "property.style.bordercolour", "#cccccc",
            "property.style.navselectedbgcolour", "#3b73af",
            "property.style.navbgcolour", "#205081",
            "property.style.headingtextcolour", "#333333");

    @Override
    public ColourScheme getSpaceColourScheme(Space space) {
        return null;
    }

    @Override
    public ColourScheme getGlobalColourScheme() {
        // Only these four property names have a colour here; any other name gives null.
        return GLOBAL::get;
    }
}
