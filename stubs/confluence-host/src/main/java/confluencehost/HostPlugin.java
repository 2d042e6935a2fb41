// Stand-in for Confluence (the host): one installed plugin, read from its atlassian-plugin.xml.
package confluencehost;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.Condition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A plugin: its descriptor, its Spring context (child of the host context) and the module
 * descriptors of its own module types. Module objects are made by {@link #createModule}.
 */
public final class HostPlugin implements Plugin, ModuleFactory {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation = new PluginInformation();
    private final Element descriptor;
    private final List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<>();
    private final Set<String> packages;
    private AnnotationConfigApplicationContext context;

    HostPlugin(Element descriptor, Set<String> packages) {
        this.descriptor = descriptor;
        this.packages = packages;
        this.key = descriptor.attributeValue("key");
        this.name = descriptor.attributeValue("name");
        Element info = descriptor.element("plugin-info");
        pluginInformation.setVersion(info == null ? null : info.elementTextTrim("version"));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    @Override
    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
        return moduleDescriptors;
    }

    /** The root element of the plugin's atlassian-plugin.xml. */
    public Element getDescriptor() {
        return descriptor;
    }

    /** The module elements of that name, such as "servlet" or "web-item". */
    public List<Element> getModules(String elementName) {
        return descriptor.elements(elementName);
    }

    /** The packages the plugin's context scans for components (its own and the SDK's). */
    public Set<String> getPackages() {
        return packages;
    }

    /** The plugin's Spring context; its beans are the plugin's components. */
    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    void setContext(AnnotationConfigApplicationContext context) {
        this.context = context;
    }

    /** The plugin's bean of that type (from its context or the host context). */
    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * An object of a module class, as the plugin system makes it: the plugin's component of
     * exactly that class if there is one, else a new object with its constructor autowired from
     * the plugin's context.
     */
    public <T> T createModule(Class<T> moduleClass) {
        for (String beanName : context.getBeanNamesForType(moduleClass)) {
            if (context.getType(beanName) == moduleClass) {
                return moduleClass.cast(context.getBean(beanName));
            }
        }
        return context.getAutowireCapableBeanFactory().createBean(moduleClass);
    }

    public Object createModule(String className) {
        return createModule(loadClass(className));
    }

    public Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("Plugin " + key + " has no class " + className, e);
        }
    }

    /** ModuleFactory of the plugin's module descriptors. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T createModule(String className, ModuleDescriptor<T> moduleDescriptor) {
        return (T) createModule(className);
    }

    /**
     * Whether the module element's conditions pass: each {@code <condition class="">} is made,
     * gets init with its {@code <param>}s, then shouldDisplay(context); {@code invert="true"}
     * negates it; {@code <conditions type="AND|OR">} combine their children (AND when no type).
     */
    public boolean conditionsPass(Element moduleElement, Map<String, Object> context) {
        return allPass(moduleElement, "AND", context);
    }

    private boolean allPass(Element parent, String type, Map<String, Object> context) {
        boolean or = "OR".equalsIgnoreCase(type);
        boolean any = false;
        for (Element child : parent.elements()) {
            boolean passes;
            if (child.getName().equals("condition")) {
                Condition condition = (Condition) createModule(child.attributeValue("class"));
                condition.init(params(child));
                passes = condition.shouldDisplay(context);
            } else if (child.getName().equals("conditions")) {
                passes = allPass(child, child.attributeValue("type"), context);
            } else {
                continue;
            }
            if (Boolean.parseBoolean(child.attributeValue("invert"))) {
                passes = !passes;
            }
            if (or && passes) {
                return true;
            }
            if (!or && !passes) {
                return false;
            }
            any = true;
        }
        return !or || !any;
    }

    /** The {@code <param name="" value=""/>} children of a module element (value may be the text). */
    public static Map<String, String> params(Element element) {
        Map<String, String> params = new HashMap<>();
        for (Element param : element.elements("param")) {
            String value = param.attributeValue("value");
            params.put(param.attributeValue("name"), value != null ? value : param.getTextTrim());
        }
        return params;
    }

    @Override
    public String toString() {
        return key;
    }
}
