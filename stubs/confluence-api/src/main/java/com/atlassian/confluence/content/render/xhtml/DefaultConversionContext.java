// Stand-in for Confluence's API: a conversion context over a page context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public PageContext getPageContext() {
        return pageContext;
    }
}
