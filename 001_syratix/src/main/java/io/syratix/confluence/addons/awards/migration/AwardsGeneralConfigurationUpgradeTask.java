/*
 * Moves two legacy settings stored as KarmaProperty rows into the GeneralConfiguration form as a
 * SAL plugin upgrade task. doUpgrade loads the form first, then maps each matching property onto a
 * form field inside one ActiveObjects transaction. It then sets fixed values for unit,
 * participation and mail recipient, and saves the form. A failed save becomes an unchecked
 * exception, so it leaves the transaction callback and makes the upgrade fail.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;

import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class AwardsGeneralConfigurationUpgradeTask implements PluginUpgradeTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsGeneralConfigurationUpgradeTask.class);

    private static final String KARMA_PROPERTY_LINKED_USERNAME_KARMA_ACTIVE = "linked.username.karma.active";
    private static final String KARMA_PROPERTY_SEND_NOTIFICATION_TO = "karma.notifications.setting";
    private static final String KARMA_PROPERTY_SEND_NOTIFICATION_FOLLOWERS = "FOLLOWERS";

    private final FormService formService;
    private final ActiveObjects ao;

    @Inject
    public AwardsGeneralConfigurationUpgradeTask(FormService formService, @ComponentImport ActiveObjects activeObjects) {
        this.formService = formService;
        ao = activeObjects;
    }

    @Override
    public int getBuildNumber() {
        // SAL compares this number with the build number stored for the plugin, runs the task only
        // when this one is higher, and orders tasks by it.
        return 2019072200;
    }

    @Override
    public String getShortDescription() {
        return "Migrates general configuration properties to general configuration form.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Loaded outside the transaction; any setting not found below keeps whatever value the
        // loaded form already holds.
        final GeneralConfiguration generalConfiguration = formService.getForm(GeneralConfiguration.class);

        ao.executeInTransaction(() -> {
            LOGGER.warn("Running general configuration migration...");

            // Fetches rows for either legacy key in one query; a key with no row leaves its form
            // field untouched.
            KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class, Query.select()
                    .where("KEY = ? OR KEY = ? ", KARMA_PROPERTY_LINKED_USERNAME_KARMA_ACTIVE,
                            KARMA_PROPERTY_SEND_NOTIFICATION_TO));

            // Migrate karma properties
            for (KarmaProperty karmaProperty : karmaProperties) {
                if (karmaProperty.getKey().equals(KARMA_PROPERTY_LINKED_USERNAME_KARMA_ACTIVE)) {
                    // Only the exact text "true" enables the setting; "TRUE", "yes" or any other
                    // value disables it.
                    generalConfiguration.setLinkedUsernameKarma(karmaProperty.getValue().equals("true") ? true: false);
                }
                if (karmaProperty.getKey().equals(KARMA_PROPERTY_SEND_NOTIFICATION_TO)) {
                    // The value "FOLLOWERS" maps to FOLLOWER; any other stored value falls back to
                    // ALL.
                    if (karmaProperty.getValue().equals(KARMA_PROPERTY_SEND_NOTIFICATION_FOLLOWERS)) {
                        generalConfiguration.setNotificationRecipient(GeneralConfiguration.NotificationRecipient.FOLLOWER);
                    } else {
                        generalConfiguration.setNotificationRecipient(GeneralConfiguration.NotificationRecipient.ALL);
                    }
                }
            }

            // Default values for the GeneralConfiguration form
            generalConfiguration.setUnit("Karma");
            generalConfiguration.setParticipation(GeneralConfiguration.Participation.CUSTOM);
            generalConfiguration.setNotificationMailRecipient(GeneralConfiguration.NotificationMailRecipient.CUSTOM);

            // A failed save fails the upgrade, so it runs again and the legacy settings are kept.
            try {
                formService.saveForm(generalConfiguration, true);
            } catch (FormException e) {
                LOGGER.error("Exception while saving general configuration form", e);
                // The transaction callback cannot throw the checked FormException, so it is
                // wrapped in an unchecked exception to get out of the callback.
                throw new IllegalStateException(e);
            }

            LOGGER.warn("General configuration migration done.");

            return Collections.emptySet();
        });

        // No messages are reported back to the upgrade framework on success.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        // SAL matches this task to a plugin by this key, so it must equal the key of the plugin
        // whose build number is tracked.
        return "de.communardo.confluence.plugins.karma";
    }
}
