/*
 * Active Objects row holding one unbounded metadata string, linked to a KarmaEntry through
 * setKarmaEntry.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("KarmaEntryMetadata")
@Implementation(KarmaEntryImpl.class)
public interface KarmaEntryMetadata extends Entity {

    @StringLength(-1)
    void setMetadata(String metadata);

    String getMetadata();

    void setKarmaEntry(KarmaEntry karmaEntry);

}
