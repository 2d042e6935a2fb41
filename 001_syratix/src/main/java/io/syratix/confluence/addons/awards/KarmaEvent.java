package io.syratix.confluence.addons.awards;

import java.util.Date;

/**
 * View object of one karma entry of a user. Every field stays null or 0 until its setter is called.
 */
public class KarmaEvent {

    private String key;
    private Date creationDate;
    private int karma;
    private String description;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    public int getKarma() {
        return karma;
    }

    public void setKarma(final int karma) {
        this.karma = karma;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
