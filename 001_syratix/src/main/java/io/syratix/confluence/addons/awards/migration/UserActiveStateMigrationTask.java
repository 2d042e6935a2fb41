/*
 * Recomputes each karma user's active and participant flags, once, guarded by a property flag.
 * Inside one transaction every stored user is wrapped in a profile and counts as active when the
 * profile exists and the awards service resolves it to a user. Participation comes from the user's
 * ID-based participation property. Each user is saved and logged, and the flag is saved as "true"
 * at the end.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.services.UserAwardsService;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class UserActiveStateMigrationTask implements PluginUpgradeTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserActiveStateMigrationTask.class);
  private final ActiveObjects ao;
  private final UserManager userManager;
  /**
   * A participation key is this prefix followed by the karma user's numeric ID, for example
   * "karma.participation.42".
   */
  private static final String KARMAPROPERTY_KARMA_PARTICIPATION = "karma.participation.";
  private final UserAwardsService userAwardsService;

  @Inject
  public UserActiveStateMigrationTask(@ComponentImport ActiveObjects ao, @ComponentImport UserManager userManager,
      UserAwardsService userAwardsService) {
    this.ao = ao;
    this.userManager = userManager;
    this.userAwardsService = userAwardsService;
  }

  @Override
  public Collection<Message> doUpgrade() {

    ao.executeInTransaction(() -> {

      final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "usermigration.activestate.migration"));
      boolean migrationDone = false;
      if (karmaProperties != null && karmaProperties.length > 0) {
        if ("true".equals(karmaProperties[0].getValue())) {
          migrationDone = true;
        }
      }

      if (!migrationDone) {
        LOGGER.warn("Running user active state migration..");

        // All users are processed, including those deactivated by earlier tasks, so a user who
        // resolves again is set back to active here.
        final KarmaUser[] allKarmaUsers = ao.find(KarmaUser.class);
        for (KarmaUser karmaUser : allKarmaUsers) {
          final KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(karmaUser);
          // Short-circuiting means getUser is not called when no profile could be built. Either a
          // missing profile or an unresolved user makes the user inactive.
          final boolean activeUser = karmaUserProfile != null && userAwardsService.getUser(karmaUserProfile.getKarmaUserDao()) != null;
          karmaUser.setActive(activeUser);
          // Participation is checked separately from the active state, so an inactive user can
          // still be a participant.
          final boolean karmaParticipant = isKarmaParticipant(karmaUser);
          karmaUser.setParticipant(karmaParticipant);
          karmaUser.save();
          LOGGER.warn("User with id " + karmaUser.getID() + " migrated: activestate - " + activeUser + " is paticipant - " + karmaParticipant);
        }

        LOGGER.warn("User active state migration done.");

        // Save database flag that check has done.. This is because we dont want to run this migration
        // again and again.
        assert karmaProperties != null;
        // Reuses the found flag row, or creates one, so the key keeps a single row.
        final KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);
        karmaProperty.setKey("usermigration.activestate.migration");
        karmaProperty.setValue("true");
        karmaProperty.save();
      }

      return null;
    });

    return new ArrayList<>();
  }

  private boolean isKarmaParticipant(KarmaUser karmaUser) {
    // Runs one query per user and looks the property up by its exact key.
    final KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", KARMAPROPERTY_KARMA_PARTICIPATION + karmaUser.getID()));
    // Users count as participants by default. Only a first matching property whose value is
    // exactly "false" opts them out; a missing property, "true" or any other value keeps true.
    boolean participant = true;
    if (karmaProperties != null && karmaProperties.length > 0 ) {
      if ("false".equals(karmaProperties[0].getValue())) {
        participant = false;
      }
    }
    return participant;
  }

  @Override
  public int getBuildNumber() {
    // Build number 5983 is one below the ranking task's 5984, so the active and participant flags
    // are set before users are marked for rescoring.
    return 5983;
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

  public UserManager getUserManager() {
    return userManager;
  }
}
