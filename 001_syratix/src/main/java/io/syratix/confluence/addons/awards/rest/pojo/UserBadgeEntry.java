/*
 * Carries one achievement with its progress for a user, serialized through fields by JAXB. It is
 * filled from a stored BadgeEntry by converting its achievement with AchievementService.
 */
package io.syratix.confluence.addons.awards.rest.pojo;

import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.services.AchievementService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserBadgeEntry {
    private Achievement achievement;
    private double progressPercentage;

    /**
     * JAXB needs a no-argument constructor to create instances when reading.
     */
    public UserBadgeEntry() {
    }

    /**
     * badgeEntry must not be null; the achievement is converted while the percentage is copied as
     * is.
     */
    public UserBadgeEntry(BadgeEntry badgeEntry) {
        achievement = AchievementService.convert(badgeEntry.getAchievement());
        this.progressPercentage = badgeEntry.getProgressPercentage();

    }

    public Achievement getAchievement() {
        return achievement;
    }

    public double getProgressPercentage() {
        return progressPercentage;
    }
}
