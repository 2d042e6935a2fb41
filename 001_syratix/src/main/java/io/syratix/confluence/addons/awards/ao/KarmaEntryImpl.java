/*
 * Adds custom behaviour to a KarmaEntry and receives the entity it serves at construction.
 * getKarmaEntryMetadata selects KarmaEntryMetadata rows whose KARMA_ENTRY_ID equals this entry's
 * ID, lowest ID first. On a SQLException it logs the message and returns an empty array instead of
 * throwing.
 */
package io.syratix.confluence.addons.awards.ao;

import java.sql.SQLException;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KarmaEntryImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(KarmaEntryImpl.class);
    private final KarmaEntry karmaEntry;

    public KarmaEntryImpl(KarmaEntry karmaEntry) {
        this.karmaEntry = karmaEntry;
    }

    public KarmaEntryMetadata[] getKarmaEntryMetadata() {
        try {
            Query query = Query.select()
                    .from(KarmaEntryMetadata.class)
                    .where("KARMA_ENTRY_ID = ? ", karmaEntry.getID())
                    .order("ID ASC");
            return karmaEntry.getEntityManager().find(KarmaEntryMetadata.class, query);
        } catch (SQLException e) {
            LOGGER.error("Unable to get KarmaEntryMetadata because of:" + e.getMessage());
            return new KarmaEntryMetadata[0];
        }
    }
}
