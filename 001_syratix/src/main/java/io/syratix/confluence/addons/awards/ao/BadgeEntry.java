/*
 * Active Objects row in BadgeEntry that links a KarmaUser to an AchievementEntity, with a badge
 * key, an award time as a long and a progress percentage as a double.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("BadgeEntry")
public interface BadgeEntry extends Entity {

    AchievementEntity getAchievement();

    void setAchievement(AchievementEntity achievementEntity);

    String getBadgekey();

    void setBadgekey(final String badgekey);

    long getAwardTime();

    void setAwardTime(long awardTime);

    void setKarmaUser(KarmaUser karmaUser);

    KarmaUser getKarmaUser();

    double getProgressPercentage();

    void setProgressPercentage(final double progressPercentage);

}
