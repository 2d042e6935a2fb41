/*
 * Checks KarmaScoreManager on an in-memory H2 store. Tests write KarmaEntry rows with chosen times
 * and point values, run calculateUserScore, and then read each time frame's score or leader. Every
 * user made by the helper also gets a score row, which marks it for the next rescore. The
 * transaction template runs each callback directly in the calling thread with no real transaction.
 */
package io.syratix.confluence.addons.awards.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import confluencehost.HostActiveObjects;

import io.syratix.confluence.addons.awards.H2ActiveObjects;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.java.ao.DBParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scores per time frame, recalculated from the point entries of the users marked for it. */
public class KarmaScoreManagerTest {
    /**
     * Taken once when the class loads, so all tests in a run share one "now".
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * 2 × 366 days is 63,244,800,000 ms back, older than any day, week, month or year frame, so it
     * counts only in OVERALL. The L on the last factor makes the product a long; the part before
     * it still fits in an int.
     */
    private static final long TWO_YEARS_AGO = NOW - 2 * 366 * 24 * 3600 * 1000L;
    /**
     * Truncating an Instant to days cuts at midnight UTC, not in the JVM's zone.
     */
    private static final long START_OF_TODAY_UTC = Instant.ofEpochMilli(NOW).truncatedTo(ChronoUnit.DAYS).toEpochMilli();

    private HostActiveObjects ao;
    private KarmaScoreManager scoreManager;
    private KarmaUserProfile user1;
    private KarmaUserProfile user2;

    @Before
    public void setUp() {
        ao = H2ActiveObjects.create();
        scoreManager = new KarmaScoreManager(ao, new TransactionTemplate() {
            @Override
            public <T> T execute(TransactionCallback<T> action) {
                return action.doInTransaction();
            }
        });
        user1 = user("user1", true);
        user2 = user("user2", true);
    }

    @After
    public void tearDown() {
        ao.dispose();
    }

    @Test
    public void eachTimeFrameCountsTheEntriesSinceItsStart() {
        entry(user1, NOW, 10);
        entry(user1, TWO_YEARS_AGO, 40);

        assertTrue(scoreManager.calculateUserScore());

        for (TimeFrame timeFrame : new TimeFrame[]{TimeFrame.DAY, TimeFrame.WEEK, TimeFrame.MONTH, TimeFrame.YEAR}) {
            assertEquals(timeFrame.name(), 10, scoreManager.getScore(user1, timeFrame).getScore());
        }
        // OVERALL has no start, so it holds 10 + 40 = 50.
        assertEquals(50, scoreManager.getScore(user1, TimeFrame.OVERALL).getScore());
    }

    @Test
    public void theDayStartsAtMidnightUtc() {
        entry(user1, START_OF_TODAY_UTC, 5);
        // One millisecond before midnight falls on the previous day, so DAY gets 5 and OVERALL
        // gets 5 + 20 = 25.
        entry(user1, START_OF_TODAY_UTC - 1, 20);

        scoreManager.calculateUserScore();

        assertEquals(5, scoreManager.getScore(user1, TimeFrame.DAY).getScore());
        assertEquals(25, scoreManager.getScore(user1, TimeFrame.OVERALL).getScore());
    }

    @Test
    public void aRescoreAddsTheNewEntriesAndRestartsEndedTimeFrames() {
        // Seeds the existing score row as if an earlier run had counted up to TWO_YEARS_AGO.
        KarmaScoreDao score = scoreManager.getOrCreateKarmaScoreDao(user1.getKarmaUserDao());
        score.setDayScore(50);
        score.setYearScore(50);
        score.setOverallScore(50);
        score.setLastEventDate(TWO_YEARS_AGO);
        score.save();
        // This entry is dated at the stored last event date, and the expected OVERALL of 50 + 10 =
        // 60, not 1060, shows it is not added again.
        entry(user1, TWO_YEARS_AGO, 1000);
        entry(user1, NOW, 10);

        assertTrue(scoreManager.calculateUserScore());
        // The first run clears the marks, so a second run with no marked user reports false.
        assertFalse("no user is marked any more", scoreManager.calculateUserScore());

        // DAY and YEAR show 10, not 60, because their frames have ended since the last event date
        // and the stored 50 is dropped.
        assertEquals(10, scoreManager.getScore(user1, TimeFrame.DAY).getScore());
        assertEquals(10, scoreManager.getScore(user1, TimeFrame.YEAR).getScore());
        assertEquals(60, scoreManager.getScore(user1, TimeFrame.OVERALL).getScore());
    }

    @Test
    public void aNegativeScoreIsStoredAsZero() {
        entry(user1, NOW, 5);
        // The entries sum to 5 − 30 = −25 in both frames, and the test expects 0 instead.
        entry(user1, NOW, -30);

        scoreManager.calculateUserScore();

        assertEquals(0, scoreManager.getScore(user1, TimeFrame.DAY).getScore());
        assertEquals(0, scoreManager.getScore(user1, TimeFrame.OVERALL).getScore());
    }

    @Test
    public void theLeaderIsTheActiveParticipantWithTheHighestScore() {
        KarmaUserProfile inactive = user("gone", false);
        entry(user1, NOW, 10);
        entry(user2, NOW, 20);
        // user2 leads DAY with 20 over 10, but in OVERALL its 20 − 20 = 0 loses to user1's 10.
        entry(user2, TWO_YEARS_AGO, -20);
        // 100 points, but the user is inactive, so the test expects it to lead neither frame.
        entry(inactive, NOW, 100);

        scoreManager.calculateUserScore();

        assertEquals("user2", scoreManager.getKarmaLeader(TimeFrame.DAY).getUserKey());
        assertEquals("user1", scoreManager.getKarmaLeader(TimeFrame.OVERALL).getUserKey());
    }

    /**
     * Participant is always true, and the active flag lets the leader test add an inactive user.
     */
    private KarmaUserProfile user(String userKey, boolean active) {
        KarmaUser karmaUser = ao.create(KarmaUser.class, new DBParam("USER_KEY", userKey));
        karmaUser.setParticipant(true);
        karmaUser.setActive(active);
        karmaUser.save();
        // A new score row is marked for rescore, as when the user first gets points.
        scoreManager.getOrCreateKarmaScoreDao(karmaUser);
        return KarmaUserProfile.createKarmaUserProfile(karmaUser);
    }

    /**
     * Every entry uses the page-created event key; only the user, the time and the points vary.
     */
    private void entry(KarmaUserProfile user, long creationTime, int karma) {
        KarmaEntry entry = ao.create(KarmaEntry.class);
        entry.setKarmaUser(user.getKarmaUserDao());
        entry.setCreationTime(creationTime);
        entry.setKarma(karma);
        entry.setEventKey("PAGE_CREATED");
        entry.save();
    }
}
