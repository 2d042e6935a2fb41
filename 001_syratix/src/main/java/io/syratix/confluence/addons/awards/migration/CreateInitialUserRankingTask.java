/*
 * Marks every stored karma user for rescoring, once, guarded by a property flag. Inside one Active
 * Objects transaction it checks the flag, creates a score record with the rescore flag set for
 * each user, and then saves the flag as "true" so later runs skip the work. Its build number is
 * one above the active-state task's 5983.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class CreateInitialUserRankingTask implements PluginUpgradeTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateInitialUserRankingTask.class);
  private final ActiveObjects ao;

  @Inject
  public CreateInitialUserRankingTask(@ComponentImport ActiveObjects ao) {
    this.ao = ao;
  }

  @Override
  public Collection<Message> doUpgrade() {

    // All reads and writes run in one transaction, so the score records and the done flag are
    // committed together, and an exception partway through rolls both back.
    ao.executeInTransaction(() -> {

      final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "migration.userranking.initialization"));
      boolean userMigrationDone = false;
      // Only a first matching property whose value is exactly "true" counts as done; a missing
      // property or any other value lets the migration run.
      if (karmaProperties != null && karmaProperties.length > 0) {
        if ("true".equals(karmaProperties[0].getValue())) {
          userMigrationDone = true;
        }
      }

      if (!userMigrationDone) {
        LOGGER.warn("Running userranking migration..");

        // mark every current user for rescore to create their ranking
        final KarmaUser[] allKarmaUsers = ao.find(KarmaUser.class);
        for (KarmaUser karmaUser : allKarmaUsers) {
          if (karmaUser != null) {
            LOGGER.warn("user " + karmaUser.getUserKey() + " marked for rescore");
            // Each score record is created with the user's ID as its foreign key and then flagged
            // for rescore, which is the step that leads to the user's ranking being built.
            final KarmaScoreDao karmaScoreDao = ao.create(KarmaScoreDao.class, new DBParam("KARMA_USER_ID", karmaUser.getID()));
            karmaScoreDao.setRescore(true);
            karmaScoreDao.save();
          }
        }

        // Save database flag that karma ranking was migrated
        assert karmaProperties != null;
        // Reuses the property found above when there is one, otherwise creates it, so this task
        // never adds a second row for the flag key.
        final KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);
        karmaProperty.setKey("migration.userranking.initialization");
        karmaProperty.setValue("true");
        karmaProperty.save();
      }

      return null;
    });
    // An empty message list tells the upgrade framework the task finished without errors.
    return new ArrayList<>();
  }

  @Override
  public int getBuildNumber() {
    // The upgrade framework runs tasks in ascending build number, so 5984 puts this task right
    // after the active-state task's 5983.
    return 5984;
  }

  @Override
  public String getPluginKey() {
    return "de.communardo.confluence.plugins.karma";
  }

  @Override
  public String getShortDescription() {
    return "Initially create the ranking for each user.";
  }

  public ActiveObjects getAo() {
    return ao;
  }
}
