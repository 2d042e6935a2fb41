/*
 * Carries a user's total points with their unit, username, full name and badge entries, serialized
 * through fields by JAXB. Nothing is computed; values come only from the constructor.
 */
package io.syratix.confluence.addons.awards.rest.pojo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserEntry {
    private int totalPoints;
    private String unit;
    private String username;
    private String fullName;
    private List<UserBadgeEntry> badges;

    /**
     * Used by JAXB, which needs a no-argument constructor; all fields stay at their defaults.
     */
    public UserEntry() {
    }

    public UserEntry(int totalPoints, String unit, String username, String fullName, List<UserBadgeEntry> badges) {
        this.totalPoints = totalPoints;
        this.unit = unit;

        this.username = username;
        this.fullName = fullName;
        // The caller's list reference is stored, and getBadges returns that same list, so changes
        // to it show through.
        this.badges = badges;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUnit() {
        return unit;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public List<UserBadgeEntry> getBadges() {
        return badges;
    }


}
