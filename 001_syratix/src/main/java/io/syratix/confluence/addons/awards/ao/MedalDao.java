/*
 * Active Objects row in MedalDao recording a medal: key, achievement, award time as a long,
 * description, and two separate KarmaUser links, one for the receiver and one for the giver.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("MedalDao")
public interface MedalDao extends Entity {
    public String getKey();
    public void setKey(final String key);
    public AchievementEntity getAchievement();
    public void setAchievement(final AchievementEntity achievementEntity);
    public long getAwardTime();
    public void setAwardTime(final long awardTime);
    public void setKarmaUser(KarmaUser karmaUser);
    public KarmaUser getKarmaUser();
    public void setGivingKarmaUser(KarmaUser karmaUser);
    public KarmaUser getGivingKarmaUser();
    public String getDescription();
    public void setDescription(final String description);
}
