// Stand-in for Confluence's API: base of web conditions that read a WebInterfaceContext.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * The context map's "webInterfaceContext" entry is used when present; otherwise one is built from
 * the map (see DefaultWebInterfaceContext.createFrom).
 */
public abstract class BaseConfluenceCondition implements Condition {
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Object webInterfaceContext = context == null ? null : context.get(DefaultWebInterfaceContext.CONTEXT_KEY);
        if (webInterfaceContext instanceof WebInterfaceContext) {
            return shouldDisplay((WebInterfaceContext) webInterfaceContext);
        }
        return shouldDisplay(DefaultWebInterfaceContext.createFrom(context));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
