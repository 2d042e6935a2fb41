/*
 * Records point-earning events as karma entries, keeps an event hash from being counted twice per
 * user, and reads, pages and deletes those entries. addPointsOutput validates the license, the
 * inputs and participation inside a transaction, and skips zero points and repeated hashes. It
 * then saves the entry and one metadata row per parameter, and flags the user's score for
 * recomputation. Reads turn entries into view objects whose message text is shown only if the
 * current user may view the referenced page or space. Date-range deletion removes metadata before
 * entries, in bounded chunks.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntryMetadata;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class KarmaEventManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(KarmaEventManager.class);

    /**
     * Entries deleted by one statement, below the IN list and parameter limits of the databases
     */
    private static final int DELETE_CHUNK_SIZE = 500;
    
    private final PermissionManager permissionManager;
    private final ActiveObjects activeObjects;
    private final I18nResolver i18nResolver;
    private final SyratixLicenseService licenseService;
    private final TransactionTemplate transactionTemplate;
    private final KarmaScoreManager karmaScoreManager;
    private final KarmaUserManager karmaUserManager;
    private final SpaceManager spaceManager;
    private final ContentEntityManager contentEntityManager;

    @Inject
    public KarmaEventManager(@ComponentImport PermissionManager permissionManager,
                             @ComponentImport ActiveObjects ao,
                             @ComponentImport I18nResolver i18nResolver,
                             KarmaUserManager karmaUserManager,
                             SyratixLicenseService licenseService,
                             @ComponentImport TransactionTemplate transactionTemplate,
                             KarmaScoreManager karmaScoreManager,
                             @ComponentImport SpaceManager spaceManager,
                             @ConfluenceImport("contentEntityManager") ContentEntityManager contentEntityManager)
    {
        this.permissionManager          = permissionManager;
        this.activeObjects              = ao;
        this.i18nResolver               = i18nResolver;
        this.licenseService             = licenseService;
        this.transactionTemplate        = transactionTemplate;
        this.karmaScoreManager          = karmaScoreManager;
        this.karmaUserManager           = karmaUserManager;
        this.spaceManager               = spaceManager;
        this.contentEntityManager       = contentEntityManager;
    }

    /**
     * Add an awards event to the user. If the hash of the event exists, the event gets not added.
     *
     * @param  karmaUserProfile   the user, that receives the awards points
     * @param  pointOutput        declares how many points should be added
     * @param  processorParameter the event, its hash and metadata
     *
     */
    public boolean addPointsOutput(final KarmaUserProfile karmaUserProfile, final PointOutput pointOutput, ProcessorParameter processorParameter){
        // Unlike BadgeManager.awardBadge, every check here, the license check included, runs
        // inside the transaction.
        return activeObjects.executeInTransaction(() -> {
        	if(!this.licenseService.isValid()){
                LOGGER.warn("License is invalid.");
                return false;
            }
        	if(pointOutput==null){
                LOGGER.warn("Can not set point cause points output is null.");
                return false;
            }
        	if(processorParameter==null){
                LOGGER.warn("Can not set point cause processorParameter is null.");
                return false;
            }
            if(karmaUserProfile==null){
                LOGGER.warn("Unable to run awards event for event key {} because of null user", processorParameter.getAwardsEvent().name());
                return false;
            }

            
            if(!karmaUserManager.isKarmaParticipant(karmaUserProfile)){
                LOGGER.warn("User is no awards participant.");
                return false;
            }
        	
        	// Zero points and an already recorded event share this branch, so both return false
        	// with the same debug message.
        	if(pointOutput.getPoints() != 0 && !hasKarmaEventAlreadyHappened(karmaUserProfile,processorParameter)) {
        	
	            KarmaEntry karmaEntry = activeObjects.create(KarmaEntry.class);
	
	            // Creation time in epoch milliseconds is what getKarmaEntries and
	            // deleteKarmaEntries filter on and getLastKarmaEntries sorts by.
	            karmaEntry.setCreationTime(System.currentTimeMillis());
	            karmaEntry.setKarma(pointOutput.getPoints());
	            karmaEntry.setKarmaUser(karmaUserProfile.getKarmaUserDao());
	            karmaEntry.setEventhash(processorParameter.getEventHash());
	            karmaEntry.setEventKey(processorParameter.getAwardsEvent().name());
	            // An empty context id is not stored, just like a null one, so
	            // hasUserKarmaEntryPermission later treats the entry as visible without any
	            // lookup.
	            if(processorParameter.getContextId() != null && !processorParameter.getContextId().isEmpty()) {
	                karmaEntry.setContextId(processorParameter.getContextId());
	            }
	            // The entry is saved before its metadata rows are created, because each row links
	            // back to it.
	            karmaEntry.save();
	
	            // Each parameter string becomes its own metadata row; these rows are later read
	            // back, HTML-escaped, as arguments of the event message.
	            for(String parameter : processorParameter.getParameters()){
	                setEntryMetaData(karmaEntry,parameter);
	            }
	
	            // Only the rescore flag is set; no score value is changed here.
	            markUserForRescore(karmaUserProfile);
	            return true;
        	} else {
                LOGGER.debug("Awards event with key {} already exists for user", processorParameter.getAwardsEvent().name());
                return false;
        	}
        
        });
    }
    
    private void setEntryMetaData(KarmaEntry karmaEntry, String metaData){
        KarmaEntryMetadata karmaEntryMetadata = activeObjects.create(KarmaEntryMetadata.class);

        karmaEntryMetadata.setMetadata(metaData);
        karmaEntryMetadata.setKarmaEntry(karmaEntry);
        karmaEntryMetadata.save();
    }

    /**
     * Mark a user for rescore
     *
     * @param userProfile the user, that should be marked for rescore
     */
    private void markUserForRescore(KarmaUserProfile userProfile){
        // Runs through the SAL transaction template while the ActiveObjects transaction of
        // addPointsOutput is still open; a null score record is skipped without error.
        transactionTemplate.execute(() -> {
            KarmaScoreDao karmaScoreDao = karmaScoreManager.getOrCreateKarmaScoreDao(userProfile.getKarmaUserDao());
            if(karmaScoreDao != null) {
                karmaScoreDao.setRescore(true);
                karmaScoreDao.save();
            }
            return null;
        });
    }
    
    private boolean hasKarmaEventAlreadyHappened(KarmaUserProfile karmaUser, ProcessorParameter processorParameter) {
        // An event carrying the default hash is never deduplicated, so each such event adds a new
        // entry.
        if(processorParameter.getEventHash()==ProcessorParameter.DEFAULT_EVENT_HASH){
            return false;
        }
       
        // A duplicate needs the same user row id, event key and hash; the same hash under another
        // event key or user still counts as new. One row is enough because only existence matters.
        Query query = Query.
                select().
                from(KarmaEntry.class).
                join(KarmaUser.class, "KARMA_USER_ID=KU.ID").
                alias(KarmaEntry.class,"KE").
                alias(KarmaUser.class,"KU")
                .where("KE.KARMA_USER_ID = ? AND KE.EVENT_KEY = ? AND KE.EVENTHASH = ?", karmaUser.getKarmaUserDao().getID(),processorParameter.getAwardsEvent().name(),processorParameter.getEventHash()).limit(1);
        
        KarmaEntry[] karmaEntries = activeObjects.find(KarmaEntry.class, query);
        
        return karmaEntries.length > 0;
    }
    
    /**
     * Get the List of the last Karma Entries of an User
     *
     * @param  userprofile   The User
     * @param  count         Count of entries
     *
     * @return List with the karma entries
     */
    public List<KarmaEvent> getLastKarmaEntries(KarmaUserProfile userprofile, int count) {
        // A null profile yields an empty list rather than an exception.
        if(userprofile==null){
            LOGGER.warn("Unable to get last karma entries for NULL user");
            return new ArrayList<>();
        }
        
    	// Matches by user key through the join, newest first, at most count rows; each row is then
    	// converted with the permission check of the current thread's user.
    	Query query = Query.
        select().
        from(KarmaEntry.class).
        join(KarmaUser.class, "KARMA_USER_ID=KU.ID").
        alias(KarmaEntry.class,"KE").
        alias(KarmaUser.class,"KU")
        .
        where("USER_KEY = ?", userprofile.getUserKey()).
        order("CREATION_TIME DESC").limit(count);
    	KarmaEntry[] karmaDaos=activeObjects.find(KarmaEntry.class, query);
        
        
        List<KarmaEvent> events = new ArrayList<KarmaEvent>();
        
        for(KarmaEntry karmaDao : karmaDaos){
            events.add(this.convertDaoToViewObject(karmaDao));
        }
        
        return events;
    }

    /**
     * The time filter applies only when both bounds are given. Otherwise no where clause is set and
     * all entries are paged, newest first.
     */
    public KarmaEntry[] getKarmaEntries(int offset, int limit, Long millisStart, Long millisEnd){
        List<Object> parameters = new ArrayList<>();
        String clause = "";
        if(millisStart != null && millisEnd != null) {
            clause = clause + "CREATION_TIME BETWEEN ? ";
            parameters.add(millisStart);
            clause = clause + " AND ? ";
            parameters.add(millisEnd);
        }

        return activeObjects.find(KarmaEntry.class,Query.select()
                .where(clause.isEmpty() ? null : clause, parameters.toArray())
                .order("CREATION_TIME DESC").limit(limit).offset(offset));
    }

    /**
     * Dates are handled as in BadgeManager.deleteBadgeEntries: the end day is included by adding
     * one day of milliseconds, and a malformed date throws before the transaction opens.
     */
    public void deleteKarmaEntries(String startDate, String endDate) throws ParseException {
        //convert the user input to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date start = sdf.parse(startDate);
        long millisStart = start.getTime();
        Date end = sdf.parse(endDate);
        long millisEnd = end.getTime() + (1000*60*60*24);

        activeObjects.executeInTransaction(() -> {
            // All matching entries are loaded first, because their ids are needed to remove the
            // metadata rows that reference them.
            KarmaEntry[] karmaEntries = activeObjects.find(KarmaEntry.class, "CREATION_TIME BETWEEN ? AND ?", millisStart, millisEnd);
            // Deleted in chunks, so no statement holds more placeholders than the database takes. No
            // chunk runs when nothing matches, because an empty IN () list would be invalid SQL.
            for (int from = 0; from < karmaEntries.length; from += DELETE_CHUNK_SIZE) {
                // With 1,234 matches the chunks cover indexes 0–499, 500–999 and 1000–1233, the
                // last one cut short by Math.min.
                KarmaEntry[] chunk = Arrays.copyOfRange(karmaEntries, from, Math.min(from + DELETE_CHUNK_SIZE, karmaEntries.length));
                // make stream and generate ID list
                Supplier<Stream<KarmaEntry>> streamSupplier = () -> Arrays.stream(chunk).parallel();
                String in = streamSupplier.get().map(entity -> "?").collect(Collectors.joining(","));
                Object[] karmaIds = streamSupplier.get().map(KarmaEntry::getID).toArray();

                // delete KarmaEntryMetadata before deleting the entry
                activeObjects.deleteWithSQL(KarmaEntryMetadata.class, "KARMA_ENTRY_ID IN (" + in + ")", karmaIds);
                activeObjects.delete(chunk);
            }

            return null;
        });
    }
    
    /**
     * The description depends on the permission check, so the same entry can render differently
     * for different users, while key, date and points are always set.
     */
    private KarmaEvent convertDaoToViewObject(KarmaEntry dao){
        KarmaEvent event = new KarmaEvent();
        event.setKey(dao.getEventKey());
        event.setCreationDate(new Date(dao.getCreationTime()));
        
        event.setKarma(dao.getKarma());
        
        if(hasUserKarmaEntryPermission(AuthenticatedUserThreadLocal.get(), dao)) {
            // The message key is built from the stored event key, and the escaped metadata values
            // fill its placeholders.
            event.setDescription(i18nResolver.getText("io.syratix.confluence.addons.awards.event." + dao.getEventKey() + ".message", getKarmaEntryMetadataAsSimpleArray(dao)));
        } else {
            event.setDescription(i18nResolver.getText("communardo.karmaevent.message.no.permission"));
        }
        return event;
    }

    /**
     * Returns true for events needing no permission or entries without a context id. Otherwise the
     * context id is parsed as a number and looked up as content for PAGE events or as a space for
     * SPACE events. Any other type, a missing object, or any exception, such as an unknown event
     * key or a non-numeric id, gives false.
     */
    public boolean hasUserKarmaEntryPermission(ConfluenceUser user, KarmaEntry karmaEntry) {
        try {
            AwardsEvent karmaEvent = AwardsEvent.valueOf(karmaEntry.getEventKey());
            if(karmaEvent.getPermissionType().equals(AwardsEvent.PermissionType.NONE) || karmaEntry.getContextId() == null) {
                return true;
            }
            long contentId = Long.parseLong(karmaEntry.getContextId());
            Object confluenceObject = null;
            if (karmaEvent.getPermissionType().equals(AwardsEvent.PermissionType.PAGE)) {
                confluenceObject = this.contentEntityManager.getById(contentId);
            } else if (karmaEvent.getPermissionType().equals(AwardsEvent.PermissionType.SPACE)) {
                confluenceObject = this.spaceManager.getSpace(contentId);
            }
            return confluenceObject != null && this.permissionManager.hasPermissionNoExemptions(user, Permission.VIEW, confluenceObject);
        }catch(Exception e) {
            LOGGER.error("Error during karma event permission check", e);
            return false;
        }
    }

    /**
     * Values are escaped for HTML and returned as a String array typed as Serializable[], the
     * argument type the message lookup takes.
     */
    private Serializable[] getKarmaEntryMetadataAsSimpleArray(KarmaEntry karmaEntry){
        List<String> resultList = new ArrayList<>();

        for(KarmaEntryMetadata karmaEntryMetadata : karmaEntry.getKarmaEntryMetadata())
        {
            resultList.add(StringEscapeUtils.escapeHtml4(karmaEntryMetadata.getMetadata()));
        }

        return resultList.toArray(new String[0]);
    }
}
