// Stand-in for Confluence (the host), tests: the awards plugin's upgrade tasks, at start and over legacy rows.
package confluencehost.awards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import confluencehost.HostClient.Answer;
import confluencehost.HostPlugin;
import confluencehost.HostTestCase;
import confluencehost.services.HostBandanaManager;
import confluencehost.services.HostUserAccessor;

import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntryMetadata;
import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.migration.AwardsBadgeToAchievementAndEventsToProcessorUpgradeTask;
import io.syratix.confluence.addons.awards.migration.AwardsGeneralConfigurationUpgradeTask;
import io.syratix.confluence.addons.awards.migration.AwardsMedalToAchievementUpgradeTask;
import io.syratix.confluence.addons.awards.migration.CreateInitialUserRankingTask;
import io.syratix.confluence.addons.awards.migration.KarmaEntryUpgradeTask;
import io.syratix.confluence.addons.awards.migration.MedalKarmaEntryUpgradeTask;
import io.syratix.confluence.addons.awards.migration.MigrateUsernameTask;
import io.syratix.confluence.addons.awards.migration.MigrateUsernameToUserIdColumnTask;
import io.syratix.confluence.addons.awards.migration.MigrateUsernameToUserIdTask;
import io.syratix.confluence.addons.awards.migration.UserActiveStateMigrationTask;

import java.io.IOException;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.Test;

/**
 * Checks the awards plugin's upgrade tasks inside the host. First it confirms that the start-up
 * run stored the build number "2020112401" and set six done flags to "true". It then deletes every
 * property and creates legacy users, properties, entries and metadata. The ten tasks are rerun in
 * a fixed order, and each must return an empty message list. Finally it reads the rows back
 * through ActiveObjects and the plugin's REST forms, then runs the score job and expects 11 points
 * for "user1", the sum of its two legacy entries (7 and 4).
 */
public class AwardsUpgradeTasksTest extends HostTestCase {
    private static final String PLUGIN_KEY = "de.communardo.confluence.plugins.karma";
    private static final String FORMS = "/rest/syratix-awards/1.0/syratix-sdk/auiforms/bandana-controller/form?id=io.syratix.confluence.addons.awards.forms.";


    /**
     * At start the tasks ran on the empty database and set their done flags; the host keeps the last
     * build number. Then, with legacy rows and without the flags (a database of an old version), the
     * ten tasks run in the order an old installation met them: the user key column (build 4396)
     * before the user key migration (4527), which the host itself skips (build 0 after the change).
     */
    @Test
    public void upgradeTasksRunOnceAtStartAndMigrateLegacyRows() throws Exception {
        HostPlugin plugin = host.getPlugin(PLUGIN_KEY);
        ActiveObjects ao = plugin.getBean(ActiveObjects.class);
        assertEquals("2020112401", host.getHostContext().getBean(HostBandanaManager.class)
                .getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "confluencehost.upgrade.build:" + PLUGIN_KEY));
        for (String flag : new String[]{KarmaProperty.KEY_DUPLICATE_USER_MIGRATION_DONE, KarmaProperty.KEY_KARMAENTRY_NEW_COLUMN_EVENTID_MIGRATION_DONE,
                KarmaProperty.KEY_MEDALKARMAENTRY_MIGRATION_DONE, KarmaProperty.KEY_USERNAME_TO_ID_MIGRATION_DONE,
                KarmaProperty.USER_ACTIVE_STATE_MIGRATION_TASK, KarmaProperty.KEY_INITIAL_USERRANKING_MIGRATION_DONE}) {
            assertEquals(flag, "true", ao.find(KarmaProperty.class, "KEY = ?", flag)[0].getValue());
        }
        ao.delete(ao.find(KarmaProperty.class));

        KarmaUser loser = legacyUser("User1", 5);
        KarmaUser winner = legacyUser("user1", 9);
        KarmaUser upperCase = legacyUser("USER2", 3);
        KarmaUser unknown = legacyUser("ghost", 1);
        KarmaUser dotted = legacyUser("jane.doe", 2);
        property("karma.participation.user2", "false");
        property("karma.participation.jane.doe", "false");
        property("linked.username.karma.active", "false");
        property("karma.notifications.setting", "ALL_USERS");
        property("karma.settings.medals.per.day", "5");
        KarmaEntry pageEntry = legacyEntry(winner, 7, null, "communardo.karmaevent.page-add-karma-event.eventmessage");
        KarmaEntry medalEntry = legacyEntry(winner, 4, "recieve-medal-karma-event", null);
        metadata(medalEntry, "user2");
        metadata(medalEntry, "Gold");

        for (Class<? extends PluginUpgradeTask> task : List.of(MigrateUsernameTask.class, KarmaEntryUpgradeTask.class,
                MedalKarmaEntryUpgradeTask.class, MigrateUsernameToUserIdColumnTask.class, MigrateUsernameToUserIdTask.class,
                UserActiveStateMigrationTask.class, CreateInitialUserRankingTask.class, AwardsGeneralConfigurationUpgradeTask.class,
                AwardsMedalToAchievementUpgradeTask.class, AwardsBadgeToAchievementAndEventsToProcessorUpgradeTask.class)) {
            assertTrue(task.getSimpleName(), plugin.getBean(task).doUpgrade().isEmpty());
        }

        // Duplicates by name: the one with more points stays; names become user keys where a user has that name.
        winner = ao.get(KarmaUser.class, winner.getID());
        assertEquals(userKey("user1"), winner.getUserKey());
        assertNull(winner.getUsername());
        assertTrue(winner.getActive() && winner.getParticipant());
        assertFalse(ao.get(KarmaUser.class, loser.getID()).getActive());
        upperCase = ao.get(KarmaUser.class, upperCase.getID());
        assertEquals(userKey("user2"), upperCase.getUserKey());
        assertTrue(upperCase.getActive());
        assertFalse("participation property of its name", upperCase.getParticipant());
        unknown = ao.get(KarmaUser.class, unknown.getID());
        assertEquals("ghost", unknown.getUserKey());
        assertFalse(unknown.getActive());
        assertFalse("participation property of a name with a dot", ao.get(KarmaUser.class, dotted.getID()).getParticipant());
        assertEquals(5, ao.find(KarmaScoreDao.class, "RESCORE = ?", true).length);

        assertEquals("page-add-karma-event", ao.get(KarmaEntry.class, pageEntry.getID()).getEventKey());
        KarmaEntryMetadata[] medalMetadata = ao.get(KarmaEntry.class, medalEntry.getID()).getKarmaEntryMetadata();
        assertEquals(3, medalMetadata.length);
        assertEquals("", medalMetadata[2].getMetadata());

        JsonNode configuration = json(client.get(FORMS + "GeneralConfiguration", "admin"));
        assertFalse(configuration.get("linkedUsernameKarma").asBoolean());
        assertEquals("ALL", configuration.get("notificationRecipient").asText());
        assertEquals(5, json(client.get(FORMS + "AchievementSettings", "admin")).get("medalQuotaPerDay").asInt());

        // The migrated points count for the user once the score job has run.
        assertTrue(client.get("/admin/scheduledjobs/run?key=awards-score-calculation-job", "admin").body.contains("SUCCESS"));
        assertEquals(11, json(client.get("/rest/syratix-awards/1.0/user/user1/profile", "admin")).get("totalPoints").asInt());
    }

    private static KarmaUser legacyUser(String username, int totalKarma) {
        KarmaUser user = ao().create(KarmaUser.class, new DBParam("USERNAME", username));
        user.setTotalKarma(totalKarma);
        user.setActive(true);
        user.save();
        return user;
    }

    private static void property(String key, String value) {
        KarmaProperty property = ao().create(KarmaProperty.class);
        property.setKey(key);
        property.setValue(value);
        property.save();
    }

    private static KarmaEntry legacyEntry(KarmaUser user, int karma, String eventKey, String description) {
        KarmaEntry entry = ao().create(KarmaEntry.class);
        entry.setKarmaUser(user);
        entry.setKarma(karma);
        entry.setCreationTime(System.currentTimeMillis() - 60_000);
        entry.setEventKey(eventKey);
        entry.setDescription(description);
        entry.save();
        return entry;
    }

    private static void metadata(KarmaEntry entry, String value) {
        KarmaEntryMetadata metadata = ao().create(KarmaEntryMetadata.class);
        metadata.setMetadata(value);
        metadata.setKarmaEntry(entry);
        metadata.save();
    }

    private static ActiveObjects ao() {
        return host.getPlugin(PLUGIN_KEY).getBean(ActiveObjects.class);
    }

    private static String userKey(String username) {
        return host.getHostContext().getBean(HostUserAccessor.class).getUserByName(username).getKey().getStringValue();
    }

    private static JsonNode json(Answer answer) throws IOException {
        assertTrue(answer.toString(), answer.status == 200);
        return new ObjectMapper().readTree(answer.body);
    }
}
