// Stand-in for Confluence's API: what a web condition knows about the current page view.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public interface WebInterfaceContext {
    /** The viewed page or blog post, or null. */
    AbstractPage getPage();

    /** The viewed space, or null. */
    Space getSpace();

    /** A request parameter or other context value by name, or null. */
    Object getParameter(String name);
}
