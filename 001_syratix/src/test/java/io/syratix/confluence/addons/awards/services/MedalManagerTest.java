/*
 * Checks MedalManager's daily quota and its refusals with no database. ActiveObjects,
 * BandanaManager, UserAccessor, BootstrapManager and the medal, user and achievement entities are
 * all java.lang.reflect.Proxy fakes that answer by method name. Bandana reads and writes go to an
 * in-memory map, so FormService really saves and loads AchievementSettings. Find calls return the
 * givenMedals and achievements lists, and any other ActiveObjects call fails the test, which is
 * how the refusal test proves nothing was written. Tests add medals with given() and set the quota
 * with saveQuota() before calling getRemainingMedals or giveMedal.
 */
package io.syratix.confluence.addons.awards.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.forms.AchievementSettings;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.lang.reflect.Proxy;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The daily medal quota: medals a user gave today, in the giver's time zone, are taken from the
 * quota of the achievement settings. Entities and Confluence services are plain proxies.
 */
public class MedalManagerTest {
    /** Far from UTC, so the giver's day differs from the JVM's day for some of the hours below. */
    private static final ZoneId GIVER_ZONE = ZoneId.of("Pacific/Kiritimati");

    /**
     * JUnit 4 creates a new test instance for each test, so these lists and fakes start fresh
     * every time.
     */
    private final List<MedalDao> givenMedals = new ArrayList<>();
    private final List<AchievementEntity> achievements = new ArrayList<>();
    private final KarmaUser giver = user(1, "giver-key");
    private final KarmaUser receiver = user(2, "receiver-key");
    private final AchievementEntity gold = achievement("gold", true);
    private final AchievementEntity retired = achievement("retired", false);
    private FormService formService;
    private MedalManager medalManager;

    @Before
    public void setUp() {
        // Only gold is registered here, and the third test clears the list so that no UUID can be
        // found.
        achievements.add(gold);
        Map<String, Object> bandana = new HashMap<>();
        // The fake reads the second argument as the key and, for setValue, the third as the value;
        // every other call is treated as a read.
        formService = new FormService(fake(BandanaManager.class, (name, args) -> {
            if (name.equals("setValue")) {
                return bandana.put((String) args[1], args[2]);
            }
            return bandana.get((String) args[1]);
        }), null);
        ActiveObjects activeObjects = fake(ActiveObjects.class, (name, args) -> {
            // The queried class is compared by identity and the query arguments are ignored, so
            // every listed medal comes back whatever filter is asked for.
            if (name.equals("find") && args[0] == MedalDao.class) {
                return givenMedals.toArray(new MedalDao[0]);
            }
            if (name.equals("find") && args[0] == AchievementEntity.class) {
                return achievements.toArray(new AchievementEntity[0]);
            }
            // Any create, delete or other non-find call ends the test here.
            throw new AssertionError("The database is not written: " + name);
        });
        UserAccessor userAccessor = fake(UserAccessor.class, (name, args) -> {
            if (name.equals("getUserByKey")) {
                // The returned user echoes the key it was looked up by, and all its other methods
                // return null.
                return fake(ConfluenceUser.class, (userMethod, none) -> userMethod.equals("getKey") ? args[0] : null);
            }
            // Any other UserAccessor call returns preferences set to the giver's zone.
            return new ConfluenceUserPreferences(TimeZone.getInstance(GIVER_ZONE.getId()));
        });
        // Every BootstrapManager call answers true.
        BootstrapManager bootstrapManager = fake(BootstrapManager.class, (name, args) -> true);
        AwardsApplicationManager applicationManager = new AwardsApplicationManager(null, null, null, null, null, null, null,
                bootstrapManager, null, userAccessor, null, formService);
        UserAwardsService userAwardsService = new UserAwardsService(userAccessor);
        KarmaUserManager karmaUserManager = new KarmaUserManager(activeObjects, null, userAccessor, userAwardsService, formService, null);
        medalManager = new MedalManager(karmaUserManager, activeObjects, applicationManager, null, userAwardsService,
                new SyratixLicenseService(null, null), new AchievementService(activeObjects, null), formService, null);
    }

    @Test
    public void onlyMedalsOfEnabledAchievementsGivenWithinTheGiversDayCount() throws Exception {
        saveQuota(3);
        ZonedDateTime midnight = ZonedDateTime.now(GIVER_ZONE).truncatedTo(ChronoUnit.DAYS);
        // Counted: 01:00, 23:58 and 00:00 of the giver's today, even though 23:58 may still be
        // ahead of the clock. Not counted: 23:30 of yesterday, 00:00 of tomorrow, and the disabled
        // retired achievement. 3 − 3 = 0.
        given(gold, midnight.plusHours(1));
        given(gold, midnight.plusHours(23).plusMinutes(58));
        given(gold, midnight);
        given(gold, midnight.minusMinutes(30));
        given(gold, midnight.plusDays(1));
        given(retired, midnight.plusHours(2));

        // The day starts at midnight: the medal given then counts, the one of the next midnight does not.
        assertEquals(0, medalManager.getRemainingMedals(profile(giver)));
    }

    @Test
    public void theQuotaIsTwoUntilSavedAndWhatIsLeftGoesBelowZeroWhenItIsLowered() throws Exception {
        // Noon keeps both medals inside today whatever hour the test runs.
        ZonedDateTime noon = ZonedDateTime.now(GIVER_ZONE).truncatedTo(ChronoUnit.DAYS).plusHours(12);
        given(gold, noon);
        // No quota is saved yet, so the default of 2 less one medal leaves 1.
        assertEquals(1, medalManager.getRemainingMedals(profile(giver)));

        given(gold, noon.plusMinutes(5));
        // Lowering the quota to 1 after two medals gives 1 − 2 = −1; the result is not clamped at
        // zero.
        saveQuota(1);
        assertEquals(-1, medalManager.getRemainingMedals(profile(giver)));
    }

    @Test
    public void aMedalIsRefusedBeforeAnythingIsStoredForOneselfAnUnknownAchievementOrAUsedQuota() throws Exception {
        saveQuota(1);
        // Giver and receiver are the same user.
        assertFalse(medalManager.giveMedal("gold", profile(giver), profile(giver), "me"));
        // A null giver is refused.
        assertFalse(medalManager.giveMedal("gold", null, profile(receiver), "nobody"));

        given(gold, ZonedDateTime.now(GIVER_ZONE).truncatedTo(ChronoUnit.DAYS).plusHours(12));
        // The one medal given today uses up the quota of 1.
        assertFalse(medalManager.giveMedal("gold", profile(giver), profile(receiver), "used"));

        saveQuota(2);
        // With the quota raised and no achievements left, only the unknown UUID can cause this
        // refusal.
        achievements.clear();
        assertFalse(medalManager.giveMedal("unknown", profile(giver), profile(receiver), "unknown"));
    }

    /**
     * Saved through FormService into the fake Bandana map, so the new quota is read back from that
     * map.
     */
    private void saveQuota(int quota) throws Exception {
        AchievementSettings settings = new AchievementSettings();
        settings.setMedalQuotaPerDay(quota);
        formService.saveForm(settings, true);
    }

    /**
     * The time is fixed as epoch milliseconds of the zoned instant, and every medal goes from
     * giver to receiver.
     */
    private void given(AchievementEntity achievement, ZonedDateTime time) {
        long awardTime = time.toInstant().toEpochMilli();
        givenMedals.add(fake(MedalDao.class, (name, args) -> switch (name) {
            case "getAchievement" -> achievement;
            case "getAwardTime" -> awardTime;
            case "getGivingKarmaUser" -> giver;
            case "getKarmaUser" -> receiver;
            default -> null;
        }));
    }

    private static KarmaUserProfile profile(KarmaUser user) {
        return KarmaUserProfile.createKarmaUserProfile(user);
    }

    /**
     * getParticipant answers true, and the ID and key tell the two users apart.
     */
    private static KarmaUser user(int id, String key) {
        return fake(KarmaUser.class, (name, args) -> switch (name) {
            case "getID" -> id;
            case "getUserKey" -> key;
            case "getParticipant" -> true;
            default -> null;
        });
    }

    /**
     * The UUID doubles as the name, and the type is always MEDAL.
     */
    private static AchievementEntity achievement(String uuid, boolean enabled) {
        return fake(AchievementEntity.class, (name, args) -> switch (name) {
            case "getUuid", "getName" -> uuid;
            case "getType" -> "MEDAL";
            case "isEnabled" -> enabled;
            default -> null;
        });
    }

    /**
     * Gets the method name and its arguments; Proxy passes null args for a method without
     * parameters.
     */
    private interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
            case "toString" -> type.getSimpleName();
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> answer.answer(method.getName(), args);
        });
    }
}
