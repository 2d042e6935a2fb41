// Stand-in for Confluence's API: an installed plugin.
package com.atlassian.plugin;

import java.util.Collection;

public interface Plugin {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();
}
