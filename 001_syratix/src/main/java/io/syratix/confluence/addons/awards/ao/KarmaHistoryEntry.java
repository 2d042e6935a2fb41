/*
 * Active Objects row in KarmaHistoryEntry holding a karma value for a KarmaUser at a history time
 * stored as a long.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("KarmaHistoryEntry")
public interface KarmaHistoryEntry extends Entity {

    long getHistoryTime();

    void setHistoryTime(long historyTime);

    void setKarmaUser(KarmaUser karmaUser);

    KarmaUser getKarmaUser();

    int getKarma();

    void setKarma(int karma);

}
