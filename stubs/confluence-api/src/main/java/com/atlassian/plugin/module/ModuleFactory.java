// Stand-in for Confluence's API: makes the object of a module from its class name.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

public interface ModuleFactory {

    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException;
}
