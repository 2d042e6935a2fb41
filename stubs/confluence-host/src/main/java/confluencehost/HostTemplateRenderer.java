// Stand-in for Confluence (the host): a plugin's TemplateRenderer on Velocity 1.7.
package confluencehost;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import confluencehost.services.HostVelocity;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/** The template context also holds {@code $i18n} (the plugin's I18nResolver) and {@code $req}, unless given. */
public final class HostTemplateRenderer implements TemplateRenderer {
    private final HostVelocity velocity;
    private final I18nResolver i18nResolver;

    HostTemplateRenderer(HostVelocity velocity, I18nResolver i18nResolver) {
        this.velocity = velocity;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        Map<String, Object> templateContext = new HashMap<>();
        templateContext.put("i18n", i18nResolver);
        templateContext.put("req", ServletContextThreadLocal.getRequest());
        templateContext.putAll(context);
        velocity.render(templateName, templateContext, writer);
    }
}
