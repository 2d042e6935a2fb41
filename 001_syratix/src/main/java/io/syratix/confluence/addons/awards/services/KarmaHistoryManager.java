/*
 * Keeps a history of each user's overall karma score as timestamped rows and reads it back.
 * storeKarmaToHistory writes a row for each given user only when the overall score differs from
 * that user's newest stored row, so unchanged scores add nothing; loadKarmaHistoryForUser returns
 * a user's rows newest first.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.confluence.addons.awards.KarmaScore;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.ao.KarmaHistoryEntry;
import io.syratix.confluence.addons.awards.ao.KarmaUser;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@SuppressWarnings("JavaDoc")
@Named
public class KarmaHistoryManager {

    private final ActiveObjects ao;
    private final KarmaScoreManager karmaScoreManager;
    private final KarmaUserManager karmaUserManager;

    @Inject
    public KarmaHistoryManager(@ComponentImport ActiveObjects ao, KarmaScoreManager karmaScoreManager, KarmaUserManager karmaUserManager) {
        this.ao = ao;
        this.karmaScoreManager = karmaScoreManager;
        this.karmaUserManager = karmaUserManager;
    }

    @SuppressWarnings("Duplicates")
    public void storeKarmaToHistory(String... userKeys) {
        ao.executeInTransaction(() -> {
            for (KarmaUserProfile karmaUser : karmaUserManager.getKarmaUsers(userKeys)) {
                Query query = Query.select()
                        .from(KarmaHistoryEntry.class)
                        .where("KARMA_USER_ID = ?", karmaUser.getKarmaUserDao().getID())
                        .order("HISTORY_TIME DESC").limit(1);
                KarmaScore totalUserScore = karmaScoreManager.getScore(karmaUser, TimeFrame.OVERALL);

                KarmaHistoryEntry[] karmaHistoryEntries = ao.find(KarmaHistoryEntry.class, query);
                // A user without history always gets a first row; otherwise a row is written only
                // on change. If the newest row holds 120 and the score is 120, nothing is written;
                // a score of 125 adds a row stamped with the current time.
                if (karmaHistoryEntries.length == 0 || karmaHistoryEntries[0].getKarma() != totalUserScore.getScore()) {
                    KarmaHistoryEntry historyEntry = ao.create(KarmaHistoryEntry.class);
                    historyEntry.setKarmaUser(karmaUser.getKarmaUserDao());
                    historyEntry.setKarma(totalUserScore.getScore());
                    historyEntry.setHistoryTime(System.currentTimeMillis());
                    historyEntry.save();
                }
            }
            return null;
        });
    }

    @Transactional
    public KarmaHistoryEntry[] loadKarmaHistoryForUser(final KarmaUserProfile karmaUserProfile) {
        Query query = Query.
                select()
                .from(KarmaHistoryEntry.class)
                .join(KarmaUser.class, "KARMA_USER_ID=KU.ID")
                .alias(KarmaHistoryEntry.class, "KHE")
                .alias(KarmaUser.class, "KU")
                .where("USER_KEY = ?", karmaUserProfile.getUserKey())
                .order("HISTORY_TIME DESC");
        return ao.find(KarmaHistoryEntry.class, query);
    }
}
