/*
 * Active Objects row in KarmaUser that identifies a user by user key and holds the active and
 * participant flags read by KarmaUserProfile. The OneToMany getters return the karma, badge and
 * history rows that reference this user. Username and total karma are marked deprecated.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("KarmaUser")
public interface KarmaUser extends Entity {

    @Deprecated
    void setUsername(String username);

    @Deprecated
    String getUsername();

    @Deprecated
    void setTotalKarma(int totalKarma);

    @Deprecated
    int getTotalKarma();

    @OneToMany
    KarmaEntry[] getKarmaEntry();

    @OneToMany
    BadgeEntry[] getBadgeEntry();

    @OneToMany
    KarmaHistoryEntry[] getKarmaHistoryEntry();

    public String getUserKey();

    public void setUserKey(final String userKey);

    public boolean getActive();

    public void setActive(final boolean active);

    public boolean getParticipant();

    public void setParticipant(final boolean participant);

}
