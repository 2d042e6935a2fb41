// Stand-in for Confluence's API: the context in which storage format is rendered.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();
}
