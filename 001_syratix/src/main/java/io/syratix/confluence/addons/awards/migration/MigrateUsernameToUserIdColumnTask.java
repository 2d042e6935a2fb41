/*
 * Moves karma data from usernames to user identifiers, once, guarded by a property flag. Inside
 * one transaction it rewrites each participation property key that ends in a username so that it
 * ends in that user's numeric ID instead. It then copies every user's username into the user key
 * column and finally saves the flag as "true". Its build number depends on the application
 * manager's user key check.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class MigrateUsernameToUserIdColumnTask
    implements PluginUpgradeTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(MigrateUsernameToUserIdColumnTask.class);
  private final ActiveObjects ao;
  /**
   * Used only to choose the build number.
   */
  private final AwardsApplicationManager karmaApplicationService;

  @Inject
  public MigrateUsernameToUserIdColumnTask(@ComponentImport ActiveObjects ao,
      AwardsApplicationManager karmaApplicationService) {
    this.ao = ao;
    this.karmaApplicationService = karmaApplicationService;
  }

  @Override
  public Collection<Message> doUpgrade() {
    ao.executeInTransaction(() -> {
      final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "usermigration.username.to.userid.column"));
      boolean userMigrationDone = false;
      if (karmaProperties != null && karmaProperties.length > 0) {
        if ("true".equals(karmaProperties[0].getValue())) {
          userMigrationDone = true;
        }
      }
      if (!userMigrationDone) {
        LOGGER.warn("Running username to userid column migration...");
        // The LIKE pattern picks up every key that begins with the participation prefix, whatever
        // user it names.
        final KarmaProperty[] karmaParticipationProperties = ao.find(KarmaProperty.class, Query.select().where("KEY LIKE (?)", "karma.participation.%"));
        LOGGER.warn("Runnig participation migration for " + karmaParticipationProperties.length + " users.");
        for (KarmaProperty karmaParticipationProperty : karmaParticipationProperties) {
          final String participationPropertyKey = karmaParticipationProperty.getKey();
          // Split into at most three parts, so a username that contains a dot stays whole.
          final String[] participationSplit = participationPropertyKey.split("\\.", 3);
          // Keys with fewer than three dot-separated parts are skipped. For example,
          // "karma.participation.john.doe" splits into "karma", "participation" and "john.doe".
          if (participationSplit.length == 3) {
            final String userName = participationSplit[2];
            // The username must match exactly; when no user matches, the key keeps its username.
            final KarmaUser[] participators = ao.find(KarmaUser.class, Query.select().where("USERNAME = ?", userName));
            if (participators.length > 0) {
              // A match with ID 42 turns the key into "karma.participation.42"; if several users
              // share the name, the first one returned is used. The active-state task looks
              // participation up in this ID-based form.
              participationSplit[2] = "" + participators[0].getID();
              karmaParticipationProperty.setKey(String.join(".", participationSplit));
              karmaParticipationProperty.save();
            }
          }
        }
        LOGGER.warn("Participation migration done");
        final KarmaUser[] allKarmaUsers = ao.find(KarmaUser.class);
        for (KarmaUser karmaUser : allKarmaUsers) {
          // Every user, active or not, gets its username as its user key.
          karmaUser.setUserKey(karmaUser.getUsername());
          karmaUser.save();
        }
        assert karmaProperties != null;
        // Reuses the found flag row, or creates one, so the key keeps a single row.
        final KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);
        karmaProperty.setKey("usermigration.username.to.userid.column");
        karmaProperty.setValue("true");
        karmaProperty.save();
        LOGGER.warn("Username to userid column migration done.");
      }
      return null;
    });
    return new ArrayList<>();
  }

  @Override
  public int getBuildNumber() {
    // When the application manager reports that the platform is past its user key change, the
    // build number is 0 instead of 4396. The value 4396 sits below the active-state task's 5983,
    // and that task reads the ID-based keys written here.
    return karmaApplicationService.isAfterAtlassianUserkeyChange() ? 0 : 4396;
  }

  @Override
  public String getPluginKey() {
    return "de.communardo.confluence.plugins.karma";
  }

  @Override
  public String getShortDescription() {
    return "Migrate all usernames to the new column userkey. This is a preperation" +
        " for the upcoming userid change from atlassian";
  }
}
