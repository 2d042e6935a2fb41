/*
 * Looks up, creates, deletes and updates karma user records stored through ActiveObjects, keyed by
 * the Confluence user key string. getKarmaUser runs in a transaction: it returns the record with
 * the lowest ID for a key, deletes any later duplicates, and creates a participating, active
 * record when none exists. deleteUser removes the rows that reference a user (badges, karma
 * entries with their metadata, history, medals and scores) before the user row itself. The mail
 * preference is not kept on the entity but in a property whose name is a prefix plus the record
 * ID, and participation depends on the general configuration form.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntryMetadata;
import io.syratix.confluence.addons.awards.ao.KarmaHistoryEntry;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class KarmaUserManager {

    /**
     * Prefix of the mail property name; the karma user record ID is appended, so record ID 42
     * gives "karma.mails.42".
     */
    private static final String KARMAPROPERTY_KARMA_MAILS = "karma.mails.";
    private final ActiveObjects activeObjects;
    private final KarmaPropertyManager karmaPropertyManager;
    private final UserAccessor userAccessor;
    private final UserAwardsService userAwardsService;
    private final FormService formService;
    private final TransactionTemplate transactionTemplate;
    private static final Logger LOGGER = LoggerFactory
            .getLogger(KarmaUserManager.class);

    @Inject
    public KarmaUserManager(final @ComponentImport ActiveObjects ao, KarmaPropertyManager kpm, final @ComponentImport UserAccessor ua, UserAwardsService userAwardsService, FormService formService, final @ComponentImport TransactionTemplate transactionTemplate) {
        this.activeObjects = ao;
        this.karmaPropertyManager = kpm;
        this.userAccessor = ua;
        this.userAwardsService = userAwardsService;
        this.formService = formService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Logs the failure and returns null when the form cannot be loaded, so callers must handle
     * null, as isKarmaParticipant does.
     */
    protected GeneralConfiguration getGeneralConfiguration() {
        try {
            return formService.getForm(GeneralConfiguration.class);
        } catch (FormException e) {
            LOGGER.error("Error while retrieving general configuration form", e);
            return null;
        }
    }


    /**
     * Inserts a row with USER_KEY set at creation, marks it participant and active, and saves it.
     * It returns null only for a null user and does not look for an existing row first;
     * getKarmaUser does that lookup before calling it.
     */
    private KarmaUserProfile createKarmaUser(ConfluenceUser confluenceUser){
        if(confluenceUser==null) {
            return null;
        }
        UserKey keyForUsername = confluenceUser.getKey();
        String userKeyString = keyForUsername.getStringValue();
        KarmaUser karmaUser = activeObjects.create(KarmaUser.class, new DBParam("USER_KEY", userKeyString));
        karmaUser.setParticipant(true);
        karmaUser.setActive(true);
        karmaUser.save();
        return KarmaUserProfile.createKarmaUserProfile(karmaUser);
    }

    public KarmaUserProfile getKarmaUser(ConfluenceUser confluenceUser) {
        if(confluenceUser==null){
            return null;
        }
        UserKey keyForUsername = confluenceUser.getKey();
        if (keyForUsername != null) {
             // The lookup, the duplicate cleanup and the possible creation all run in one
             // transaction.
             return this.transactionTemplate.execute(() -> {
                 // Ascending ID order makes the oldest row the one kept; rows with IDs 5, 9 and 12
                 // keep 5 and delete 9 and 12.
                 KarmaUser karmaUsersFromDB[] = activeObjects.find(KarmaUser.class, Query.select().where("USER_KEY = ?", keyForUsername.getStringValue()).order("ID ASC"));
                 if (karmaUsersFromDB.length > 0) {
                     KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(karmaUsersFromDB[0]);
                     if (karmaUsersFromDB.length > 1) {
                         LOGGER.debug("Duplicate user found... cleaning up.");
                         for (int i = 1; i < karmaUsersFromDB.length; i++) {
                             deleteUser(karmaUsersFromDB[i]);
                         }
                     }


                     return karmaUserProfile;
                 } else {
                     return createKarmaUser(confluenceUser);
                 }

             });
        }
        // Also reached when the user has no key, so a user without a key never gets a record.
        return null;
    }

    public void deleteUser(KarmaUserProfile karmaUserProfile){
        deleteUser(karmaUserProfile.getKarmaUserDao());
    }

    /**
     * Rows that reference KARMA_USER_ID are removed before the user row they point to, and each
     * entry's metadata goes before the entry itself.
     */
    public void deleteUser(KarmaUser karmaUser) {
        LOGGER.debug("Deleting user: " + karmaUser.getUserKey());

        activeObjects.deleteWithSQL(BadgeEntry.class, "KARMA_USER_ID = ?", karmaUser.getID());
        KarmaEntry[] karmaEntries = activeObjects.find(KarmaEntry.class, Query.select().where("KARMA_USER_ID = ?", karmaUser.getID()));
        for (KarmaEntry karmaEntry : karmaEntries) {
            for (KarmaEntryMetadata karmaEntryMetadata : karmaEntry.getKarmaEntryMetadata()) {
                activeObjects.delete(karmaEntryMetadata);
            }
            activeObjects.delete(karmaEntry);
        }
        activeObjects.deleteWithSQL(KarmaHistoryEntry.class, "KARMA_USER_ID = ?", karmaUser.getID());
        // Both roles are cleared, so no medal that the user received or gave is left referring to
        // the deleted ID.
        activeObjects.deleteWithSQL(MedalDao.class, "KARMA_USER_ID = ? OR GIVING_KARMA_USER_ID = ?", karmaUser.getID(), karmaUser.getID());
        activeObjects.deleteWithSQL(KarmaScoreDao.class, "KARMA_USER_ID = ?", karmaUser.getID());
        activeObjects.delete(karmaUser);
    }


    /**
     * Stores the flag as the string "true" or "false". A profile without a backing record gets a
     * new record first, so that the property can be named by its ID.
     */
    public void setRecieveMails(KarmaUserProfile karmaUser, boolean recieveMails){
        if(karmaUser!=null) {
            if (karmaUser.getKarmaUserDao() == null) {
                karmaUser = createKarmaUser(userAwardsService.getUser(karmaUser.getKarmaUserDao()));
            }
            karmaPropertyManager.setKarmaProperty(KARMAPROPERTY_KARMA_MAILS + karmaUser.getKarmaUserDao().getID(), recieveMails + "");
        }
    }

    /**
     * Defaults to receiving mail: a missing record or an unset property both give true. Only a
     * null profile, or a stored value other than "true", gives false.
     */
    public boolean isKarmaMailReciever(KarmaUserProfile karmaUser){
        if(karmaUser!=null) {
            if (karmaUser.getKarmaUserDao() != null) {
                String karmaProperty = karmaPropertyManager.getKarmaProperty(KARMAPROPERTY_KARMA_MAILS + karmaUser.getKarmaUserDao().getID());
                return karmaProperty == null || "true".equals(karmaProperty);
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Uses property of karma user if the general configuration is set to CUSTOM
     * @param karmaUser the user to check
     * @return whether the user takes part in karma
     */
    public boolean isKarmaParticipant(KarmaUserProfile karmaUser) {
       GeneralConfiguration generalConfiguration = getGeneralConfiguration();
       // Only CUSTOM participation reads the per-user flag. Any other setting, or a form that
       // fails to load, counts everyone as a participant.
       if (generalConfiguration!=null && generalConfiguration.getParticipation().equals(GeneralConfiguration.Participation.CUSTOM)) {
            return karmaUser.isKarmaParticipant();
       }
       return true;
    }

    /**
     * Returns participating records only, limited to the given keys when there are any, and all
     * participants for null or no keys. Profiles that createKarmaUserProfile returns as null are
     * dropped.
     */
    public List<KarmaUserProfile> getKarmaUsers(String... userKeys) {
        List<KarmaUserProfile> resultList = new ArrayList<>();
        Query query = Query.select();
        if (userKeys!=null && userKeys.length>0) {
            // one placeholder per key, bound after the participant flag
            Object[] parameters = new Object[userKeys.length + 1];
            // For keys "a" and "b" the clause becomes "PARTICIPANT = ? AND USER_KEY IN (?,?)" with
            // parameters [TRUE, "a", "b"].
            parameters[0] = Boolean.TRUE;
            System.arraycopy(userKeys, 0, parameters, 1, userKeys.length);
            query.where("PARTICIPANT = ? AND USER_KEY IN (" + String.join(",", Collections.nCopies(userKeys.length, "?")) + ")", parameters);
        } else {
            query = query.where("PARTICIPANT = ?", Boolean.TRUE);
        }
        KarmaUser[] karmaUsersFromDB = activeObjects.find(KarmaUser.class, query);
        for (KarmaUser karmaUser : karmaUsersFromDB) {
            KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(karmaUser);
            if(karmaUserProfile!=null) {
                resultList.add(karmaUserProfile);
            }
        }
        return resultList;
    }

    /**
     * Writes the flag on the backing record and saves it at once; the profile must have a record,
     * because nothing here checks for null.
     */
    public void setParticipateInKarma(KarmaUserProfile karmaUser, boolean participateInKarma) {
        karmaUser.getKarmaUserDao().setParticipant(participateInKarma);
        karmaUser.getKarmaUserDao().save();
    }

    /**
     * An unknown username gives null. A known one goes through getKarmaUser, so a record may be
     * created as a side effect.
     */
    public KarmaUserProfile getKarmaUserFromUsername(String username) {
        ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
        return confluenceUser != null ? getKarmaUser(confluenceUser) : null;
    }


    /**
     * Same pattern as setParticipateInKarma: it needs a backing record and saves immediately.
     */
    public void setUserActive(KarmaUserProfile karmaUser, boolean isActive) {
        karmaUser.getKarmaUserDao().setActive(isActive);
        karmaUser.getKarmaUserDao().save();
    }
}
