/*
 * Runs as a plugin upgrade task that rewrites stored award users from usernames to user keys, all
 * inside one Active Objects transaction. A property row with a fixed key serves as a done flag, so
 * once it reads "true", later runs skip the rewrite. The build number it reports depends on the
 * application manager's user-key check.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.usercompatibility.UserCompatibilityHelper;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.usercompatibility.UserKey;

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
public class MigrateUsernameToUserIdTask implements PluginUpgradeTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateUsernameToUserIdTask.class);

    private final ActiveObjects ao;
    private final AwardsApplicationManager karmaApplicationService;

    @Inject
    public MigrateUsernameToUserIdTask(@ComponentImport ActiveObjects ao, AwardsApplicationManager karmaApplicationService) {
        this.ao = ao;
        this.karmaApplicationService = karmaApplicationService;
    }

    @Override
    public Collection<Message> doUpgrade() {
        ao.executeInTransaction(() -> {
            // Only the first row found under the flag key is consulted; further rows with that key
            // are ignored.
            KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select().where("KEY = ?", "usermigration.username.to.userid"));
            boolean userMigrationDone = false;
            if (karmaProperties != null && karmaProperties.length > 0 && "true".equals(karmaProperties[0].getValue())) {
                userMigrationDone = true;
            }

            if (!userMigrationDone) {
                LOGGER.warn("Running username to userid migration...");

                for (KarmaUser karmaUser : ao.find(KarmaUser.class)) {
                    UserKey keyForUsername = UserCompatibilityHelper.getKeyForUsername(karmaUser.getUsername());
                    // A username that resolves to no key leaves that user untouched, still holding
                    // its username and no user key.
                    if (keyForUsername != null) {
                        karmaUser.setUserKey(keyForUsername.getStringValue());
                        // The username is cleared only after the key is set, so a migrated row
                        // carries the key alone.
                        karmaUser.setUsername(null);
                        karmaUser.save();
                    }
                }

                assert karmaProperties != null;
                // A flag row that exists but is not "true" is reused rather than duplicated; a new
                // row is created only when none was found.
                KarmaProperty karmaProperty = karmaProperties.length > 0 ? karmaProperties[0] : ao.create(KarmaProperty.class);

                karmaProperty.setKey("usermigration.username.to.userid");
                karmaProperty.setValue("true");
                karmaProperty.save();

                LOGGER.warn("Username to userid migration done.");
            }

            // The transaction result is not used; the empty list returned below carries no
            // messages.
            return null;
        });


        return new ArrayList<>();
    }

    @Override
    public int getBuildNumber() {
        // Reports 4527 only when the manager says the user-key change applies, and 0 otherwise.
        return karmaApplicationService.isAfterAtlassianUserkeyChange() ? 4527 : 0;
    }

    @Override
    public String getShortDescription() {
        return "Migrate all usernames to userids";
    }

    @Override
    public String getPluginKey() {
        return "de.communardo.confluence.plugins.karma";
    }
}
