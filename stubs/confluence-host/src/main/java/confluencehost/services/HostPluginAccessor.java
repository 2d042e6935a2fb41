// Stand-in for Confluence (the host): the plugins the host has loaded.
package confluencehost.services;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Named;

@Named("pluginAccessor")
public class HostPluginAccessor implements PluginAccessor {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    /** Called by the host as each plugin is loaded. */
    public void add(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    @Override
    public Plugin getPlugin(String key) {
        for (Plugin plugin : plugins) {
            if (plugin.getKey().equals(key)) {
                return plugin;
            }
        }
        return null;
    }
}
