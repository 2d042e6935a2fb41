// Stand-in for Confluence's API: base of module descriptors.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import org.dom4j.Element;

/**
 * The host makes a descriptor with its {@link ModuleFactory}, then calls {@link #init} with the
 * plugin and the module's element of {@code atlassian-plugin.xml}.
 */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {

    protected final ModuleFactory moduleFactory;
    private Plugin plugin;
    private String key;
    private String name;
    private String moduleClassName;

    protected AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    /** Reads the key, name and class attributes; the key is required. */
    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        if (key == null || key.isEmpty()) {
            throw new PluginParseException("Module of plugin " + plugin.getKey() + " has no key: " + element.asXML());
        }
        this.name = element.attributeValue("name");
        this.moduleClassName = element.attributeValue("class");
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    /** A new module of the class named by the class attribute, made by the module factory. */
    @Override
    public T getModule() {
        return moduleFactory.createModule(moduleClassName, this);
    }

    /** Every module the host loads is enabled. */
    @Override
    public boolean isEnabled() {
        return true;
    }
}
