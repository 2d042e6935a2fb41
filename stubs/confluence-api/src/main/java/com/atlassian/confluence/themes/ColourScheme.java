// Stand-in for Confluence's API: the colours of a theme, by property name (e.g. "property.style.navbgcolour").
package com.atlassian.confluence.themes;

public interface ColourScheme {
    /** A colour such as "#205081", or null. */
    String get(String colourName);
}
