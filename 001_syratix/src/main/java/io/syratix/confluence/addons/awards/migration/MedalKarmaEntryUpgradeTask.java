/*
 * Adds an empty third metadata record to each medal karma entry that has exactly two metadata
 * records, once, guarded by a property flag. Matching entries are read in pages of 10,000 by
 * ascending ID inside one transaction. After the last page the flag is saved as "true" so later
 * runs skip the work.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntryMetadata;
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
public class MedalKarmaEntryUpgradeTask implements PluginUpgradeTask {
  private final ActiveObjects ao;

  private final static Logger LOGGER = LoggerFactory.getLogger(MedalKarmaEntryUpgradeTask.class);

  @Inject
  public MedalKarmaEntryUpgradeTask(@ComponentImport ActiveObjects ao) {
    this.ao = ao;
  }

  @Override
  public Collection<Message> doUpgrade() {

    ao.executeInTransaction(() -> {

      final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "medalkarmaentry.empty.message.migration"));
      boolean migrationDone = false;
      if (karmaProperties != null && karmaProperties.length > 0) {
        if ("true".equals(karmaProperties[0].getValue())) {
          migrationDone = true;
        }
      }
      if (!migrationDone) {
        LOGGER.warn("Running Medalkarmaentry migration...");

        int offset = 0;
        final int stepWidth = 10_000;
        KarmaEntry[] entries;

        // Only entries with this event key are paged, and adding metadata leaves the event key
        // untouched, so the offset stays in step with the filtered rows. With 12,000 matches the
        // offsets are 0 and 10,000, and the empty page at 20,000 ends the loop.
        while( (entries = ao.find(KarmaEntry.class, Query
                .select()
                .where("EVENT_KEY = ?", "recieve-medal-karma-event")
                .order("ID ASC")
                .limit(stepWidth)
                .offset(offset))).length > 0) {
          for (final KarmaEntry karmaEntry : entries) {
            final KarmaEntryMetadata[] karmaEntryMetadata = karmaEntry.getKarmaEntryMetadata();
            // Entries with exactly two metadata rows get the new row; entries with any other
            // count, or with no metadata, are left as they are.
            if (karmaEntryMetadata != null && karmaEntryMetadata.length == 2) {
              final KarmaEntryMetadata newKarmaEntryMetadata = ao.create(KarmaEntryMetadata.class);
              // The new row carries an empty string as its metadata and is linked to the entry
              // before it is saved.
              newKarmaEntryMetadata.setMetadata("");
              newKarmaEntryMetadata.setKarmaEntry(karmaEntry);
              newKarmaEntryMetadata.save();
            }
          }
          offset += stepWidth;
        }

        assert karmaProperties != null;
        // Reuses the found flag row, or creates one, so the key keeps a single row.
        final KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);
        karmaProperty.setKey("medalkarmaentry.empty.message.migration");
        karmaProperty.setValue("true");
        karmaProperty.save();

        LOGGER.warn("Medalkarmaentry migration done.");
      }

      return null;
    });

    return Collections.emptySet();
  }

  @Override
  public int getBuildNumber() {
    // Build number 15 runs this task after the event key task at 4, whose event key column this
    // query filters on.
    return 15;
  }

  @Override
  public String getShortDescription() {
    return "Migrates old medal karmaevents without messages.";
  }

  @Override
  public String getPluginKey() {
    return "de.communardo.confluence.plugins.karma";
  }
}
