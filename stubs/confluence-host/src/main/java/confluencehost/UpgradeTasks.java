// Stand-in for Confluence (the host): runs a plugin's SAL upgrade tasks once each, at start.
package confluencehost;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import confluencehost.services.HostBandanaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * The plugin's {@link PluginUpgradeTask} components of its own plugin key run in build-number
 * order, each only if its build number is above the plugin's stored build number; after each one
 * the stored number (a Bandana value of the host) becomes its build number. A task that fails or
 * reports messages stops the plugin's upgrade, as SAL does.
 */
final class UpgradeTasks {
    private static final Logger LOG = LoggerFactory.getLogger(UpgradeTasks.class);
    private static final String BUILD_KEY = "confluencehost.upgrade.build:";

    private final HostBandanaManager bandana;

    UpgradeTasks(ApplicationContext hostContext) {
        this.bandana = hostContext.getBean(HostBandanaManager.class);
    }

    void run(HostPlugin plugin) {
        List<PluginUpgradeTask> tasks = new ArrayList<>();
        for (PluginUpgradeTask task : plugin.getContext().getBeansOfType(PluginUpgradeTask.class).values()) {
            if (plugin.getKey().equals(task.getPluginKey())) {
                tasks.add(task);
            } else {
                LOG.warn("Upgrade task {} names plugin {}, not {}: not run", task.getClass().getName(), task.getPluginKey(), plugin.getKey());
            }
        }
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        Object stored = bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, BUILD_KEY + plugin.getKey());
        int done = stored == null ? 0 : Integer.parseInt(stored.toString());
        for (PluginUpgradeTask task : tasks) {
            if (task.getBuildNumber() <= done) {
                continue;
            }
            LOG.info("Upgrade task {} of {} (build {}): {}", task.getClass().getSimpleName(), plugin.getKey(), task.getBuildNumber(), task.getShortDescription());
            try {
                Collection<Message> messages = task.doUpgrade();
                if (messages != null && !messages.isEmpty()) {
                    LOG.error("Upgrade task {} of {} reported {}; the plugin's upgrade stops", task.getClass().getName(), plugin.getKey(), messages);
                    return;
                }
            } catch (Exception e) {
                LOG.error("Upgrade task " + task.getClass().getName() + " of " + plugin.getKey() + " failed; the plugin's upgrade stops", e);
                return;
            }
            done = task.getBuildNumber();
            bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, BUILD_KEY + plugin.getKey(), Integer.toString(done));
        }
    }
}
