// Stand-in for Confluence's API: the plain web interface context the host builds.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

import java.util.HashMap;
import java.util.Map;

public class DefaultWebInterfaceContext implements WebInterfaceContext {
    public static final String CONTEXT_KEY = "webInterfaceContext";

    private AbstractPage page;
    private Space space;
    private final Map<String, Object> parameters = new HashMap<>();

    /** Reads "page" (an AbstractPage) and "space" (a Space); every entry is also a parameter. */
    public static DefaultWebInterfaceContext createFrom(Map<String, Object> context) {
        DefaultWebInterfaceContext result = new DefaultWebInterfaceContext();
        if (context != null) {
            result.parameters.putAll(context);
            if (context.get("page") instanceof AbstractPage) {
                result.page = (AbstractPage) context.get("page");
            }
            if (context.get("space") instanceof Space) {
                result.space = (Space) context.get("space");
            } else if (result.page != null) {
                result.space = result.page.getSpace();
            }
        }
        return result;
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    @Override
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }
}
