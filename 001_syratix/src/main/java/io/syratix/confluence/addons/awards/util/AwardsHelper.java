/*
 * Lookup helpers that pick a badge entry or a medal description out of a collection by identifier,
 * plus a display-name helper for a user. Both lookups scan linearly and return the first match, or
 * null when nothing matches.
 */
package io.syratix.confluence.addons.awards.util;

import com.atlassian.user.User;

import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.events.MedalDescription;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwardsHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsHelper.class);

    /**
     * Entries without an achievement are skipped; a null array or no match gives null.
     */
    public BadgeEntry getBatchEntryByKey(BadgeEntry[] entries, String uuid) {
        if (entries != null) {
            for (BadgeEntry badgeEntry : entries) {
                if (badgeEntry.getAchievement() != null && badgeEntry.getAchievement().getUuid().equals(uuid)) {
                    return badgeEntry;
                }
            }
        }
        return null;
    }

    /**
     * The list must not be null; matching uses exact key equality.
     */
    public MedalDescription getMedalDescriptionByKey(List<MedalDescription> medalDescriptions, String key) {
        for (MedalDescription medalDescription : medalDescriptions) {
            if (medalDescription.getKey().equals(key)) {
                return medalDescription;
            }
        }
        return null;
    }

    public static String getUsername(User user) {
        // Prefers the full name and falls back to the login name when the full name is null.
        return user.getFullName() != null ? user.getFullName() : user.getName();
    }
}
