/*
 * Awards medals from one karma user to another, enforces a per-day giving quota counted in the
 * giver's time zone, and reads, groups and bulk-deletes stored medal rows. giveMedal checks the
 * users, participation, license, achievement and remaining quota, then creates the row inside a
 * transaction, runs the achievement processors and queues a notification. The read methods join
 * medal rows to karma users by user key and turn each row into a Medal view, skipping medals whose
 * achievement is missing or disabled. Grouping by achievement and conversion to user achievements
 * are built on getUserMedals.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.Medal;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.forms.AchievementSettings;
import io.syratix.confluence.addons.awards.notifications.MedalNotification;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.UserAchievement;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.AchievementProcessorParameter;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;
import io.syratix.confluence.addons.awards.util.AwardsHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class MedalManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MedalManager.class);


    private final KarmaUserManager karmaUserManager;
    private final UserAwardsService userAwardsService;
    private final SyratixLicenseService licenseService;
    private final AchievementService achievementService;

    private final ActiveObjects activeObjects;
    private final AwardsApplicationManager awardsApplicationService;
    private final KarmaNotificationManager karmaNotificationManager;
    private final FormService formService;
    private final ProcessorRunner processorRunner;

    @Inject
    public MedalManager(KarmaUserManager karmaUserManager, final @ComponentImport ActiveObjects ao, AwardsApplicationManager awardsApplicationService, KarmaNotificationManager karmaNotificationManager, UserAwardsService userAwardsService, SyratixLicenseService licenseService, AchievementService achievementService, FormService formService, ProcessorRunner processorRunner) {
        this.userAwardsService = userAwardsService;
        this.licenseService = licenseService;
        this.achievementService = achievementService;
        this.karmaUserManager = karmaUserManager;
        this.activeObjects = ao;
        this.awardsApplicationService = awardsApplicationService;
        this.karmaNotificationManager = karmaNotificationManager;
        this.formService = formService;
        this.processorRunner = processorRunner;
    }

    /**
     * Returns true only when a medal row was saved; every failed check returns false without
     * writing. The checks run in this order: null users, self-award, receiver participation,
     * license, achievement lookup, remaining quota, then entity lookup.
     */
    public boolean giveMedal(String achievementUuid, KarmaUserProfile givingKarmaUser, KarmaUserProfile recievingKarmaUser, String medalcomment) {
        if(givingKarmaUser==null || recievingKarmaUser==null){
            LOGGER.error("Unable to award a medal because reciever or giver is not present");
            return false;
        }
        // Compares record IDs, so a user is refused a medal to themselves even through two
        // distinct profile objects.
        if(recievingKarmaUser.getKarmaUserDao().getID() == givingKarmaUser.getKarmaUserDao().getID()){
            return false;
        }
        if(!karmaUserManager.isKarmaParticipant(recievingKarmaUser)){
            return false;
        }
        if(!licenseService.isValid()) {
            return false;
        }

        Achievement achievement = achievementService.getAchievement(achievementUuid, false);
        if(achievement==null) {
            return false;
        }
        if (getRemainingMedals(givingKarmaUser) > 0) {
            return activeObjects.executeInTransaction(() -> {
                // Looks up the achievement entity by UUID again inside the transaction and uses
                // the first match. With no match, false is returned before any row is created.
                Query query = Query.select().where("UUID = ? ", achievement.getUuid());
                AchievementEntity[] achievementEntities = activeObjects.find(AchievementEntity.class, query);
                if (achievementEntities.length == 0) {
                    return false;
                }
                MedalDao medalDao = activeObjects.create(MedalDao.class);
                medalDao.setAwardTime(System.currentTimeMillis());
                medalDao.setDescription(medalcomment);
                medalDao.setGivingKarmaUser(givingKarmaUser.getKarmaUserDao());
                medalDao.setKarmaUser(recievingKarmaUser.getKarmaUserDao());
                medalDao.setAchievement(achievementEntities[0]);
                medalDao.save();
                // Processors run for the receiving profile after the save, with the giver's
                // username and the achievement name as parameters.
                processorRunner.run(new AchievementProcessorParameter(AwardsEvent.ACHIEVEMENT_ADDED, achievement, AwardsHelper.getUsername(userAwardsService.getUser(givingKarmaUser.getKarmaUserDao())), achievement.getName()), recievingKarmaUser);

                // The notification carries the receiver, the giver, the achievement name, its icon
                // URL and the medal comment.
                karmaNotificationManager.addAchievementNotification(
                        new MedalNotification(
                                userAwardsService.getUser(recievingKarmaUser.getKarmaUserDao()),
                                userAwardsService.getUser(givingKarmaUser.getKarmaUserDao()),
                                achievement.getName(),
                                achievement.getMetaData().getIconUrl(),
                                medalcomment));

                return true;
            });
        }
        return false;
    }

    /**
     * Falls back to the default quota constant when the settings form fails to load.
     */
    public Integer getNumberOfMedalsPerDay() {
        try {
            AchievementSettings achievementSettings = formService.getForm(AchievementSettings.class);
            return achievementSettings.getMedalQuotaPerDay();
        } catch (FormException e) {
            LOGGER.error("Exception while saving general configuration form", e);
            return AchievementSettings.DEFAULT_MEDAL_QUOTA_PER_DAY;
        }
    }


    /**
     * Returns the quota minus the medals the user has given since midnight today in their own time
     * zone. The result is negative when more medals than the quota were given that day.
     */
    @Transactional
    public int getRemainingMedals(KarmaUserProfile karmaUser) {
        List<Medal> userMedals = getMedalsGivenByUser(karmaUser);
        //determine the users time zone
        TimeZone wrappedTimeZone = awardsApplicationService.getUserTimeZone(userAwardsService.getUser(karmaUser.getKarmaUserDao()).getKey()).getWrappedTimeZone();

        // Truncates the current time to today's midnight in the user's time zone.
        Calendar calendar = Calendar.getInstance(wrappedTimeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date beginningOfCurrentDay = calendar.getTime();
        // Times are compared as yyMMddHHmm numbers, to the minute. Midnight formats as the day's
        // six digits followed by 0000, and a medal at 13:45 that day gives the same digits
        // followed by 1345, so it lies between today's and tomorrow's midnight.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyMMddHHmm");
        dateformat.setTimeZone(wrappedTimeZone);
        String formattedDate = dateformat.format(beginningOfCurrentDay);
        long beginningOfTheDay = Long.parseLong(formattedDate);
        // Calendar.add on DATE moves to the next calendar day, keeping the midnight fields even
        // across a daylight-saving change.
        calendar.add(Calendar.DATE, 1);

        Date beginningOfNextDay = calendar.getTime();
        long beginningOfTheNextDay = Long.parseLong(dateformat.format(beginningOfNextDay));

        int currentDayMedalCount = 0;
        Calendar medalEntryCalendar = Calendar.getInstance(wrappedTimeZone);
        // Checks every medal the user ever gave; the backward order does not change the count.
        for (int i = userMedals.size() - 1; i >= 0; i--) {
            medalEntryCalendar.setTimeInMillis(userMedals.get(i).getCreationDate().getTime());
            long medalCreationStamp = Long.parseLong(dateformat.format(medalEntryCalendar.getTime()));
            // A medal of the first minute after this midnight counts; one of the next midnight's
            // minute does not.
            if (medalCreationStamp >= beginningOfTheDay && medalCreationStamp < beginningOfTheNextDay) {
                currentDayMedalCount++;
            }
        }
        return getNumberOfMedalsPerDay() - currentDayMedalCount;
    }

    /**
     * Joins on the giver's ID and filters by the giver's user key. Medals with a disabled or
     * missing achievement are dropped by convertDaoToViewObject, so they do not count toward the
     * quota.
     */
    public List<Medal> getMedalsGivenByUser(KarmaUserProfile karmaUser) {
        List<Medal> medals = new ArrayList<>();
        Query query = Query.select().from(MedalDao.class).join(KarmaUser.class, "GIVING_KARMA_USER_ID=KU.ID").alias(MedalDao.class, "ME").alias(KarmaUser.class, "KU").where("USER_KEY = ?", karmaUser.getUserKey());
        MedalDao[] daos = activeObjects.find(MedalDao.class, query);
        for (MedalDao dao : daos){
            Medal medal = convertDaoToViewObject(dao);
            if(medal!=null) {
                medals.add(medal);
            }
        }
        return medals;
    }


    /**
     * Returns raw rows, newest first, paged by offset and limit. The time filter applies only when
     * both bounds are given and includes both ends; otherwise the where clause is null.
     */
    public MedalDao[] getMedals(int offset, int limit, Long millisStart, Long millisEnd){
        List<Object> parameters = new ArrayList<>();
        String clause = "";
        if(millisStart != null && millisEnd != null){
            clause += "AWARD_TIME BETWEEN ? ";
            parameters.add(millisStart);
            clause += " AND ? ";
            parameters.add(millisEnd);
        }
        return activeObjects.find(MedalDao.class,  Query.select().where(clause.isEmpty() ? null : clause, parameters.toArray()).order("AWARD_TIME DESC").limit(limit).offset(offset));
    }

    /**
     * Returns null when the achievement converts to null or is disabled. Giver and receiver are
     * set only when present and convertible to a profile.
     */
    private Medal convertDaoToViewObject(MedalDao dao) {
        Medal medal = null;
        Achievement achievement = AchievementService.convert(dao.getAchievement());
        if (achievement!=null && achievement.isEnabled()) {
            medal = new Medal();
            medal.setAchievement(achievement);
            medal.setCreationDate(new Date(dao.getAwardTime()));
            medal.setDescription(dao.getDescription());
            if(dao.getGivingKarmaUser()!=null) {
                KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(dao.getGivingKarmaUser());
                if(karmaUserProfile!=null) {
                    medal.setGiver(karmaUserProfile);
                }
            }
            if(dao.getKarmaUser()!=null) {
                KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(dao.getKarmaUser());
                if(karmaUserProfile!=null) {
                    medal.setUser(karmaUserProfile);
                }
            }
        }
        return medal;
    }

    /**
     * A limit of 0 means no limit, as getUserMedals(int, ...) applies a limit only when it is
     * positive.
     */
    @Transactional
    public List<Medal> getUserMedals(KarmaUserProfile... karmaUsers){
       return getUserMedals(0, karmaUsers);
    }

    @Transactional
    public List<Medal> getUserMedals(int limit, KarmaUserProfile... karmaUsers){
        List<Medal> medals = new ArrayList<Medal>();
        // Unlike getMedalsGivenByUser, this joins on the receiving user.
        Query query = Query.select().from(MedalDao.class).join(KarmaUser.class, "KARMA_USER_ID=KU.ID").alias(MedalDao.class, "ME").alias(KarmaUser.class, "KU");
        String userKeys[] = new String[0];
        if(karmaUsers!=null) {
            for (KarmaUserProfile karmaUser : karmaUsers) {
                if (karmaUser != null) {
                    // Null profiles are skipped. If none remain, no key filter is added and medals
                    // of all users are returned.
                    userKeys = (String[]) ArrayUtils.add(userKeys, karmaUser.getUserKey());
                }
            }
        }

        if(userKeys.length>0) {
            // one placeholder per user key
            query = query.where("USER_KEY IN(" + String.join(",", Collections.nCopies(userKeys.length, "?")) + ")", (Object[]) userKeys);
        }

        if(limit>0){
            query = query.limit(limit);
        }
        query = query.order("AWARD_TIME DESC");
        MedalDao[] daos = activeObjects.find(MedalDao.class, query);
        for (MedalDao dao : daos){
            Medal medal = convertDaoToViewObject(dao);
            if(medal!=null) {
                medals.add(medal);
            }
        }
        return medals;
    }

    /**
     * Parses both dates as yyyy-MM-dd in the JVM default time zone. A ParseException leaves the
     * method before anything is deleted.
     */
    public void deleteMedalEntries(String startDate, String endDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date start = sdf.parse(startDate);
        long millisStart = start.getTime();

        Date end = sdf.parse(endDate);
        // Adds one day (86,400,000 ms) so the whole end date is covered. With the same start and
        // end day, the range runs from that midnight through the next, both bounds included.
        long millisEnd = end.getTime() + (1000 * 60 * 60 * 24);

        activeObjects.executeInTransaction(() -> {
           // One statement for the whole range, however many medals it holds
           activeObjects.deleteWithSQL(MedalDao.class, "AWARD_TIME BETWEEN ? AND ?", millisStart, millisEnd);
           return null;
        });
    }


    /**
     * The TreeMap orders groups by achievement UUID, and each list keeps the newest-first order
     * from getUserMedals.
     */
    public Map<String, List<Medal>> getGroupedUserMedals(KarmaUserProfile... karmaUser){
        Map<String, List<Medal>> resultMap = new TreeMap<>();
        List<Medal> medals = getUserMedals(karmaUser);
        for(Medal medal : medals){
            if (medal.getAchievement().isEnabled()) {
                List<Medal> currentMedallist = resultMap.computeIfAbsent(medal.getAchievement().getUuid(), k -> new ArrayList<>());
                currentMedallist.add(medal);
            }
        }
        return resultMap;
    }

    /**
     * Yields one UserAchievement per achievement, with its medal count and the fixed value 100.0.
     * Three medals of one achievement give a count of 3.
     */
    public List<UserAchievement> convertMedalsToUserAchievements(KarmaUserProfile... karmaUser) {
        Map<String, List<Medal>> medals = getGroupedUserMedals(karmaUser);
        List<UserAchievement> userAchievements = new ArrayList<>();
        medals.forEach((key, value) -> {
            int counter = value.size();
            // Each list holds at least one medal, because a list is only created when a medal is
            // added to it.
            Medal firstMedal = value.get(0);
            Achievement achievement = firstMedal.getAchievement();
            UserAchievement userAchievement = new UserAchievement(achievement, counter, 100.0d);
            userAchievements.add(userAchievement);
        });
        return userAchievements;
    }
}
