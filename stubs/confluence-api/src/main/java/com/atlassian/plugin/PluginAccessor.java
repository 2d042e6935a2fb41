// Stand-in for Confluence's API: the installed plugins.
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor {

    Collection<Plugin> getPlugins();

    /** The plugin of that key, or null. */
    Plugin getPlugin(String key);
}
