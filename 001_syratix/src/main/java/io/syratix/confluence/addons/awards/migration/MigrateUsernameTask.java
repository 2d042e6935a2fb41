/*
 * Cleans up karma users so that each username appears once and in lowercase, once, guarded by a
 * property flag. Inside one transaction it first deactivates users without a username, then groups
 * the remaining active users by lowercased name. In each group of several, the user with the most
 * total karma is kept and the others are deactivated. The kept user, or the only user of a group,
 * is then saved with a lowercased username. Users are only marked inactive, never deleted, and the
 * flag is saved as "true" at the end.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.ao.KarmaUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService

public class MigrateUsernameTask implements PluginUpgradeTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(MigrateUsernameTask.class);
  private final ActiveObjects ao;

  @Inject
  public MigrateUsernameTask(@ComponentImport ActiveObjects ao) {
    this.ao = ao;
  }

  @Override
  public Collection<Message> doUpgrade() {
    ao.executeInTransaction(() -> {
      final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "duplicate.user.migration.done"));
      boolean userMigrationDone = false;
      if (karmaProperties != null && karmaProperties.length > 0) {
        if ("true".equals(karmaProperties[0].getValue())) {
          userMigrationDone = true;
        }
      }
      if (!userMigrationDone) {
        LOGGER.warn("Running user migration...");
        LOGGER.warn("Remove NULL users...");
        // These users are deactivated before the active users are loaded, which keeps nameless
        // users out of the grouping below.
        final KarmaUser[] allNullNameKarmaUsers = ao.find(KarmaUser.class, Query.select().where("USERNAME IS NULL"));
        for (KarmaUser karmaUser : allNullNameKarmaUsers) {
          deleteKarmaUser(karmaUser);
        }
        LOGGER.warn("Running duplicate user migration...");
        Map<String, List<KarmaUser>> karmaUserSet = new HashMap<>();
        // Only active users take part, so users deactivated here or earlier are neither merged nor
        // renamed.
        final KarmaUser[] allKarmaUsers = ao.find(KarmaUser.class, Query.select().from(KarmaUser.class).where("ACTIVE = ?", Boolean.TRUE));

        for (KarmaUser karmaUser : allKarmaUsers) {
          // A missing username falls into the group for the empty string.
          final String username = karmaUser.getUsername() != null ? karmaUser.getUsername() : "";
          // Grouping by the lowercased name puts "Alice", "alice" and "ALICE" into one list under
          // "alice".
          final String lowercaseUsername = username.toLowerCase();
          List<KarmaUser> userListPerName = null;
          if (karmaUserSet.get(lowercaseUsername) != null) {
            userListPerName = karmaUserSet.get(lowercaseUsername);
          } else {
            userListPerName = new ArrayList<>();
            karmaUserSet.put(lowercaseUsername, userListPerName);
          }
          userListPerName.add(karmaUser);
        }

        for (Map.Entry<String, List<KarmaUser>> entry : karmaUserSet.entrySet()) {
          if (entry.getValue().size() > 1) {
            LOGGER.warn("Found duplicate Karma users for user " + entry.getKey());
            // keep the duplicate with the most karma

            KarmaUser theWinningKarmaUser = null;
            for (KarmaUser karmaUserFromGroupedUsers : entry.getValue()) {
              // Using >= lets a later user win a tie. With Alice at 10, alice at 10 and ALICE at 5
              // in that order, Alice is taken first, alice replaces it on the tie and ALICE does
              // not, so alice prevails.
              if (theWinningKarmaUser == null || karmaUserFromGroupedUsers.getTotalKarma() >= theWinningKarmaUser.getTotalKarma()) {
                theWinningKarmaUser = karmaUserFromGroupedUsers;
              }
            }
            LOGGER.warn("The Karma user " + theWinningKarmaUser.getUsername() + " with " + theWinningKarmaUser.getTotalKarma() + " Karma prevails");
            // The winner is taken out of the list so that the loop below deactivates only the
            // other users.
            entry.getValue().remove(theWinningKarmaUser);

            // only set inactive, do not remove records
            for (KarmaUser aLooser : entry.getValue()) {
              deleteKarmaUser(aLooser);
            }
            // The list is reset to hold just the winner, which sends the group into the
            // single-user branch below.
            entry.getValue().clear();
            // keep only the winning user, it is lowercased below
            entry.getValue().add(theWinningKarmaUser);
          }
          // Groups that had only one user from the start also land here, so every grouped active
          // user is saved with a lowercased username.
          if (entry.getValue().size() == 1) {
            // update the remaining user to lowercase
            final KarmaUser karmaUserToLowerCase = entry.getValue().get(0);
            LOGGER.warn("Lowercasing the user " + karmaUserToLowerCase.getUsername());
            karmaUserToLowerCase.setUsername(karmaUserToLowerCase.getUsername().toLowerCase());
            karmaUserToLowerCase.save();
          } else {
            LOGGER.error("Something strange happens. There are still duplicate users left.");
          }
        }

        assert karmaProperties != null;
        // Reuses the found flag row, or creates one, so the key keeps a single row.
        final KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);
        karmaProperty.setKey("duplicate.user.migration.done");
        karmaProperty.setValue("true");
        karmaProperty.save();
        LOGGER.warn("Duplicate user migration done.");
      }
      return null;
    });
    return new ArrayList<>();
  }

  /**
   * Marks the user inactive and saves it; the row and its karma stay in the database.
   */
  private void deleteKarmaUser(KarmaUser karmaUser) {
    karmaUser.setActive(false);
    karmaUser.save();
  }

  @Override
  public int getBuildNumber() {
    // Build number 1 is the lowest of the plugin's upgrade tasks, so this cleanup runs before all
    // the others.
    return 1;
  }

  @Override
  public String getShortDescription() {
    return "Migrates the karma users to lowercase";
  }

  @Override
  public String getPluginKey() {
    return "de.communardo.confluence.plugins.karma";
  }
}
