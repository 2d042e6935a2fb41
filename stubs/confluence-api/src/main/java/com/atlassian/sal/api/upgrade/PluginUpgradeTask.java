// Stand-in for Confluence's API: an upgrade step of a plugin, run once in build-number order.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;
import java.util.Collection;

public interface PluginUpgradeTask {

    int getBuildNumber();

    String getShortDescription();

    /** Runs the step; the messages (may be null) report problems. */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
