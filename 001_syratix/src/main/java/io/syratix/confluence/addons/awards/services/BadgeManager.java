/*
 * Tracks users' progress toward achievements in badge entries and turns that progress into awards.
 * awardBadge checks the license, the inputs and the user's participation. Then, in one
 * transaction, it loads the enabled achievement, finds or creates the matching badge entry and
 * advances it by one step. On reaching 100 percent it stamps the award time and queues a
 * notification. The other public methods read entries back for a user or a paged time window,
 * delete entries awarded in a date range, and map a user's entries to REST objects.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.notifications.AchievementNotification;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.UserAchievement;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class BadgeManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BadgeManager.class);
	
	private final UserAwardsService userAwardsService;
    private final SyratixLicenseService licenseService;
    private final ActiveObjects activeObjects;
    private final KarmaUserManager karmaUserManager;
    private final KarmaNotificationManager karmaNotificationManager;
    
    @Inject
    public BadgeManager(@ComponentImport ActiveObjects activeObjects, KarmaUserManager karmaUserManager, KarmaNotificationManager karmaNotificationManager,
                        final UserAwardsService userAwardsService, final SyratixLicenseService syratixLicenseService) {
        this.userAwardsService              = userAwardsService;
        this.licenseService                 = syratixLicenseService;
        this.activeObjects                  = activeObjects;
        this.karmaUserManager               = karmaUserManager;
        this.karmaNotificationManager = karmaNotificationManager;
    }
    
    /**
     * Awards badge to the specified recipient
     *
     * @param  karmaUserProfile KarmaUser that the award should get assigned to
     * @param  achievement      The achievement the user should get
     *
     * @return Whether awarding the achievement was successful.
     */
    public boolean awardBadge(KarmaUserProfile karmaUserProfile, Achievement achievement, ProcessorParameter processorParameter) {
        // Returns true only when this call completes the badge; a step that leaves progress below
        // 100 still saves the entry but returns false. These first checks run before any
        // transaction opens, so an invalid license or null input touches nothing.
        if (!this.licenseService.isValid()) {
            LOGGER.warn("License is invalid.");
            return false;
        }
    	if(achievement==null){
    		LOGGER.warn("Achievement is not available");
    		return false;
    	}
        if(karmaUserProfile == null){
            LOGGER.warn("Unable to award achievement uuid "+achievement.getUuid()+" because of null user");
            return false;
        }
        
        return activeObjects.executeInTransaction(() -> {
        	
        	if(!karmaUserManager.isKarmaParticipant(karmaUserProfile)){
                LOGGER.warn("User is no awards participant.");
                return false;
            }
            
            // Only the first matching achievement row is used; with none, false is returned before
            // any entry is created.
            Query query = Query.select().where("UUID = ? ", achievement.getUuid());
            AchievementEntity[] achievementEntities =  activeObjects.find(AchievementEntity.class, query);
            
            if(achievementEntities.length == 0) {
                LOGGER.warn("Achievement was not found");
                return false;
            }
            
            if(!achievementEntities[0].isEnabled()) {
            	LOGGER.debug("Achievement is not active");
                return false;
            }

            // For a unique achievement the lookup ignores the user, so one entry is shared per
            // achievement, and an entry held by another user is assigned to this user below.
            BadgeEntry badgeEntry = getBadgeEntry(karmaUserProfile,achievementEntities[0], achievement.getMetaData().isUnique());
            
            // Repeating a unique award for its current holder is refused before progress is
            // recomputed, so no second notification is sent.
            if(achievement.getMetaData().isUnique() && badgeEntry.getKarmaUser() != null && badgeEntry.getKarmaUser().getID() == karmaUserProfile.getKarmaUserDao().getID()){
                LOGGER.debug("Achievement is already assigned to the user.");
                return false;
            }
            
            badgeEntry.setKarmaUser(karmaUserProfile.getKarmaUserDao());
            double progressPercentage = badgeEntry.getProgressPercentage();
            // Without a configured step count the achievement counts as a single step and
            // completes at once.
            int maximalSteps=achievement.getMetaData().getSteps() != null ? achievement.getMetaData().getSteps() : 1;

            // The stored percentage is mapped back to a completed step count plus the step about
            // to be taken. With 4 steps at 50 percent, lastStep is round(4 × 0.5) = 2 and
            // currentStep is 3, which is below 4, so progress rises by 25 to 75; on the next call
            // currentStep reaches 4 and progress is set to 100.
            long lastStep=Math.round(maximalSteps*(progressPercentage/100));
            int currentStep=Math.toIntExact(lastStep)+1;
            if(achievement.getMetaData().getSteps() == null || maximalSteps <=1 || currentStep >= maximalSteps) {
                progressPercentage = 100;
            } else {
                progressPercentage += (100d/maximalSteps);
            }
            
            // Only an entry already at 100 can compare equal here, since the other branch always
            // adds a positive amount, so a completed entry is not awarded again.
            if(badgeEntry.getProgressPercentage() == progressPercentage) {
                LOGGER.debug("Progress to award achievement has not changed.");
                return false;
            }
            
            boolean awarded = false;
            // The award time is stored in epoch milliseconds, which getBadges and
            // deleteBadgeEntries filter and sort on.
            if(progressPercentage >= 100d) {
            	badgeEntry.setProgressPercentage(100d);
                badgeEntry.setAwardTime(System.currentTimeMillis());

                // The notification is queued only on completion, never for partial progress.
                this.karmaNotificationManager.addAchievementNotification(
                        new AchievementNotification(userAwardsService.getUser(karmaUserProfile.getKarmaUserDao()),
                                achievement.getName(),
                                achievement.getMetaData().getIconUrl(),
                                achievement.getDescription()));

                awarded = true;
            } else {
            	badgeEntry.setProgressPercentage(progressPercentage);
            }
            
            badgeEntry.save();
            return awarded;
        });
    }
    
    /**
     * Returns the first stored entry for the achievement, limited to this user unless the
     * achievement is unique, or else creates one linked only to the achievement; the caller sets
     * the user and saves it.
     */
    private BadgeEntry getBadgeEntry(KarmaUserProfile karmaUserProfile, AchievementEntity achievementEntity, boolean isUnique) {
          BadgeEntry[] badgesFromDB = getUserBadgeEntries(isUnique?null:karmaUserProfile, achievementEntity);
		  
		  if(badgesFromDB.length > 0) {
		      return badgesFromDB[0];
		  }
		  
		  BadgeEntry badgeEntry = activeObjects.create(BadgeEntry.class);
		  badgeEntry.setAchievement(achievementEntity);
		
		  return badgeEntry;
    }
    
    /**
     * A null profile drops the user condition and matches the achievement's entries across all
     * users; otherwise the join limits matches to the given user's row id.
     */
    private BadgeEntry[] getUserBadgeEntries(KarmaUserProfile karmaUser, AchievementEntity achievementEntity) {
        Query query = Query.select().
        		from(BadgeEntry.class).
                alias(BadgeEntry.class,"BE");
        if(karmaUser != null) {
            query=query.join(KarmaUser.class, "KARMA_USER_ID=KU.ID")
                       .alias(KarmaUser.class,"KU")
                       .where("BE.KARMA_USER_ID = ? AND BE.ACHIEVEMENT_ID = ?", karmaUser.getKarmaUserDao().getID(),achievementEntity.getID());
        }
        else {
            query=query.where("BE.ACHIEVEMENT_ID = ?", achievementEntity.getID());
        }
        
        return activeObjects.find(BadgeEntry.class, query);
    }
    
    /**
     * Matches by user key through the join rather than by row id and returns every entry of that
     * user, completed or partial.
     */
    public BadgeEntry[] getUserBadges(KarmaUserProfile user) {
        Query query = Query.select()
                            .from(BadgeEntry.class)
                            .join(KarmaUser.class, "KARMA_USER_ID=KU.ID")
                            .alias(BadgeEntry.class,"BE")
                            .alias(KarmaUser.class,"KU")
                            .where("USER_KEY = ?", user.getUserKey());

        return activeObjects.find(BadgeEntry.class, query);
    }

    /**
     * The time filter applies only when both bounds are given. Otherwise no where clause is set
     * and all entries are paged, newest award first.
     */
    public BadgeEntry[] getBadges(int offset, int limit, Long millisStart, Long millisEnd) {
        List<Object> parameters = new ArrayList<>();
        String clause = "";
        if(millisStart != null && millisEnd != null) {
            clause = clause + "AWARD_TIME BETWEEN ? ";
            parameters.add(millisStart);
            clause = clause + " AND ? ";
            parameters.add(millisEnd);
        }
        return activeObjects.find(BadgeEntry.class,Query.select()
                .where(clause.isEmpty() ? null : clause, parameters.toArray())
                .order("AWARD_TIME DESC").limit(limit).offset(offset));
    }

    /**
     * Both dates are parsed as yyyy-MM-dd to the start of that day in the default time zone;
     * adding 86,400,000 ms to the end puts the whole end day inside the range. A malformed date
     * throws ParseException before anything is deleted.
     */
    public void deleteBadgeEntries(String startDate, String endDate) throws ParseException {
      //convert the user input to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date start = sdf.parse(startDate);
        long millisStart = start.getTime();
        Date end = sdf.parse(endDate);
        long millisEnd = end.getTime() + (1000*60*60*24);

        activeObjects.executeInTransaction(() -> {
            // One statement for the whole range, however many entries it holds
            activeObjects.deleteWithSQL(BadgeEntry.class, "AWARD_TIME BETWEEN ? AND ?", millisStart, millisEnd);
            return null;
        });
    }

    /**
     * Each entry becomes one UserAchievement carrying the converted achievement and its stored
     * progress, so partial progress is listed alongside completed badges.
     */
    public List<UserAchievement> convertBadgeEntriesToUserAchievements(KarmaUserProfile user){
        BadgeEntry[] entries = getUserBadges(user);
        List<UserAchievement> userAchievements = new ArrayList<>();

        for (BadgeEntry entry : Arrays.stream(entries).collect(Collectors.toList())) {
            // create achievement
            Achievement achievement = AchievementService.convert(entry.getAchievement());
            double percentage = entry.getProgressPercentage();

            // create user achievement
            UserAchievement userAchievement = new UserAchievement(achievement, 1, percentage);
            userAchievements.add(userAchievement);
        }

        return userAchievements;
    }
}
