/*
 * Copies the event key embedded in each karma entry's description into its own event key column,
 * once, guarded by a property flag. Entries are read in pages of 10,000 ordered by ID inside one
 * transaction. A description made of the prefix, a key and the postfix yields the key; anything
 * else is logged as an error and left unchanged. After the last page the flag is saved as "true".
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaProperty;

import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class KarmaEntryUpgradeTask implements PluginUpgradeTask {
  private final ActiveObjects ao;

  private final static Logger LOGGER = LoggerFactory.getLogger(KarmaEntryUpgradeTask.class);

  @Inject
  public KarmaEntryUpgradeTask(@ComponentImport ActiveObjects ao) {
    this.ao = ao;
  }

  @Override
  public Collection<Message> doUpgrade() {

    ao.executeInTransaction(() -> {

      final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "karmaentry.new.column.eventid.migration"));
      boolean migrationDone = false;
      if (karmaProperties != null && karmaProperties.length > 0) {
        if ("true".equals(karmaProperties[0].getValue()))
          migrationDone = true;
      }
      if (!migrationDone) {
        LOGGER.warn("Running Karmaentry migration...");

        // Only descriptions that start with this prefix and end with the postfix are migrated; for
        // example, the prefix followed by "page-created" and then the postfix stores
        // "page-created".
        final String prefix = "communardo.karmaevent.";
        final String postfix = ".eventmessage";
        int offset = 0;
        final int stepWidth = 10_000;
        KarmaEntry[] entries;

        // Paging by stable ID order with growing offsets: with 25,000 entries the queries use
        // offsets 0, 10,000 and 20,000 (5,000 rows), and the empty page at 30,000 ends the loop.
        // Saving the event key does not change which rows are selected, so the pages stay aligned.
        while( (entries = ao.find(KarmaEntry.class, Query.select().order("ID ASC").limit(stepWidth).offset(offset))).length > 0) {
          for (final KarmaEntry karmaEntry : entries) {
            final String description = karmaEntry.getDescription();
            if(description != null && description.endsWith(postfix) && description.startsWith(prefix)) {
              // Cutting at the last postfix first and then dropping the prefix leaves only the
              // middle part as the key.
              String eventKey = description.substring(0, description.lastIndexOf(postfix));
              eventKey = eventKey.substring(prefix.length());
              karmaEntry.setEventKey(eventKey);
              karmaEntry.save();
            } else {
              // A bad description does not stop the loop, and the flag is still set at the end, so
              // such rows are not retried on later runs.
              LOGGER.error("Migration of EventID field failed because the description value is: " + description);
            }
          }
          offset += stepWidth;
        }

        assert karmaProperties != null;
        // Reuses the flag row found above, or creates one, so the key keeps a single row.
        final KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);
        karmaProperty.setKey("karmaentry.new.column.eventid.migration");
        karmaProperty.setValue("true");
        karmaProperty.save();
        LOGGER.warn("Karmaentry migration done.");
      }

      return null;
    });

    return Collections.emptySet();
  }

  @Override
  public int getBuildNumber() {
    // Build number 4 runs this task before the medal task at 15, which filters on the event key
    // column filled here.
    return 4;
  }

  @Override
  public String getShortDescription() {
    return "Migrates the karma event key to the new column eventkey in the table KarmaEntry";
  }

  @Override
  public String getPluginKey() {
    return "de.communardo.confluence.plugins.karma";
  }
}
