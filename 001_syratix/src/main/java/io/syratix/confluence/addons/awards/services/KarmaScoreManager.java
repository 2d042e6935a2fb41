package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.syratix.confluence.addons.awards.KarmaScore;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.util.Pager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interacts with the ActiveObjects Interface and retrieves {@link KarmaScoreDao KarmaScores} of {@link KarmaUser KarmaUsers}.
 *
 */
@Named
public class KarmaScoreManager {

  private final static Logger LOGGER = LoggerFactory.getLogger(KarmaScoreManager.class);

  private final ActiveObjects ao;
  private final TransactionTemplate transactionTemplate;


  /**
   * Create a new instance of this Manager.
   *
   * @param ao
   *          {@link ActiveObjects}
   * @param transactionTemplate
   *          {@link TransactionTemplate}
   */
  @Inject
  public KarmaScoreManager(@ComponentImport ActiveObjects ao, @ComponentImport TransactionTemplate transactionTemplate) {
    this.ao = ao;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Calculate all KarmaScores, one by one, that have marked to need a rescore.
   *
   * @return <code>true</code> if at least one KarmaScore was marked for a rescore and has been calculated, false otherwise.
   */
  public boolean calculateUserScore() {
    // All flagged scores are recomputed inside one transaction. The result is true when at least
    // one score was flagged.
    return this.transactionTemplate.execute(() -> {
      Query query = Query.select().where("RESCORE = ?", Boolean.TRUE);

      KarmaScoreDao result[] = this.ao.find(KarmaScoreDao.class, query);
      for (KarmaScoreDao karmaScoreDao : result) {
        calculateUserScore(karmaScoreDao);
      }
      return result.length > 0;
    });
  }

  private void calculateUserScore(KarmaScoreDao karmaScoreDao) {
    if (karmaScoreDao == null)
      return;

    // Period starts are taken once per score so that every entry is compared against the same
    // instants.
    long yearStamp = getTimeFrameFromstamp(TimeFrame.YEAR);
    long monthStamp = getTimeFrameFromstamp(TimeFrame.MONTH);
    long weekStamp = getTimeFrameFromstamp(TimeFrame.WEEK);
    long dayStamp = getTimeFrameFromstamp(TimeFrame.DAY);

    KarmaUser karmaUser = karmaScoreDao.getKarmaUser();
    // Only entries newer than the stored last event date are read, so each rescore adds just the
    // new karma to the saved totals. The strict ">" skips an entry whose time equals that date.
    // Ascending order leaves lastEventStamp at the newest entry once the loop ends.
    Query query = Query.select().where("KARMA_USER_ID = ? AND CREATION_TIME > ?", karmaUser.getID(), karmaScoreDao.getLastEventDate()).order("CREATION_TIME ASC");

    KarmaEntry result[] = this.ao.find(KarmaEntry.class, query);

    long lastEventStamp = karmaScoreDao.getLastEventDate();

    long creationTime;
    int karma;

    int totalScore = karmaScoreDao.getOverallScore();
    // A saved period score is carried over only if the last counted event falls inside the current
    // period. Otherwise the period has rolled over and counting restarts at 0. For example, a
    // month score from an event last month is dropped and rebuilt from new entries only.
    int karmaYearScore = (lastEventStamp > yearStamp ? karmaScoreDao.getYearScore() : 0);
    int karmaMonthScore = (lastEventStamp > monthStamp ? karmaScoreDao.getMonthScore() : 0);
    int karmaWeekScore = (lastEventStamp > weekStamp ? karmaScoreDao.getWeekScore() : 0);
    int karmaDayScore = (lastEventStamp > dayStamp ? karmaScoreDao.getDayScore() : 0);
    for (KarmaEntry karmaEntry : result) {
      creationTime = karmaEntry.getCreationTime();

      karma = karmaEntry.getKarma();
      lastEventStamp = karmaEntry.getCreationTime();

      totalScore += karma;

      if (creationTime >= yearStamp) {
        karmaYearScore += karma;
      }

      if (creationTime >= monthStamp) {
        karmaMonthScore += karma;
      }

      if (creationTime >= weekStamp) {
        karmaWeekScore += karma;
      }

      if (creationTime >= dayStamp) {
        karmaDayScore += karma;
      }
    }

    // Negative totals are stored as 0, and the next rescore starts from that 0. For example, a
    // stored 2 plus entries of -5 and +1 gives -2, which is saved as 0.
    karmaScoreDao.setDayScore(Math.max(karmaDayScore, 0));
    karmaScoreDao.setWeekScore(Math.max(karmaWeekScore, 0));
    karmaScoreDao.setMonthScore(Math.max(karmaMonthScore, 0));
    karmaScoreDao.setYearScore(Math.max(karmaYearScore, 0));
    karmaScoreDao.setOverallScore(Math.max(totalScore, 0));
    karmaScoreDao.setLastUpdated(System.currentTimeMillis());
    karmaScoreDao.setLastEventDate(lastEventStamp);
    // Clearing the flag keeps the next run from picking this score up again until something marks
    // it once more.
    karmaScoreDao.setRescore(false);

    karmaScoreDao.save();
  }

  /**
   * get a {@link KarmaUserProfile KarmaUserProfile} of the user with the highest score in the given {@link TimeFrame}.
   *
   * @param timeframe
   * @return A {@link KarmaUserProfile KarmaUserProfile} of the user with the most karma in the database or <code>null</code> if no such {@link KarmaUser KarmaUser} could be
   *         determined. {@link KarmaUser KarmaUser}
   */
  public KarmaUserProfile getKarmaLeader(TimeFrame timeframe) {

    return this.transactionTemplate.execute(() -> {
      // Only active participants whose score was recomputed since the period start are considered,
      // so stale period scores are excluded. The column is named from the time frame, e.g. DAY
      // gives DAY_SCORE. OVERALL skips the "> 0" filter, so the leader there may have a score of 0
      // or less.
      KarmaScoreDao[] karmaScoresFromDB = this.ao.find(KarmaScoreDao.class,
          Query.select().from(KarmaScoreDao.class).alias(KarmaScoreDao.class, "SC").join(KarmaUser.class, "KARMA_USER_ID=KU.ID").alias(KarmaUser.class, "KU")
              .where("ACTIVE = ? AND PARTICIPANT = ? AND LAST_UPDATED >= ? " + (timeframe != TimeFrame.OVERALL ? "AND " + timeframe + "_SCORE > 0 " : ""), Boolean.TRUE,
                  Boolean.TRUE, getTimeFrameFromstamp(timeframe))
              .order(timeframe + "_SCORE DESC").limit(1));

      List<KarmaScore> convertedList = internalDaoToTransferObject(timeframe, karmaScoresFromDB);
      // Returns null when no row matched.
      return (convertedList.size() > 0 ? convertedList.get(0).getKarmaUserProfile() : null);
    });
  }

  /**
   * Get the {@link KarmaScoreDao KarmaScoreDao} for the given {@link KarmaUser KarmaUser} or create a new one if none could be found.
   *
   * @param karmaUserDao
   * @return the {@link KarmaScoreDao KarmaScoreDao} for the given {@link KarmaUser KarmaUser} or create a new one if none could be found.
   */
  public KarmaScoreDao getOrCreateKarmaScoreDao(KarmaUser karmaUserDao) {
    try {
      KarmaScoreDao scoreResult = null;
      if (karmaUserDao != null) {
        KarmaScoreDao[] karmaScoresFromDB =
            this.ao.find(KarmaScoreDao.class, Query.select().where("KARMA_USER_ID = ?", karmaUserDao.getID()).order("ID ASC"));
        // A new score row is flagged for rescore so that the next calculateUserScore run fills it
        // from the user's entries.
        if (karmaScoresFromDB.length == 0) {
          KarmaScoreDao newKarmaScoreDao = this.ao.create(KarmaScoreDao.class, new DBParam("KARMA_USER_ID", karmaUserDao.getID()));
          newKarmaScoreDao.setRescore(true);
          newKarmaScoreDao.save();
          scoreResult = newKarmaScoreDao;
        } else {
          // When duplicates exist, the row with the lowest ID is kept and the rest are deleted.
          scoreResult = karmaScoresFromDB[0];

          if (karmaScoresFromDB.length > 1) {
            LOGGER.debug("More than one score Object found for the user " + karmaUserDao.getUserKey());
            // Keep only the first entry and remove all others.
            for (int i = 1; i < karmaScoresFromDB.length; i++) {
              LOGGER.debug("Deleting score entry " + karmaScoresFromDB[i].getID());
              this.ao.delete(karmaScoresFromDB[i]);
              LOGGER.debug("Deleting done");
            }
          }
        }
      }

      return scoreResult;
    } catch (Exception e) {
      // Any failure, including a concurrent creation of the same row, is logged at debug level
      // only, and the method then returns null.
      LOGGER.debug("Someone is trying to create a score entry that already existed... skipping", e);
    }

    return null;
  }

  /**
   * Returns the start of the current period in UTC milliseconds. WEEK starts on the calendar's
   * first day of the week. Any other value, such as OVERALL, goes 99 years back so that the
   * LAST_UPDATED filter admits practically every row.
   */
  private long getTimeFrameFromstamp(TimeFrame timeFrame) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    switch (timeFrame) {
    case DAY: {
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      break;
    }
    case WEEK: {
      calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      break;
    }
    case MONTH: {
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      break;
    }
    case YEAR: {
      calendar.set(Calendar.DAY_OF_YEAR, 1);
      // DAY_OF_YEAR 1 with the time cleared is midnight UTC on 1 January of the current year.
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      break;
    }
    default: {
      calendar.add(Calendar.YEAR, -99);
    }

    }
    return calendar.getTimeInMillis();
  }

  /*
   * transfer dao to transfer object, handling null value security
   */
  private KarmaScore internalDaoToTransferObject(KarmaScoreDao dao, TimeFrame timeFrame) {
    KarmaScore karmaScore;
    if (dao != null) {
      KarmaUser karmaUser = dao.getKarmaUser();
      KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(karmaUser);

      switch (timeFrame) {
      case DAY:
        karmaScore = new KarmaScore(karmaUserProfile, dao.getDayScore());
        break;
      case WEEK:
        karmaScore = new KarmaScore(karmaUserProfile, dao.getWeekScore());
        break;
      case MONTH:
        karmaScore = new KarmaScore(karmaUserProfile, dao.getMonthScore());
        break;
      case YEAR:
        karmaScore = new KarmaScore(karmaUserProfile, dao.getYearScore());
        break;

      default:
        karmaScore = new KarmaScore(karmaUserProfile, dao.getOverallScore());
        break;
      }

      return karmaScore;
    }

    return null;
  }

  /**
   * get all Users sorted by their karma
   *
   * @param pageNumber
   *          Specify the page that is returned
   * @param usersPerPage
   *          How many users at a time?
   * @param karmaUsersFilter
   *          Specify a users filter
   * @param timeframe
   *          Specifiy the time frame to use
   * @return a pager containing the appropriate {@link KarmaUserProfile KarmaUserProfiles}
   */
  public Pager<KarmaScore> getKarmaUserRanking(int pageNumber, int usersPerPage, List<KarmaUserProfile> karmaUsersFilter, TimeFrame timeframe) {
    Pager<KarmaScore> returnPager = new Pager<>();
    returnPager.setElementsPerPage(usersPerPage);

    List<KarmaScore> filteredAndConvertedKarmaUserProfiles = internalGetKarmaUsersSortedByKarma(karmaUsersFilter, timeframe);
    // Pages are 1-based. The window is anchored at its end, so once the list holds at least one
    // full page, the last page is always full. For example, 23 scores at 10 per page: page 3 is
    // indices 13 to 22, overlapping page 2 (10 to 19). Page numbers past the end repeat the last
    // page, and page 0 yields an empty list.
    int to = Math.min(pageNumber * usersPerPage, filteredAndConvertedKarmaUserProfiles.size());
    int from = Math.max(to - usersPerPage, 0);
    List<KarmaScore> subarray = filteredAndConvertedKarmaUserProfiles.subList(from, to);
    returnPager.setPageElements(subarray);
    returnPager.setCurrentPage(pageNumber);
    // Ceiling division, e.g. 23 / 10 = 2 plus 1 for the remainder gives 3 pages. A usersPerPage of
    // 0 throws ArithmeticException here.
    int modPage = (filteredAndConvertedKarmaUserProfiles.size() % usersPerPage > 0 ? 1 : 0);
    returnPager.setPageCount((filteredAndConvertedKarmaUserProfiles.size() / usersPerPage) + modPage);
    return returnPager;
  }

  /* Return a (potentially filtered) list of KarmaScores sorted by the requested timeframe */
  private List<KarmaScore> internalGetKarmaUsersSortedByKarma(List<KarmaUserProfile> usersFilter, TimeFrame timeframe) {
    KarmaScoreDao karmaScoresFromDB[] = null;
    // A null or empty filter ranks all users. Otherwise the karma user IDs are written into an IN
    // list as plain integers.
    if (usersFilter != null && !usersFilter.isEmpty()) {
      List<String> userIdsToJoin = new ArrayList<>();
      usersFilter.forEach((userProfile) -> {
        userIdsToJoin.add(Integer.toString(userProfile.getKarmaUserDao().getID()));
      });

      // Unlike getKarmaLeader, both branches require a score above 0, including for OVERALL.
      karmaScoresFromDB = this.ao.find(KarmaScoreDao.class,
          Query.select().from(KarmaScoreDao.class).alias(KarmaScoreDao.class, "SC").join(KarmaUser.class, "KARMA_USER_ID=KU.ID").alias(KarmaUser.class, "KU")
              .where("ACTIVE = ? AND PARTICIPANT = ? AND LAST_UPDATED >= ? AND " + timeframe + "_SCORE > 0 AND KARMA_USER_ID IN (" + String.join(",", userIdsToJoin) + ")",
                  Boolean.TRUE, Boolean.TRUE, getTimeFrameFromstamp(timeframe))
              .order(timeframe + "_SCORE DESC"));
    } else {
      karmaScoresFromDB = this.ao.find(KarmaScoreDao.class, Query.select().from(KarmaScoreDao.class).alias(KarmaScoreDao.class, "SC")
          .join(KarmaUser.class, "KARMA_USER_ID=KU.ID").alias(KarmaUser.class, "KU")
          .where("ACTIVE = ? AND PARTICIPANT = ? AND LAST_UPDATED >= ? AND " + timeframe + "_SCORE > 0 ", Boolean.TRUE, Boolean.TRUE, getTimeFrameFromstamp(timeframe))
          .order(timeframe + "_SCORE DESC"));
    }

    return internalDaoToTransferObject(timeframe, karmaScoresFromDB);
  }

  private List<KarmaScore> internalDaoToTransferObject(TimeFrame time, KarmaScoreDao karmaScoresFromDB[]) {
    List<KarmaScore> convertedList = new ArrayList<>();
    for (KarmaScoreDao karmaScoreDao : karmaScoresFromDB) {
      convertedList.add(internalDaoToTransferObject(karmaScoreDao, time));
    }
    return convertedList;
  }

  /**
   * get all Users sorted by their karma
   *
   * @param userProfile
   *          Return the page that the user is on
   * @param usersPerPage
   *          How many users at a time?
   * @param karmaUsersFilter
   *          Specify a users filter
   * @param timeframe
   *          Specifiy the time frame to use
   * @return a pager containing the appropriate {@link KarmaUserProfile KarmaUserProfiles}
   */
  public Pager<KarmaScore> getKarmaUserRanking(KarmaUserProfile userProfile, int usersPerPage, List<KarmaUserProfile> karmaUsersFilter, TimeFrame timeframe) {
    Pager<KarmaScore> returnPager = new Pager<>();
    returnPager.setElementsPerPage(usersPerPage);

    List<KarmaScore> filteredAndConvertedKarmaUserProfiles = internalGetKarmaUsersSortedByKarma(karmaUsersFilter, timeframe);
    for (int i = 0; i < filteredAndConvertedKarmaUserProfiles.size(); i++) {
      KarmaScore karmaScore = filteredAndConvertedKarmaUserProfiles.get(i);
      KarmaUserProfile karmaUserProfile = karmaScore.getKarmaUserProfile();
      String currentKarmaUserKey = karmaUserProfile.getUserKey();
      if (currentKarmaUserKey != null && userProfile != null && currentKarmaUserKey.equals(userProfile.getUserKey())) {
        // Converts the 0-based position into a 1-based page, e.g. index 14 at 10 per page is page
        // 2.
        int pageNumber = (i / usersPerPage) + 1;

        int to = Math.min(pageNumber * usersPerPage, filteredAndConvertedKarmaUserProfiles.size());
        int from = Math.max(to - usersPerPage, 0);
        List<KarmaScore> subarray = filteredAndConvertedKarmaUserProfiles.subList(from, to);
        returnPager.setPageElements(subarray);
        returnPager.setCurrentPage(pageNumber);
        int modPage = (filteredAndConvertedKarmaUserProfiles.size() % usersPerPage > 0 ? 1 : 0);
        returnPager.setPageCount((filteredAndConvertedKarmaUserProfiles.size() / usersPerPage) + modPage);
        return returnPager;
      }
    }

    // Reached when the user is not ranked or userProfile is null. The pager then carries only the
    // page size.
    return returnPager;
  }

  /**
   * get all Users sorted by their karma
   *
   * @param pageNumber
   *          Specify the page that is returned
   * @param usersPerPage
   *          How many users at a time?
   * @param timeframe
   *          Specifiy the time frame to use
   * @return a pager containing the appropriate {@link KarmaUserProfile KarmaUserProfiles}
   */
  public Pager<KarmaScore> getKarmaUserRanking(int pageNumber, int usersPerPage, TimeFrame timeframe) {
    return getKarmaUserRanking(pageNumber, usersPerPage, null, timeframe);
  }

  /**
   * get all Users sorted by their karma
   *
   * @param userProfile
   *          Return the page that the user is on
   * @param usersPerPage
   *          How many users at a time?
   * @param timeframe
   *          Specifiy the time frame to use
   * @return a pager containing the appropriate {@link KarmaUserProfile KarmaUserProfiles}
   */
  public Pager<KarmaScore> getKarmaUserRanking(KarmaUserProfile userProfile, int usersPerPage, TimeFrame timeframe) {
    return getKarmaUserRanking(userProfile, usersPerPage, null, timeframe);
  }



  /**
   * Get the value for the given user and the given {@link TimeFrame}.
   *
   * @param karmaUserProfile
   * @param timeFrame
   * @return The Karma-Value for the given user in the given {@link TimeFrame}.
   */
  public KarmaScore getScore(KarmaUserProfile karmaUserProfile, TimeFrame timeFrame) {
    // A null profile fails here. If no score row could be fetched or created, the result is null.
    KarmaScoreDao karmaScoreDao = getOrCreateKarmaScoreDao(karmaUserProfile.getKarmaUserDao());
    return internalDaoToTransferObject(karmaScoreDao, timeFrame);
  }
}
