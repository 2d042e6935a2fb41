/*
 * Checks BadgeManager against an in-memory H2 ActiveObjects store that is rebuilt before each test
 * and disposed after it. setUp wires the manager with a KarmaUserManager that always returns
 * default general settings and a UserAwardsService that maps every KarmaUser to no Confluence
 * user, so only the badge logic and the database take part. Each test builds an Achievement pojo
 * and a matching AchievementEntity with the same random UUID. It then calls awardBadge with a
 * page-created event and reads the stored BadgeEntry rows back through getUserBadges or a direct
 * find.
 */
package io.syratix.confluence.addons.awards.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.user.ConfluenceUser;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.AwardsEvent;
import confluencehost.HostActiveObjects;

import io.syratix.confluence.addons.awards.H2ActiveObjects;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.util.UUID;

import net.java.ao.DBParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Progress towards an achievement: its steps, unique achievements, disabled ones. */
public class BadgeManagerTest {
    /**
     * One shared event parameter: the tests vary the achievement, never the event.
     */
    private static final ProcessorParameter EVENT = new ProcessorParameter(AwardsEvent.PAGE_CREATED);

    private HostActiveObjects ao;
    private BadgeManager badgeManager;
    private KarmaUserProfile user1;
    private KarmaUserProfile user2;

    @Before
    public void setUp() {
        ao = H2ActiveObjects.create();
        // Nulls are passed for collaborators these tests do not reach, and the override returns
        // fresh default settings instead of reading stored ones.
        KarmaUserManager karmaUserManager = new KarmaUserManager(ao, null, null, null, null, null) {
            @Override
            protected GeneralConfiguration getGeneralConfiguration() {
                return new GeneralConfiguration();
            }
        };
        UserAwardsService userAwardsService = new UserAwardsService(null) {
            @Override
            public ConfluenceUser getUser(KarmaUser karmaUser) {
                return null;
            }
        };
        badgeManager = new BadgeManager(ao, karmaUserManager, new KarmaNotificationManager(null, null, null, null, null, null),
                userAwardsService, new SyratixLicenseService(null, null));
        user1 = user("user1");
        user2 = user("user2");
    }

    @After
    public void tearDown() {
        ao.dispose();
    }

    @Test
    public void anAchievementOfThreeStepsIsAwardedOnTheThirdAndOnlyOnce() {
        // Three steps, so each call adds a third: 33.33, then 66.67, then 100 percent. The
        // tolerance of 0.001 absorbs the repeating decimal.
        Achievement achievement = achievement(true, 3, false);

        assertFalse(badgeManager.awardBadge(user1, achievement, EVENT));
        assertEquals(100d / 3, progress(user1), 0.001);
        assertFalse(badgeManager.awardBadge(user1, achievement, EVENT));
        assertEquals(200d / 3, progress(user1), 0.001);
        // Only the completing call returns true, and a fourth call on a finished entry returns
        // false.
        assertTrue(badgeManager.awardBadge(user1, achievement, EVENT));
        assertEquals(100d, progress(user1), 0);
        assertFalse("already complete", badgeManager.awardBadge(user1, achievement, EVENT));

        assertEquals("each user has an own entry", 0, badgeManager.getUserBadges(user2).length);
    }

    @Test
    public void anAchievementWithoutStepsIsAwardedAtOnce() {
        // A null step count is expected to complete the badge on the first call.
        assertTrue(badgeManager.awardBadge(user1, achievement(true, null, false), EVENT));
        assertEquals(100d, progress(user1), 0);
    }

    @Test
    public void aUniqueAchievementHasOneEntryThatGoesToTheLatestUser() {
        // Two steps with unique set, so the first call leaves the single entry at 50 percent.
        Achievement achievement = achievement(true, 2, true);

        assertFalse(badgeManager.awardBadge(user1, achievement, EVENT));
        assertEquals(50d, progress(user1), 0);
        // The second step, by another user, completes the same entry and moves it to that user.
        assertTrue(badgeManager.awardBadge(user2, achievement, EVENT));
        assertEquals(100d, progress(user2), 0);
        assertEquals(0, badgeManager.getUserBadges(user1).length);
        assertFalse("already held", badgeManager.awardBadge(user2, achievement, EVENT));
        // Counting every BadgeEntry row, not one user's, proves the unique badge never got a
        // second row.
        assertEquals(1, ao.find(BadgeEntry.class).length);
    }

    @Test
    public void aDisabledAchievementGivesNoProgress() {
        // One step would complete an enabled achievement at once, so a false return and no rows
        // show that the disabled flag alone blocks it.
        assertFalse(badgeManager.awardBadge(user1, achievement(false, 1, false), EVENT));
        assertEquals(0, ao.find(BadgeEntry.class).length);
    }

    private KarmaUserProfile user(String userKey) {
        // Both participant and active are set, so neither flag keeps the user from progress.
        KarmaUser karmaUser = ao.create(KarmaUser.class, new DBParam("USER_KEY", userKey));
        karmaUser.setParticipant(true);
        karmaUser.setActive(true);
        karmaUser.save();
        return KarmaUserProfile.createKarmaUserProfile(karmaUser);
    }

    /**
     * Steps and uniqueness are set only on the pojo's metadata, while the stored entity carries
     * the UUID, name and enabled flag; both share the UUID.
     */
    private Achievement achievement(boolean enabled, Integer steps, boolean unique) {
        Achievement achievement = new Achievement();
        achievement.setUuid(UUID.randomUUID().toString());
        achievement.setName("Writer");
        achievement.setEnabled(enabled);
        achievement.getMetaData().setSteps(steps);
        achievement.getMetaData().setUnique(unique);
        AchievementEntity entity = ao.create(AchievementEntity.class, new DBParam("UUID", achievement.getUuid()));
        entity.setName(achievement.getName());
        entity.setEnabled(enabled);
        entity.save();
        return achievement;
    }

    /**
     * Fails the test unless the user has exactly one entry and then returns its percentage, so
     * every progress check also proves no duplicate row was made.
     */
    private double progress(KarmaUserProfile user) {
        BadgeEntry[] entries = badgeManager.getUserBadges(user);
        assertEquals(1, entries.length);
        return entries[0].getProgressPercentage();
    }
}
