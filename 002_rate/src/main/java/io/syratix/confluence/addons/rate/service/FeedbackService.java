/*
 * Stores, reads, changes and exports feedback messages attached to ratings, using Active Objects.
 * Every write path (add, modify, delete, bulk delete) first refuses in read-only access mode, runs
 * its database work in a transaction, and then reindexes the rated content if that content still
 * exists. Reads turn entities into FeedbackItem objects through asFeedbackItem, which formats
 * dates in the calling user's time zone. The CSV export writes a localized header and then pages
 * through getFeedbacks 500 rows at a time until a page comes back empty.
 */
package io.syratix.confluence.addons.rate.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.spring.container.ContainerManager;

import io.syratix.atlassian.sdk.internal.util.BatchHelper;
import io.syratix.confluence.addons.rate.ao.FeedbackEntity;
import io.syratix.confluence.addons.rate.ao.RatingEntity;
import io.syratix.confluence.addons.rate.rest.pojo.FeedbackItem;
import io.syratix.confluence.addons.rate.util.RatingUserHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class FeedbackService {

  private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackService.class);

  /**
   * Public cap on message length; addFeedback and modifyFeedback keep only the first 450
   * characters of longer messages.
   */
  public static final int FEEDBACK_MESSAGE_MAX_SIZE = 450;

  /**
   * Joined with a column suffix such as "feedback.id" in generateHead to form the i18n key for
   * each CSV header cell.
   */
  private static final String I18N_TABLE_HEAD_PREFIX = "io.syratix.confluence.addons.rate.export-feedback.table.head.";
  /**
   * Wraps every CSV cell; inside messages it is doubled so that embedded quotes survive CSV
   * parsing.
   */
  private static final String QUOTE = "\"";
  /**
   * Starting offset for the export paging and for the bulk-delete batch run.
   */
  private static final int DEFAULT_OFFSET = 0;

  private final RatingService ratingService;
  private final ActiveObjects activeObjects;
  private final PageManager pageManager;
  private final ConfluenceIndexer confluenceIndexer;

  private final UserAccessor userAccessor;
  private final TimeZoneManager timeZoneManager;
  private final BootstrapManager bootstrapManager;
  private final FormatSettingsManager formatSettingsManager;
  private final PersistenceService persistenceService;
  /**
   * Not final and not injected: getLocaleManager fills it lazily from the container.
   */
  private LocaleManager localeManager;
  private final I18nResolver i18nResolver;
  private final AccessModeService accessModeService;

  @Inject
  public FeedbackService(
      final RatingService ratingService,
      final PersistenceService persistenceService,
      @ComponentImport final ActiveObjects activeObjects,
      @ComponentImport final PageManager pageManager,
      @ComponentImport @Qualifier("confluenceIndexer") final ConfluenceIndexer confluenceIndexer,
      @ComponentImport final UserAccessor userAccessor,
      @ComponentImport final TimeZoneManager timeZoneManager,
      @ComponentImport final BootstrapManager bootstrapManager,
      @ComponentImport final FormatSettingsManager formatSettingsManager,
      @ComponentImport final I18nResolver i18nResolver,
      AccessModeService accessModeService) {
    this.ratingService = ratingService;
    this.activeObjects = activeObjects;
    this.pageManager = pageManager;
    this.confluenceIndexer = confluenceIndexer;
    this.userAccessor = userAccessor;
    this.timeZoneManager = timeZoneManager;
    this.bootstrapManager = bootstrapManager;
    this.formatSettingsManager = formatSettingsManager;
    this.persistenceService = persistenceService;
    this.i18nResolver = i18nResolver;
    this.accessModeService = accessModeService;
  }

  /**
   * Looks the component up in the Spring container on the first call and caches it in the field
   * for later calls.
   */
  public LocaleManager getLocaleManager() {
    if (localeManager == null) {
      localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
    }
    return localeManager;
  }

  /**
   * Uses the logged-in user's preferred zone only when setup is complete and a user is bound to
   * the thread; anonymous calls or calls during setup fall back to the default zone, rebuilt from
   * its ID.
   */
  public TimeZone getTimeZone() {
    if (bootstrapManager.isSetupComplete() && AuthenticatedUserThreadLocal.get() != null) {
      return userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.get()).getTimeZone();
    }
    return TimeZone.getInstance(timeZoneManager.getDefaultTimeZone().getID());
  }

  /**
   * Built on each call, with the time zone of the calling user.
   */
  public DateFormatter getDateFormatter() {
    return new DateFormatter(getTimeZone(), formatSettingsManager, getLocaleManager());
  }

  /**
   * Adds a feedback for a given rating and reindexes the related content.
   * @param ratingId Related rating id
   * @param feedbackMessage Feedback message
   * @return the corresponding FeedbackItem object
   */
  public FeedbackItem addFeedback(final int ratingId, String feedbackMessage) {
    // In read-only mode this throws with a localized message before any lookup or write.
    if(accessModeService.isReadOnlyAccessModeEnabled()) {
      throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.feedback.add.banner.message"));
    }
    final RatingEntity ratingEntity = ratingService.getRatingEntity(ratingId);
    // An unknown rating id creates nothing; the caller gets null and only a warning is logged.
    if (ratingEntity == null) {
      LOGGER.warn("Rating with id {} was not found.", ratingId);
      return null;
    }
    // feedbackMessage must not be null because length() is called on it. Example: a 500-character
    // message is stored as its first 450 characters.
    if (feedbackMessage.length() > FEEDBACK_MESSAGE_MAX_SIZE) {
      feedbackMessage = feedbackMessage.substring(0, FEEDBACK_MESSAGE_MAX_SIZE);
    }
    // The lambda below needs an effectively final copy, since feedbackMessage may have been
    // reassigned.
    final String finalFeedbackMessage = feedbackMessage;
    final FeedbackEntity feedback = activeObjects.executeInTransaction(() -> {
      // New feedback starts unread and not archived; CREATED and MODIFIED each take the current
      // time from a separate clock call.
      final FeedbackEntity feedbackEntity = activeObjects.create(FeedbackEntity.class,
              new DBParam("READ", false),
              new DBParam("ARCHIVED", false),
              new DBParam("MESSAGE", finalFeedbackMessage),
              new DBParam("CREATED", System.currentTimeMillis()),
              new DBParam("MODIFIED", System.currentTimeMillis()));
      // The rating link is set after creation, and save() persists it.
      feedbackEntity.setRating(ratingEntity);
      feedbackEntity.save();

      final ContentEntityObject contentEntityObject = pageManager.getById(ratingEntity.getContentId());
      // When the rated content is missing, the lambda returns null, so the caller receives null
      // instead of an item.
      if (contentEntityObject == null) {
        // the content could not be found, do not index
        LOGGER.warn("User {} tried to access a non-existent content {}",
            RatingUserHelper.getCurrentUserKey(persistenceService.getSettings()),
            ratingEntity.getContentId());
        return null;
      }
      // Reindexing lets content search reflect the new feedback.
      confluenceIndexer.reIndex(contentEntityObject);
      return feedbackEntity;
    });
    return asFeedbackItem(feedback);
  }

  /**
   * asFeedbackItem maps a null entity to null, so callers must handle a null result.
   */
  public FeedbackItem getFeedback(int feedbackId) {
    FeedbackEntity feedbackEntity = activeObjects.get(FeedbackEntity.class, feedbackId);
    return asFeedbackItem(feedbackEntity);
  }

  /**
   * Deletes a feedback message and updates the index
   * @param feedbackId Feedback identifier
   */
  public void deleteFeedback(final int feedbackId) {

    // Throws in read-only mode before touching the database.
    if(accessModeService.isReadOnlyAccessModeEnabled()) {
      throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.feedback.delete.banner.message"));
    }

    activeObjects.executeInTransaction(() -> {
      final FeedbackEntity feedbackEntity = activeObjects.get(FeedbackEntity.class, feedbackId);
      // An unknown id is a no-op, but the debug log below still runs.
      if (feedbackEntity == null) {
        return null;
      }
      // The content id is read before the delete because it is reached through the entity's rating
      // link.
      final long contentId = feedbackEntity.getRating().getContentId();
      activeObjects.delete(feedbackEntity);

      // Reindexing happens only if the content still exists; otherwise the delete still stands.
      final ContentEntityObject contentEntityObject = pageManager.getById(contentId);
      if (contentEntityObject == null) {
        // the content could not be found, do not even try to reindex
        return null;
      }
      confluenceIndexer.reIndex(contentEntityObject);
      return null;
    });
    LOGGER.debug("Feedback deleted: {}", feedbackId);
  }

  /**
   * Gets the total amount of unread rating feedback messages for a given content.
   * @param contentId Content identifier
   * @return Amount of unread feedback messages
   */
  public int getUnreadFeedbackCount(final long contentId) {
    // Joins feedback to its rating through RATINGID and keeps rows for this content that are still
    // unread. It counts by loading every matching row and taking the array length. Because
    // modifyFeedback marks archived feedback as read, this count never exceeds
    // getOpenFeedbackCount for feedback written through that method.
    final FeedbackEntity[] feedbackEntities = activeObjects.find(FeedbackEntity.class,
        Query.select()
            .from(FeedbackEntity.class)
            .join(RatingEntity.class, "RATINGID=RE.ID")
            .alias(FeedbackEntity.class, "FE")
            .alias(RatingEntity.class, "RE")
            .where("RE.CONTENT_ID = ? AND READ = ?", contentId, false)
    );
    return feedbackEntities.length;
  }

  /**
   * Gets the total amount of open rating feedback messages for a given content.
   * @param contentId Content identifier
   * @return Amount of non-archived feedback messages
   */
  public int getOpenFeedbackCount(final long contentId) {
    // Same join as the unread count, but the filter is ARCHIVED = false; read but unarchived
    // feedback is still counted as open.
    final FeedbackEntity[] feedbackEntities = activeObjects.find(FeedbackEntity.class,
        Query.select()
            .from(FeedbackEntity.class)
            .join(RatingEntity.class, "RATINGID=RE.ID")
            .alias(FeedbackEntity.class, "FE")
            .alias(RatingEntity.class, "RE")
            .where("RE.CONTENT_ID = ? AND ARCHIVED = ?", contentId, false)
    );
    return feedbackEntities.length;
  }

  /**
   * Returns the CREATED time in milliseconds of the newest feedback for the content, found by
   * sorting newest first with limit 1.
   */
  public long getLastFeedbackCreated(final long contentId) {
    final FeedbackEntity[] feedbackEntities = activeObjects.find(FeedbackEntity.class,
            Query.select()
                    .from(FeedbackEntity.class)
                    .join(RatingEntity.class, "RATINGID=RE.ID")
                    .alias(FeedbackEntity.class, "FE")
                    .alias(RatingEntity.class, "RE")
                    .where("RE.CONTENT_ID = ?", contentId)
                    .order("CREATED DESC")
                    .limit(1)
    );
    // With no feedback for the content, the result is 0.
    return feedbackEntities.length == 0 ? 0L : feedbackEntities[0].getCreated();
  }

  /**
   * Query for content related feedback
   * @param contentId Content identifier
   * @return Array of FeedbackItem objects
   */
  public FeedbackItem[] getContentFeedback(final long contentId) {
    // Returns all feedback for the content, newest first, with no paging.
    FeedbackEntity[] feedbackEntities = activeObjects.find(FeedbackEntity.class,
            Query.select()
                    .from(FeedbackEntity.class)
                    .join(RatingEntity.class, "RATINGID=RE.ID")
                    .alias(FeedbackEntity.class, "FE")
                    .alias(RatingEntity.class, "RE")
                    .where("RE.CONTENT_ID = ?", contentId)
                    .order("CREATED DESC")
    );
    // Each entity is converted, with its date formatted per calling user.
    return Arrays.stream(feedbackEntities).map(this::asFeedbackItem).toArray(FeedbackItem[]::new);
  }

  /**
   * Updates the feedback message and its read and archived flags. Archiving also sets the read flag to true.
   * @param id Feedback identifier
   * @param feedbackMessage Feedback message
   * @param read Read
   * @param archived Archived
   * @return the corresponding FeedbackItem object
   */
  public FeedbackItem modifyFeedback(final int id, String feedbackMessage, boolean read, boolean archived) {
    // Throws in read-only mode before the message is checked or stored.
    if(accessModeService.isReadOnlyAccessModeEnabled()) {
      throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.feedback.modify.banner.message"));
    }

    // The message always replaces the stored one, so callers must pass the current text to keep
    // it; it must be non-null and is cut to 450 characters.
    if (feedbackMessage.length() > FEEDBACK_MESSAGE_MAX_SIZE) {
      feedbackMessage = feedbackMessage.substring(0, FEEDBACK_MESSAGE_MAX_SIZE);
    }
    final String finalFeedbackMessage = feedbackMessage;
    final FeedbackEntity modifiedFeedback = activeObjects.executeInTransaction(() -> {
      final FeedbackEntity feedbackEntity = activeObjects.get(FeedbackEntity.class, id);
      // An unknown id changes nothing.
      if (feedbackEntity == null) {
        return null;
      }
      // Example: read=false with archived=true stores read=true; archived=false keeps the given
      // read value.
      feedbackEntity.setRead(archived || read); // archived => read
      feedbackEntity.setArchived(archived);
      feedbackEntity.setMessage(finalFeedbackMessage);
      // Only MODIFIED is refreshed; CREATED keeps the original time.
      feedbackEntity.setModified(System.currentTimeMillis());
      feedbackEntity.save();

      return feedbackEntity;
    });

    // A null here means the id was unknown, so there is nothing to reindex or convert.
    if (modifiedFeedback == null) {
      return null;
    }
    // Reindexing runs after the transaction returns and is skipped if the content no longer
    // exists.
    final ContentEntityObject contentEntityObject = pageManager.getById(modifiedFeedback.getRating().getContentId());
    if (contentEntityObject != null) {
      confluenceIndexer.reIndex(contentEntityObject);
    }

    return asFeedbackItem(modifiedFeedback);
  }

  /**
   * Converts a FeedbackEntity to a FeedbackItem
   */
  private FeedbackItem asFeedbackItem(final FeedbackEntity feedbackEntity) {
    // Null in gives null out, which lets add, get and modify pass lookup results straight through.
    if (feedbackEntity == null) {
      return null;
    }
    final FeedbackItem feedbackItem = new FeedbackItem();
    feedbackItem.setMessage(feedbackEntity.getMessage());
    feedbackItem.setId(feedbackEntity.getID());
    feedbackItem.setRead(feedbackEntity.isRead());
    feedbackItem.setArchived(feedbackEntity.isArchived());
    // Formatted in the time zone of the calling user.
    feedbackItem.setFormattedDate(getDateFormatter().formatDateTime(new Date(feedbackEntity.getCreated())));
    final RatingEntity ratingEntity = feedbackEntity.getRating();
    // The rating is set on the item only when the entity has one linked.
    if (ratingEntity != null) {
      feedbackItem.setRating(ratingService.asRating(ratingEntity));
    }
    return feedbackItem;
  }

  /**
   * Gets the feedback list. To be used for paging, limit and its offset must be set.
   * Sorted by newest
   * @param offset Offset
   * @param limit  max rows
   * @param millisStart start time as milliseconds since first of January 1970
   * @param millisEnd end time as milliseconds since first of January 1970
   * @return the feedback list.
   */
  public FeedbackEntity[] getFeedbacks(final int offset, final int limit, final Long millisStart, final Long millisEnd) {
    // Pages through all feedback, not one content's, newest first; offset 500 with limit 500
    // returns rows 501 to 1000.
    final List<Object> parameters = new ArrayList<>();
    String clause = "";
    // The time filter applies only when both bounds are given; if either is null, no time filter
    // is added. SQL BETWEEN includes both ends.
    if (millisStart != null && millisEnd != null) {
      clause += "CREATED BETWEEN ?";
      parameters.add(millisStart);
      clause += " AND ? ";
      parameters.add(millisEnd);
    }
    return activeObjects.find(FeedbackEntity.class,
        Query.select()
                .where(clause, parameters.toArray())
                .order("CREATED DESC")
                .limit(limit)
                .offset(offset)
    );
  }

  /**
   * Deletes all feedback models within the specified time period
   * @param millisStart start time as milliseconds since first of January 1970
   * @param millisEnd end time as milliseconds since first of January 1970
   */
  public void deleteFeedbacks(final Long millisStart, final Long millisEnd) {
    // Throws in read-only mode before anything is queried.
    if(accessModeService.isReadOnlyAccessModeEnabled()) {
      throw new ReadOnlyException(i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.feedback.reset.banner.message"));
    }
    final List<Object> parameters = new ArrayList<>();
    String clause = "";
    // As in getFeedbacks, both bounds must be non-null for the filter; with a null bound the query
    // selects every feedback row.
    if (millisStart != null && millisEnd != null) {
      clause += "CREATED BETWEEN ? ";
      parameters.add(millisStart);
      clause += "AND ? ";
      parameters.add(millisEnd);
    }
    final Query query = Query.select().from(FeedbackEntity.class).where(clause, parameters.toArray());
    // Each batch deletes its entities one by one through deleteFeedback. Each row therefore gets
    // its own transaction, read-only check and content reindex.
    BatchHelper.process(activeObjects, query, FeedbackEntity.class,
            (activeObjects, models) -> {
                for (FeedbackEntity feedbackEntity : models) {
                    deleteFeedback(feedbackEntity.getID());
                }
            },
            DEFAULT_OFFSET, false
    );
  }

  /**
   * Writes a CSV export of the feedback filtered by the given timeframe
   * @param millisStart start time as milliseconds since first of January 1970
   * @param millisEnd end time as milliseconds since first of January 1970
   * @param outputStream Stream to write the generated CSV
   */
  public void exportFeedback(
          final long millisStart,
          final long millisEnd,
          final OutputStream outputStream) throws IOException {

    // Writes the header first, then the body in pages, as UTF-8.
    final String seperator = persistenceService.getSettings().getStatisticExportSeperator();
    // Header cells are written before any body page, so the column order must match generateBody.
    outputStream.write(generateHead(seperator).getBytes(StandardCharsets.UTF_8));
    // Primitive bounds are never null, so the export is always time-filtered; pages of 500 start
    // at offset 0.
    generateBody(seperator, DEFAULT_OFFSET, 500, millisStart, millisEnd, outputStream);
  }

  /**
   * Builds one line of eight quoted, localized column names joined by the configured separator and
   * ending in a newline.
   */
  private String generateHead(final String separator) {
    final StringBuilder outputResult = new StringBuilder();

    outputResult.append(QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.id")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.message")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.ratingID")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.ratingName")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.read")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.archived")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.creation")).append(QUOTE);
    outputResult.append(separator + QUOTE).append(i18nResolver.getText(I18N_TABLE_HEAD_PREFIX + "feedback.lastModification")).append(QUOTE);

    outputResult.append("\n");
    // Logs the full header line at debug level.
    LOGGER.debug(outputResult.toString());
    return outputResult.toString();
  }

  /**
   * Writes one page and then calls itself with the next offset, stopping at the first empty page.
   * Example: with 1200 matching rows, pages at offsets 0, 500 and 1000 write 500, 500 and 200
   * rows; the call at 1500 finds nothing and ends the chain.
   */
  private void generateBody(
          final String separator,
          final int offset,
          final int limit,
          final long millisStart,
          final long millisEnd,
          final OutputStream outputStream) throws IOException {

    // get entities to export
    FeedbackEntity[] feedbackEntities = getFeedbacks(offset, limit, millisStart, millisEnd);

    if (feedbackEntities.length > 0) {
      StringBuilder outputResultBuilder = new StringBuilder();

      // build the newline separated lines, one for each entity
      for (final FeedbackEntity feedbackEntity: feedbackEntities) {
        outputResultBuilder.append(QUOTE).append(feedbackEntity.getID()).append(QUOTE);
        // Quotes inside the message are doubled, so a"b is written as "a""b".
        outputResultBuilder.append(separator + QUOTE).append(feedbackEntity.getMessage().replace(QUOTE, QUOTE + QUOTE)).append(QUOTE);
        // The rating must be present here, since its ID is read without a null check.
        outputResultBuilder.append(separator + QUOTE).append(feedbackEntity.getRating().getID()).append(QUOTE);
        // A rating without a category produces an empty quoted cell.
        outputResultBuilder.append(separator + QUOTE).append(feedbackEntity.getRating().getCategory() == null ? "" : feedbackEntity.getRating().getCategory().getCategoryName()).append(QUOTE);
        outputResultBuilder.append(separator + QUOTE).append(feedbackEntity.isRead()).append(QUOTE);
        outputResultBuilder.append(separator + QUOTE).append(feedbackEntity.isArchived()).append(QUOTE);
        // Dates use a fixed pattern in the JVM default time zone, unlike asFeedbackItem, which
        // uses the user's zone and format settings.
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        long milliSecondsCreated = feedbackEntity.getCreated();
        Calendar calendar_created = Calendar.getInstance();
        calendar_created.setTimeInMillis(milliSecondsCreated);
        outputResultBuilder.append(separator+QUOTE).append(formatter.format(calendar_created.getTime())).append(QUOTE);

        // The last-modification column comes from MODIFIED, which modifyFeedback updates.
        long milliSecondsModified = feedbackEntity.getModified();
        Calendar calendar_modified = Calendar.getInstance();
        calendar_modified.setTimeInMillis(milliSecondsModified);
        outputResultBuilder.append(separator+QUOTE).append(formatter.format(calendar_modified.getTime())).append(QUOTE);

        // Each row ends with a newline.
        outputResultBuilder.append("\n");
      }

      // print lines
      outputStream.write(outputResultBuilder.toString().getBytes(StandardCharsets.UTF_8));

      // recursive call to deal with paging
      generateBody(separator, offset+limit, limit, millisStart, millisEnd, outputStream);
    }
  }
}
