/*
 * Active Objects row in KarmaEntry recording one karma change for a KarmaUser: event key, creation
 * time, karma amount, description, event hash and context id. The implementation class
 * KarmaEntryImpl supplies getKarmaEntryMetadata, which loads the metadata rows pointing back at
 * this entry.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("KarmaEntry")
@Implementation(KarmaEntryImpl.class)
public interface KarmaEntry extends Entity {
    String getEventKey();

    void setEventKey(String eventKey);

    long getCreationTime();

    void setCreationTime(long creationTime);

    void setKarmaUser(KarmaUser karmaUser);

    KarmaUser getKarmaUser();

    int getKarma();

    void setKarma(int karma);

    String getDescription();

    void setDescription(String description);

    int getEventhash();

    void setEventhash(int eventhash);

    String getContextId();

    void setContextId(String contextId);

    @OneToMany
    KarmaEntryMetadata[] getKarmaEntryMetadata();

}
