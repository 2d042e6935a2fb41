/*
 * Mutable holder for a medal given to a user, with the achievement, creation date, receiving
 * profile, giving profile and description. It has no constructor arguments and no checks, so every
 * field is null until its setter runs. The getters return the stored objects directly, including
 * the Date, without copying them.
 */
package io.syratix.confluence.addons.awards;

import io.syratix.confluence.addons.awards.rest.pojo.Achievement;

import java.util.Date;

public class Medal {

    private Achievement achievement;
    private Date creationDate;
    private KarmaUserProfile user;
    private KarmaUserProfile giver;
    private String description;

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public KarmaUserProfile getUser() {
        return user;
    }

    public void setUser(final KarmaUserProfile karmaUserProfile) {
        this.user = karmaUserProfile;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public KarmaUserProfile getGiver() {
        return giver;
    }

    public void setGiver(final KarmaUserProfile karmaUserProfile) {
        this.giver = karmaUserProfile;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public void setAchievement(final Achievement achievement) {
        this.achievement = achievement;
    }
}
