// Stand-in for Confluence's API: one module of a plugin, read from its descriptor element.
package com.atlassian.plugin;

import org.dom4j.Element;

public interface ModuleDescriptor<T> {

    /** Reads the module's element of the plugin descriptor. */
    void init(Plugin plugin, Element element) throws PluginParseException;

    String getKey();

    String getPluginKey();

    T getModule();

    boolean isEnabled();
}
