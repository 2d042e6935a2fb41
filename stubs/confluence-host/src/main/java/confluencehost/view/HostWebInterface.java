// Stand-in for Confluence (the host): renders the plugins' web-panels and web-items of a location.
package confluencehost.view;

import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import confluencehost.HostConfig;
import confluencehost.HostPlugin;
import confluencehost.services.HostPluginAccessor;
import confluencehost.services.HostVelocity;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.velocity.VelocityContext;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modules are taken in weight order, each only where all its conditions pass
 * ({@link HostPlugin#conditionsPass}, given the context). A web-panel is its velocity "view" resource
 * rendered by its plugin's TemplateRenderer with the context, the plugin's {@code $i18n}, and what its
 * context provider makes of them. A web-item is a link: the label by its plugin's i18n, the link text
 * evaluated as Velocity over the context (a link starting with "/" is below the context path).
 */
@Named("hostWebInterface")
public class HostWebInterface {
    private static final Logger LOG = LoggerFactory.getLogger(HostWebInterface.class);

    private final HostPluginAccessor plugins;
    private final HostVelocity velocity;

    @Inject
    public HostWebInterface(HostPluginAccessor plugins, HostVelocity velocity) {
        this.plugins = plugins;
        this.velocity = velocity;
    }

    /** The web-panels of that location, each in a div. */
    public String renderPanels(String location, Map<String, Object> context) {
        StringBuilder out = new StringBuilder();
        for (Module module : modules("web-panel", "location", location)) {
            if (!passes(module, context)) {
                continue;
            }
            out.append("<div class=\"web-panel\" data-key=\"").append(module.key()).append("\">");
            try {
                Map<String, Object> panelContext = new HashMap<>(context);
                panelContext.put("i18n", module.plugin.getBean(I18nResolver.class));
                Element providerElement = module.element.element("context-provider");
                if (providerElement != null) {
                    ContextProvider provider = (ContextProvider) module.plugin.createModule(providerElement.attributeValue("class"));
                    provider.init(HostPlugin.params(providerElement));
                    panelContext = provider.getContextMap(panelContext);
                }
                for (Element resource : module.element.elements("resource")) {
                    if ("velocity".equals(resource.attributeValue("type")) && "view".equals(resource.attributeValue("name"))) {
                        StringWriter writer = new StringWriter();
                        module.plugin.getBean(TemplateRenderer.class).render(resource.attributeValue("location"), panelContext, writer);
                        out.append(writer);
                    }
                }
            } catch (RuntimeException | IOException e) {
                LOG.error("Web panel " + module.key() + " failed", e);
                out.append("<div class=\"error\">").append(HtmlUtil.htmlEncode("Error rendering web panel " + module.key() + ": " + e)).append("</div>");
            }
            out.append("</div>");
        }
        return out.toString();
    }

    /** The web-items of the sections starting with that prefix (e.g. "system.content.action/"), as links. */
    public String renderItems(String sectionPrefix, Map<String, Object> context) {
        StringBuilder out = new StringBuilder();
        for (Module module : modules("web-item", "section", sectionPrefix)) {
            if (!passes(module, context)) {
                continue;
            }
            Element label = module.element.element("label");
            Element link = module.element.element("link");
            StringWriter href = new StringWriter();
            velocity.getEngine().evaluate(new VelocityContext(new HashMap<>(context)), href, module.key(), link == null ? "" : link.getText().trim());
            out.append("<a class=\"web-item\" data-key=\"").append(module.key())
                    .append("\" data-section=\"").append(module.element.attributeValue("section"))
                    .append("\" id=\"").append(HtmlUtil.htmlEncode(link == null ? "" : link.attributeValue("linkId", "")))
                    .append("\" href=\"").append(HtmlUtil.htmlEncode((href.toString().startsWith("/") ? HostConfig.CONTEXT_PATH : "") + href))
                    .append("\">").append(HtmlUtil.htmlEncode(label == null ? "" : module.plugin.getBean(I18nResolver.class).getText(label.attributeValue("key"))))
                    .append("</a>\n");
        }
        return out.toString();
    }

    /** A condition that fails counts as not passing, as in Confluence. */
    private static boolean passes(Module module, Map<String, Object> context) {
        try {
            return module.plugin.conditionsPass(module.element, context);
        } catch (RuntimeException e) {
            LOG.error("A condition of " + module.key() + " failed", e);
            return false;
        }
    }

    /** The modules of that element whose attribute starts with the prefix, in weight order. */
    private List<Module> modules(String elementName, String attribute, String prefix) {
        List<Module> modules = new ArrayList<>();
        for (Plugin plugin : plugins.getPlugins()) {
            for (Element element : ((HostPlugin) plugin).getModules(elementName)) {
                if (element.attributeValue(attribute, "").startsWith(prefix)) {
                    modules.add(new Module((HostPlugin) plugin, element));
                }
            }
        }
        modules.sort(Comparator.comparingInt(module -> Integer.parseInt(module.element.attributeValue("weight", "1000"))));
        return modules;
    }

    private static final class Module {
        final HostPlugin plugin;
        final Element element;

        Module(HostPlugin plugin, Element element) {
            this.plugin = plugin;
            this.element = element;
        }

        String key() {
            return plugin.getKey() + ":" + element.attributeValue("key");
        }
    }
}
