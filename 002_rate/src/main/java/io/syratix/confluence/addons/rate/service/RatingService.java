/*
 * Stores, reads, deactivates, deletes and exports content ratings kept as Active Objects
 * RatingEntity rows, merged with Confluence likes for a configured like category. Writes go
 * through rate: it checks read-only mode and the category, deactivates the user's earlier active
 * rows, adds a new active row, then invalidates that content's cache entries and reindexes the
 * content. Counts, averages and the per-content RatingItem are read through four caches whose
 * loaders query active rows and call each other. The RatingItem loader reads the count and average
 * caches, and the average loader reads the category count cache. Count and average keys are
 * "contentId_categoryId" strings, so one content's entries can be dropped by key prefix.
 */
package io.syratix.confluence.addons.rate.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.syratix.atlassian.sdk.internal.util.BatchHelper;
import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.ao.FeedbackEntity;
import io.syratix.confluence.addons.rate.ao.RatingEntity;
import io.syratix.confluence.addons.rate.rest.RatingResource;
import io.syratix.confluence.addons.rate.rest.pojo.Rating;
import io.syratix.confluence.addons.rate.rest.pojo.RatingItem;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.rest.pojo.UserItem;
import io.syratix.confluence.addons.rate.util.RatingUserHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Injected as a named component; all state is the injected services and the four caches built in
 * the constructor, so every method works on shared, cache-backed data.
 */
@Named
public class RatingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RatingService.class);
    /**
     * Value reported for a like, and the base of the modulus in addUserRating that keeps stored
     * non-negative values within 0..100.
     */
    private static final int LIKE_RATING_VALUE = 100;
    /**
     * Value reported when a user has no active rating, and the start value when summing ratings
     * for an average.
     */
    private static final int DEFAULT_USER_RATING_VALUE = 0;
    /**
     * Upper bound for getLastRatings; larger or negative limits are replaced by it.
     */
    private static final int LATEST_USER_LIMIT = 10;
    /**
     * Prefix of the i18n keys for the export header cells; generateHead appends a column suffix
     * such as "rating.id".
     */
    private static final String I18N_TABLE_HEAD_PREFIX =
            "io.syratix.confluence.addons.rate.export-ratings.table.head.";
    /**
     * Wraps every cell of the export header and body.
     */
    private static final String QUOTE = "\"";
    /**
     * Offset of the first result.
     */
    private static final int DEFAULT_OFFSET = 0;
    private final ActiveObjects activeObjects;
    private final CategoryService categoryService;
    private final PersistenceService persistenceService;
    private final PageManager pageManager;
    private final LikeManager likeManager;
    private final ConfluenceIndexer confluenceIndexer;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;
    /**
     * Average rating per "contentId_categoryId" key, filled by AverageCacheLoader.
     */
    private final Cache<String, Double> averageCache;
    /**
     * Number of distinct users with a positive rating or a like, per content id.
     */
    private final Cache<Long, Integer> userCountCache;
    /**
     * Number of counted ratings per "contentId_categoryId" key, filled by
     * CategoryCountCacheLoader.
     */
    private final Cache<String, Integer> categoryCountCache;
    /**
     * Whole summary per content id, built from the other caches by RatingItemCacheLoader.
     */
    private final Cache<Long, RatingItem> ratingItemCache;
    private final I18nResolver i18nResolver;
    private final UserManager userManager;
    private final AccessModeService accessModeService;

    @Inject
    public RatingService(CategoryService categoryService,
                         PersistenceService persistenceService,
                         @ComponentImport ActiveObjects activeObjects,
                         @ComponentImport PageManager pageManager,
                         @ComponentImport LikeManager likeManager,
                         @ComponentImport CacheManager cacheManager,
                         @ComponentImport @Qualifier("confluenceIndexer")
                                 ConfluenceIndexer confluenceIndexer,
                         @ComponentImport UserAccessor userAccessor,
                         @ComponentImport PermissionManager permissionManager,
                         @ComponentImport I18nResolver i18nResolver,
                         @ComponentImport UserManager userManager,
                         AccessModeService accessModeService) {
        this.activeObjects = activeObjects;
        this.pageManager = pageManager;
        this.categoryService = categoryService;
        this.persistenceService = persistenceService;
        this.likeManager = likeManager;
        this.confluenceIndexer = confluenceIndexer;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        this.accessModeService = accessModeService;

        // Init caches
        CacheSettings cacheSettings =
                new CacheSettingsBuilder().expireAfterAccess(24, TimeUnit.HOURS).remote().build();
        // Each cache gets a loader that runs on a miss, and each entry expires 24 hours after its
        // last access. The remote setting asks the Atlassian cache manager for a cluster-wide
        // cache. This cache's name is built from RatingResource's class name, while the other
        // three use this class's name.
        this.ratingItemCache = cacheManager
                .getCache(RatingResource.class.getName() + ".ratingItem.cache",
                        new RatingItemCacheLoader(), cacheSettings
                );
        this.averageCache = cacheManager
                .getCache(RatingService.class.getName() + ".average.cache", new AverageCacheLoader(),
                        cacheSettings
                );
        this.userCountCache = cacheManager
                .getCache(RatingService.class.getName() + ".userCount.cache",
                        new UserCountCacheLoader(),
                        cacheSettings
                );
        this.categoryCountCache = cacheManager
                .getCache(RatingService.class.getName() + ".categoryCount.cache",
                        new CategoryCountCacheLoader(),
                        cacheSettings
                );
    }

    /**
     * @return the (latest) rating of the user or null
     */
    public RatingEntity getUserRating(long contentId, int criterionId, boolean ignoreUnanonymousLikes) {
        // The criterion is checked first, so an unknown id logs a warning and returns null without
        // querying ratings.
        CategoryEntity category = categoryService.getCriterion(criterionId);
        if (category == null) {
            LOGGER.warn("User {} tried to access a non-existent category {}",
                    RatingUserHelper.getCurrentUserKey(persistenceService.getSettings()), criterionId
            );
            return null;
        }

        ArrayList<Integer> criteriaIds = new ArrayList<>();
        criteriaIds.add(criterionId);

        // The query is limited to the current user's active rows for this criterion. rate
        // deactivates the user's earlier active rows before adding a new one, which is what lets
        // the first element stand for the user's rating.
        RatingEntity[] ratings = getRatings(contentId, criteriaIds, true, ignoreUnanonymousLikes);
        // there must be only one item for this user
        return ratings.length > 0 ? ratings[0] : null;
    }

    /**
     * Builds one WHERE clause with a "?" per value and appends the values to parameters in the
     * same order as the placeholders. A null contentId means all content, and a null or empty list
     * means all categories. Rows without a category are always excluded. For example, content 42,
     * categories [3, 5], not only the current user, with likes ignored, gives "... ACTIVE = ? AND
     * CONTENT_ID = ? AND CATEGORYID IN (?,?) AND (ANONYMOUS_USER = ? OR CATEGORYID != ?)" with
     * [true, 42, 3, 5, true, likeCategoryId].
     */
    private RatingEntity[] getRatings(Long contentId, List<Integer> categoryIds, boolean onlyUser,
            boolean ignoreUnanonymousLikes) {
        List<Object> parameters = new ArrayList<>();
        String clause = "CATEGORYID IS NOT NULL AND ACTIVE = ? ";
        parameters.add(true);

        Settings settings = persistenceService.getSettings();

        if (contentId != null) {
            clause += " AND CONTENT_ID = ?";
            parameters.add(contentId);
        }
        if (categoryIds != null && categoryIds.size() > 0) {
            // Only the number of placeholders matters here, so the parallel stream's order has no
            // effect; the ids themselves are bound in list order below.
            String in = categoryIds.parallelStream().map(n -> "?")
                    .collect(Collectors.joining(","));
            clause += " AND CATEGORYID IN (" + in + ")";
            parameters.addAll(categoryIds);
        }
        if (onlyUser) {
            clause += " AND USER_KEY = ?";
            parameters.add(RatingUserHelper.getCurrentUserKey(settings));
        }

        // Keeps every row outside the like category, plus like rows flagged anonymous. Like rows
        // of logged-in users are left out because CategoryCountCacheLoader and
        // UserCountCacheLoader count those users through Confluence likes.
        if (ignoreUnanonymousLikes) {
            // Skip like ratings of logged-in users, those are kept as Confluence likes.
            clause += " AND (ANONYMOUS_USER = ?  OR CATEGORYID != ?)";
            parameters.add(true);
            parameters.add(settings.getLikeCategoryId());
        }

        return activeObjects
                .find(RatingEntity.class, Query.select().where(clause, parameters.toArray()));
    }

    /**
     * Get the last ratings
     *
     * @param contentId   page id
     * @param criterionId category id
     * @param limit       limit the size of results
     * @return an array of ratings, or null if no criterion id is given
     */
    public RatingEntity[] getLastRatings(Long contentId, Integer criterionId, int limit) {
        // Only rows with a category are considered. A null contentId searches all content for the
        // criterion.
        List<Object> parameters = new ArrayList<>();
        String clause = "CATEGORYID IS NOT NULL ";

        // A zero limit passes through unchanged, while 25 or -1 both become 10.
        if ((limit < 0) || (limit > LATEST_USER_LIMIT)) {
            limit = LATEST_USER_LIMIT;
        }

        // Without a criterion the method returns null rather than an empty array, so callers must
        // check for null.
        if (criterionId != null) {
            clause += " AND CATEGORYID = ?";
            parameters.add(criterionId);

            if (contentId != null) {
                clause += " AND CONTENT_ID = ?";
                parameters.add(contentId);
            }

            // only active items
            clause += " AND ACTIVE = ? ";
            parameters.add(true);

            // Rows are returned newest first. Unlike the private getRatings, there is no user
            // filter and no like filter, so like rows of logged-in users are included.
            return activeObjects.find(RatingEntity.class,
                    Query.select().where(clause, parameters.toArray()).order("LAST_MODIFICATION DESC").limit(limit));
        } else {
            LOGGER.warn("Retrieving last ratings without given criterionId is not possible.");

            return null;
        }
    }

    /**
     * Removes the row permanently, unlike deactivateRatings, which only clears ACTIVE. A null
     * entity is ignored.
     */
    public void deleteRating(RatingEntity ratingEntity) {
        if (ratingEntity == null)  return;

        // Kept in a local variable so that the cache invalidation and the page lookup below use it
        // after the row is deleted.
        final long contentId = ratingEntity.getContentId();

        // delete feedback of the rating
        BatchHelper.process(activeObjects,
                Query.select().where("RATINGID = ?", ratingEntity.getID()),
                FeedbackEntity.class, ActiveObjects::delete, DEFAULT_OFFSET, false);


        // Feedback rows pointing at this rating's id are removed in batches above, before the
        // rating itself is deleted.
        activeObjects.delete(ratingEntity);
        // Drops the cached counts, averages and summary of this content so the next read reloads
        // them without the deleted row.
        invalidateCaches(contentId);

        ContentEntityObject contentEntityObject = pageManager.getById(contentId);
        // If the content no longer exists, the method returns before reindexing and before the
        // debug log.
        if (contentEntityObject == null) return;

        confluenceIndexer.reIndex(contentEntityObject);
        LOGGER.debug("Rating deleted: {}", ratingEntity);
    }

    /**
     * This is used by exportRatings to filter rating entries.
     *
     * @param offset      index of the first result
     * @param limit       maximum number of results
     * @param active      whether active or inactive ratings are fetched
     * @param millisStart timestamp start date
     * @param millisEnd   timestamp end date
     * @return the matching ratings, latest first
     */
    public RatingEntity[] getRatings(int offset, int limit, boolean active, Long millisStart, Long millisEnd) {
        // ACTIVE is bound to the given flag. The date filter is added only when both bounds are
        // given and includes both ends because it uses BETWEEN. Unlike the private overload, rows
        // without a category are included. Results are newest first and paged, so offset 500 with
        // limit 500 returns the 501st to 1000th newest rows.
        List<Object> parameters = new ArrayList<>();
        String clause = "ACTIVE = ? ";

        if (active) {
            parameters.add(true);
        } else {
            parameters.add(false);
        }

        if (millisStart != null && millisEnd != null) {
            clause += " AND LAST_MODIFICATION BETWEEN ? ";
            parameters.add(millisStart);
            clause += " AND ? ";
            parameters.add(millisEnd);
        }

        return activeObjects.find(RatingEntity.class, Query.select().where(clause, parameters.toArray())
                .order("LAST_MODIFICATION DESC")
                .limit(limit)
                .offset(offset));
    }

    /**
     * Throws ReadOnlyException with a localized message while read-only access mode is on, before
     * anything is queried.
     */
    public void deleteRatings(Long millisStart, Long millisEnd) {
        // We should ensure Read Only Access Mode is disabled.
        if (accessModeService.isReadOnlyAccessModeEnabled())
            throw new ReadOnlyException(
                    this.i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.rating.reset.banner.message")
            );

        List<Object> parameters = new ArrayList<>();
        String clause = "";
        // A date filter is added only when both bounds are given; with either bound null, no date
        // condition is written into the clause.
        if (millisStart != null && millisEnd != null) {
            clause += "LAST_MODIFICATION BETWEEN ? ";
            parameters.add(millisStart);
            clause += "AND ? ";
            parameters.add(millisEnd);
        }
        Query query = Query.select().from(RatingEntity.class).where(clause, parameters
                .toArray());
        // Each matched row, active or inactive, is handed to deleteRating, so its feedback, cache
        // entries and search index are handled row by row.
        BatchHelper.process(activeObjects,
                query,
                RatingEntity.class,
                (activeObjects, entities) -> Arrays.stream(entities).forEach(this::deleteRating)
                , DEFAULT_OFFSET
                , false
        );
    }

    /**
     * this method loops through the result till all ratings are analyse
     * @param millisStart timestamp start date
     * @param millisEnd timestamp end date
     * @param outputStream the stream the export is written to
     */
    public void exportRatings(long millisStart, long millisEnd, boolean active, OutputStream outputStream)
            throws IOException {
        // The separator comes from the saved settings and is used between every pair of cells in
        // the header and in the body.
        String seperator = persistenceService.getSettings().getStatisticExportSeperator();
        outputStream.write(generateHead(seperator).getBytes(StandardCharsets.UTF_8));
        // The body is read and written in pages of 500 rows, starting at the first row.
        generateBody(seperator, DEFAULT_OFFSET, 500, active, millisStart, millisEnd,
                outputStream
        );
    }

    /**
     * generate an line seperated head of the table (also for language strings)
     *
     * @param seperator char to seperate data
     * @return a seperated list of columns
     */
    private String generateHead(String seperator) {
        // Produces ten quoted cells with the separator placed before every cell but the first,
        // then a newline. With ";" the header reads "\"<id label>\";\"<category id label>\";..."
        // and so on. The column order here must match the order that generateBody appends.
        StringBuilder outputResult = new StringBuilder();
        //COLUM ID:
        outputResult.append(QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.id"
                ))
                .append(
                        QUOTE);
        //COLUM CATEGORYID:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.categoryId"
                ))
                .append(
                        QUOTE);
        //COLUM CATEGORYNAME:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.categoryName"
                ))
                .append(
                        QUOTE);
        //COLUM CONTENTID:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.contentId"
                ))
                .append(
                        QUOTE);
        //COLUM USER_KEY:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.userKey"
                ))
                .append(
                        QUOTE);
        //COLUM USER_NAME:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.userName"
                ))
                .append(
                        QUOTE);
        //COLUM RATING:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.rating"
                ))
                .append(
                        QUOTE);
        //COLUM ACTIVE:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.active"
                ))
                .append(
                        QUOTE);
        //COLUM ANONYMOUS_USER:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.anonymousUser"
                ))
                .append(
                        QUOTE);
        //COLUM LAST_MODIFICATION:
        outputResult.append(seperator + QUOTE)
                .append(i18nResolver.getText(
                        I18N_TABLE_HEAD_PREFIX + "rating.lastModification"
                ))
                .append(
                        QUOTE);
        //LINE BREAK:
        outputResult.append("\n");

        // The complete header line is logged at debug level before it is returned.
        LOGGER.debug(outputResult.toString());
        return outputResult.toString();
    }

    /**
     * generate the body of the table and break at write function of outputstream to prevent extreme
     * memory usage
     *
     * @param seperator   char to seperate data
     * @param millisStart Timestamp start date
     * @param millisEnd   Timestamp end date
     * @param outputStream the stream the export is written to
     */
    private void generateBody(String seperator, int offset, int limit, boolean active, long millisStart, long millisEnd,
            OutputStream outputStream) throws IOException {

        // Reads one page. If the page is not empty, the method writes it and calls itself for the
        // next page, and it stops at the first empty page. Each page adds one call level, so 5,000
        // rows at 500 per page make 11 calls, counting the final empty one.
        RatingEntity[] ratingsResults = getRatings(offset, limit, active, millisStart, millisEnd);

        if (ratingsResults.length > 0) {
            StringBuilder outputResultBuilder = new StringBuilder();
            for (RatingEntity ratingEntity : ratingsResults) {
                outputResultBuilder.append(QUOTE).append(ratingEntity.getID()).append(QUOTE);
                CategoryEntity category = ratingEntity.getCategory();
                // Rows without a category still get two empty quoted cells, which keeps every line
                // at ten columns.
                if (category != null) {
                    //COLUM CATEGORYID:
                    outputResultBuilder.append(seperator + QUOTE).append(ratingEntity.getCategory().getID())
                            .append(QUOTE);
                    //COLUM CATEGORYNAME:
                    outputResultBuilder.append(seperator + QUOTE)
                            .append(ratingEntity.getCategory().getCategoryName())
                            .append(QUOTE);
                } else {
                    //COLUM CATEGORYID:
                    outputResultBuilder.append(seperator + QUOTE).append(QUOTE);
                    //COLUM CATEGORYNAME:
                    outputResultBuilder.append(seperator + QUOTE).append(QUOTE);

                }
                //COLUM CONTENTID:
                outputResultBuilder.append(seperator + QUOTE).append(ratingEntity.getContentId())
                        .append(QUOTE);
                //COLUM USER_KEY:
                outputResultBuilder.append(seperator + QUOTE).append(ratingEntity.getUserKey()).append(QUOTE);
                //COLUM USER_NAME
                UserKey userKey = new UserKey(ratingEntity.getUserKey());
                // The user name is looked up through SAL. When no profile is found, for example
                // for an anonymous rater, the cell reads "Anonymous".
                UserProfile profile = userManager.getUserProfile(userKey);
                String username = profile == null ? "Anonymous" : profile.getUsername();
                outputResultBuilder.append(seperator + QUOTE).append(username).append(QUOTE);
                //COLUM RATING:
                outputResultBuilder.append(seperator + QUOTE).append(ratingEntity.getRating()).append(QUOTE);
                //COLUM ACTIVE:
                outputResultBuilder.append(seperator + QUOTE).append(ratingEntity.isActive()).append(QUOTE);
                //COLUM ANONYMOUS_USER:
                outputResultBuilder.append(seperator + QUOTE).append(ratingEntity.isAnonymousUser())
                        .append(QUOTE);
                //COLUM LAST_MODIFICATION:
                DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // The timestamp is formatted as "dd.MM.yyyy HH:mm:ss" in the JVM's default time
                // zone, with a new formatter created for each row.
                long milliSeconds = ratingEntity.getLastModification();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliSeconds);
                outputResultBuilder.append(seperator + QUOTE).append(formatter.format(calendar.getTime()))
                        .append(QUOTE);
                //LINE BREAK:
                outputResultBuilder.append("\n");
            }
            // Each page is written as one UTF-8 chunk before the next query, so only one page of
            // text is held in memory at a time.
            outputStream.write(outputResultBuilder.toString().getBytes(StandardCharsets.UTF_8));

            // The next page starts where this one ended, because the offset is advanced by the
            // page size.
            generateBody(seperator, offset + limit, limit, active, millisStart, millisEnd, outputStream);
        }
    }

    /**
     * @param contentEntityObject {@link ContentEntityObject}  of existing content
     * @param category            {@link CategoryEntity} can be null, e.g. for simple rating without category
     * @param userRatingValue     the rating value [0-100]
     * @return RatingEntity - the user rating added
     */
    private RatingEntity addUserRating(ContentEntityObject contentEntityObject, CategoryEntity category,
            int userRatingValue) {
        // Adds a new active row for the current user; deactivating the user's earlier rows is left
        // to the caller. For the like category, a logged-in user with a positive value also gets a
        // Confluence like, and the row is still stored.
        final long contentId = contentEntityObject.getId();

        Settings settings = persistenceService.getSettings();

        // Handle Like
        if (category != null) {
            int categoryId = category.getID();
            // anonymous user cannot add likes or dislikes
            if (!RatingUserHelper.isAnonymous()
                    && persistenceService.getSettings().isLikeCategory(categoryId)
                    && (userRatingValue > 0)) {
                // Anonymous users and zero values never create a Confluence like, so for them only
                // the row records the rating.
                likeManager.addLike(contentEntityObject, AuthenticatedUserThreadLocal.get());
            }
        }

        // The row is created and given its criterion in one transaction. The stored value is
        // userRatingValue % 101, so 100 stays 100 and 150 becomes 49. ANONYMOUS_USER is true for
        // anonymous users, and for everyone when the setting to store logged-in ratings
        // anonymously is on.
        return activeObjects.executeInTransaction(() -> {
            RatingEntity ratingEntity = activeObjects.create(RatingEntity.class,
                    new DBParam("CONTENT_ID", contentId),
                    new DBParam("RATING", (userRatingValue % (LIKE_RATING_VALUE + 1))),
                    new DBParam("USER_KEY", RatingUserHelper.getCurrentUserKey(settings)),
                    new DBParam("ANONYMOUS_USER",
                            (settings.isAnonymousRatingForLoggedInUser() || RatingUserHelper.isAnonymous())
                    ),
                    new DBParam("LAST_MODIFICATION", System.currentTimeMillis()),
                    new DBParam("ACTIVE", true)
            );

            // A null category is stored for a simple rating. Such rows are skipped by the private
            // getRatings because it requires CATEGORYID IS NOT NULL.
            ratingEntity.setCriterion(category);
            ratingEntity.save();
            return ratingEntity;
        });
    }

    /**
     * @return whether multiple criteria selection is allowed
     */
    private boolean isMultiple() {
        // Without saved settings, multiple criteria are treated as allowed.
        Settings settings = persistenceService.getSettings();
        return settings != null ? settings.isMultiple() : true;
    }

    /**
     * An new rating will replace old ratings of user but other user ratings still there
     *
     * @param contentEntityObject {@link ContentEntityObject} of existing content
     * @param onlyUser            if TRUE only rating of active user will be affected
     * @param deactivateLikes       if TRUE remove user likes (if like category exists)
     */
    private void deactivateRatings(ContentEntityObject contentEntityObject, List<Integer> categoryIds
            , boolean onlyUser, boolean deactivateLikes) {
        // check old internal ratings
        RatingEntity[] ratings = getRatings(contentEntityObject.getId(), categoryIds, onlyUser, !deactivateLikes);

        // handle like changes
        if (deactivateLikes) {

            // With likes included, the Confluence like is removed as well: only the current user's
            // like when onlyUser is set and the user is logged in, otherwise every like on the
            // content.
            if (onlyUser) {
                if (!AuthenticatedUserThreadLocal.isAnonymousUser()) {
                    likeManager.removeLike(contentEntityObject, AuthenticatedUserThreadLocal.get());
                }
            } else {
                // Removes the likes of all users from the content, matching the all-users rows
                // fetched above.
                likeManager.removeAllLikesOn(contentEntityObject);
            }

        } else {
            // Remove all internal deactivations for likes (otherwise the cache will not be updated)
            Settings settings = persistenceService.getSettings();
            // When likes are kept, like-category rows are dropped from the list so they stay
            // active. getCategory() is not null here because getRatings only returns rows that
            // have a CATEGORYID.
            ratings = Arrays.stream(ratings)
                    .filter(ratingEntity -> !settings
                            .isLikeCategory(ratingEntity.getCategory().getID()))
                    .toArray(RatingEntity[]::new);

        }
        // Deactivate old ratings
        if (ratings.length > 0) {
            // Copied into a local variable that is effectively final so that the transaction
            // lambda can use it.
            RatingEntity[] finalRatings = ratings;
            // All rows are deactivated in one transaction. The rows are kept with ACTIVE false, so
            // an export with active set to false still lists them.
            activeObjects.executeInTransaction(() -> {
                for (RatingEntity rating : finalRatings) {
                    rating.setActive(false);
                    rating.save();
                    LOGGER.debug("Rating deactivated: {}", rating.getID());
                }
                return null;
            });
        }
    }

    /**
     * Deactivates all ratings of the given categories on the content
     *
     * @param contentEntityObject {@link ContentEntityObject} of existing content
     */
    public void resetContentStatistic(ContentEntityObject contentEntityObject,
            List<Integer> categoryIds) {
        // Affects all users. A null or empty category list reaches getRatings as all categories.
        // Likes are removed only when the setting to remove likes on reset is on.
        deactivateRatings(contentEntityObject, categoryIds, false
                , persistenceService.getSettings().isRemoveLikesOnResetStatistic());

        // Invalidation and reindexing follow the deactivation, so cached statistics and the index
        // reflect the reset.
        invalidateCaches(contentEntityObject.getId());
        confluenceIndexer.reIndex(contentEntityObject);
    }

    /**
     * Adds the rating value of the current user
     *
     * @param contentEntityObject {@link ContentEntityObject}
     * @param categoryId          {@link Integer}
     * @param rating              {@link Integer}
     * @return {@link Rating} The added rating item
     */
    public Rating rate(ContentEntityObject contentEntityObject, int categoryId, int rating) {
        // We should ensure Read Only Access Mode is disabled.
        if (accessModeService.isReadOnlyAccessModeEnabled())
            throw new ReadOnlyException(this.i18nResolver.getText(
                    "io.syratix.confluence.addons.rate.read.only.mode.rating.add.banner.message"));

        // Missing settings or missing content return null without writing anything.
        Settings settings = persistenceService.getSettings();

        if (settings == null) {
            LOGGER.warn("Settings are not available");
            return null;
        }

        if (contentEntityObject == null) {
            LOGGER.warn("Content does not exist");
            return null;
        }

        // Category id 0 stands for a simple rating without a category. It is accepted only when
        // the feedback collector type is FEEDBACKMANAGEMENT; in every other mode it is rejected
        // with null.
        if (!settings.getFeedbackCollectorType()
                .equals(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT) && (categoryId == 0)) {
            LOGGER.warn("User {} tried to access a non-existent category id {}",
                    AuthenticatedUserThreadLocal.getUsername(), 0
            );
            return null;
        }

        final CategoryEntity category;
        if (categoryId != 0) {
            category = categoryService.getCriterion(categoryId);
            if (category == null) {
                LOGGER.warn("User {} tried to access a non-existent category {}",
                        AuthenticatedUserThreadLocal.getUsername(), categoryId
                );
                return null;
            }

            LOGGER.debug("Category with id {} was found", category.getID());

            // With multiple selection, only the user's rows of this category are deactivated.
            // Otherwise the list stays empty, which getRatings treats as every category, so a new
            // rating replaces all of the user's ratings on the content.
            ArrayList<Integer> categoryIds = new ArrayList<>();

            // if the selection is not multiple, deactivate all ratings of user, including like of anonymous.
            if (isMultiple()) {
                categoryIds.add(categoryId);

            }
            // remove like if it's not done in the invocation before
            boolean deactivateLikes = !isMultiple() ||
                    persistenceService.getSettings().getLikeCategoryId() == categoryId;

            // Example with multiple selection on and like category 7: rating category 3
            // deactivates only the user's active category-3 rows and leaves likes alone. Rating
            // category 7 removes the user's Confluence like and deactivates their category-7 rows,
            // and addUserRating then adds the like back if the value is positive.
            deactivateRatings(contentEntityObject, categoryIds, true, deactivateLikes);
        } else { // simple rating
            // On this path no earlier rows of the user are deactivated before the new row is
            // added.
            category = null;
        }

        // The cache invalidation and the reindex below run after the row is stored, so both see
        // the new rating.
        final RatingEntity ratingEntity = addUserRating(contentEntityObject, category, rating);

        // Cache needs to be updated after rating
        invalidateCaches(contentEntityObject.getId());
        // Add rating to the search index
        confluenceIndexer.reIndex(contentEntityObject);

        // Returns the stored row converted to the REST model; the stored value is the one after
        // the modulus in addUserRating.
        return asRating(ratingEntity);
    }

    /**
     * Looks up a row by primary key whatever its ACTIVE flag; the result is null when no row has
     * that id.
     */
    public RatingEntity getRatingEntity(int ratingId) {
        return activeObjects.get(RatingEntity.class, ratingId);
    }

    /**
     * Retrieves the rating value of the current user for the given content and criterion.
     *
     * @param contentEntityObject existing content
     * @param criterionId         criterion id
     * @return the rating value; for likes 100 if liked, otherwise 0; 0 if not rated
     */
    public int getUserRatingValue(
            ContentEntityObject contentEntityObject,
            int criterionId) {
        // if it is a Like, then check for "user key" and consider backup storage.
        // otherwise use the specific anonymous/categoryRating glue.
        if (persistenceService.getSettings().isLikeCategory(criterionId)) {
            // check for logged in user
            if (!RatingUserHelper.isAnonymous()) {
                // lookup user key in Confluence storage
                return likeManager.hasLike(contentEntityObject, AuthenticatedUserThreadLocal.get())
                        ? LIKE_RATING_VALUE : DEFAULT_USER_RATING_VALUE;
            } else {
                // lookup anonymous user key in our custom backup table
                RatingEntity ratingEntity = getUserRating(contentEntityObject.getId(), criterionId, true);
                // without a record the page was not rated
                return ratingEntity == null ? DEFAULT_USER_RATING_VALUE : ratingEntity.getRating();
            }
        } else {
            // if missing, the page was not rated
            RatingEntity ratingEntity = getUserRating(contentEntityObject.getId(), criterionId, true);
            // For a criterion other than the like category, passing true to getUserRating filters
            // nothing, because the CATEGORYID != like condition always holds.
            return ratingEntity != null ? ratingEntity.getRating() : DEFAULT_USER_RATING_VALUE;
        }
    }

    /**
     * Return an rating model as POJO
     */
    public Rating asRating(RatingEntity ratingEntity) {
        // A null entity gives a null result, which is how rate returns null if no row is passed
        // in.
        if (ratingEntity == null) {
            return null;
        }

        Rating rating = new Rating();
        rating.setContentId(ratingEntity.getContentId());
        rating.setRatingId(ratingEntity.getID());

        // 0 is reported for rows without a category, the same id rate uses for a simple rating.
        int categoryId = 0;

        if (ratingEntity.getCategory() != null) {
            CategoryEntity categoryEntity = ratingEntity.getCategory();
            rating.setCriterionName(categoryEntity.getCategoryName());
            rating.setCriterionIcon(categoryEntity.getFontAwesomeIcon());
            categoryId = categoryEntity.getID();
        }

        rating.setCriterionId(categoryId);

        UserItem userItem = new UserItem();
        userItem.setUserKey(ratingEntity.getUserKey());

        // Anonymous rows, rows without a user key and rows whose user is gone are returned without
        // user details or a view check.
        if (!ratingEntity.isAnonymousUser() && (ratingEntity.getUserKey() != null)) {
            // User details are filled only when the rated user still exists. canView reports
            // whether the current user has VIEW permission on that user.
            ConfluenceUser confluenceUser = userAccessor.getUserByKey(
                    new UserKey(ratingEntity.getUserKey())
            );
            if (confluenceUser != null) {
                userItem.setFullName(confluenceUser.getFullName());
                userItem.setUsername(confluenceUser.getName());
                userItem.setCanView(permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),
                        Permission.VIEW,
                        confluenceUser
                ));
            }
        }

        rating.setUserItem(userItem);
        rating.setLastModification(ratingEntity.getLastModification());
        rating.setRatingValue(ratingEntity.getRating());

        return rating;
    }

    /**
     * Clears every entry of all four caches, for all content.
     */
    public void invalidateCaches() {
        userCountCache.removeAll();
        averageCache.removeAll();
        categoryCountCache.removeAll();
        ratingItemCache.removeAll();
    }

    /**
     * Only this content's entries are removed; the count and average caches are keyed by strings,
     * so they are matched by prefix.
     */
    private void invalidateCaches(long contentId) {
        userCountCache.remove(contentId);
        ratingItemCache.remove(contentId);

        // Clears all categories for the page
        invalidateCache(contentId, categoryCountCache);

        // The trailing "_" in the prefix keeps content 42 from matching content 420. "42_3"
        // matches "42_", while "420_3" does not.
        invalidateCache(contentId, averageCache);
    }

    /**
     * Scans every key the cache currently holds and removes those that start with "<contentId>_".
     */
    private void invalidateCache(long contentId, Cache<String, ?> cache) {
        List<String> matchingKeys = getMatchingKeys(contentId + "_", cache.getKeys());
        for (String matchingKey : matchingKeys) {
            cache.remove(matchingKey);
        }
    }

    /**
     * Null or empty key collections yield an empty list, so nothing is removed.
     */
    private static List<String> getMatchingKeys(String prefix, Collection<String> keys) {
        List<String> matchingKeys = new ArrayList<>();
        if ((keys != null) && (keys.size() > 0)) {
            for (String key : keys) {

                if (key.startsWith(prefix)) {
                    matchingKeys.add(key);
                }
            }
        }
        return matchingKeys;
    }

    /**
     * Counts distinct user keys: Confluence likers when a like category is configured, plus users
     * with a positive active row in any category, leaving out the like rows of logged-in users. A
     * user who liked the page and rated 80 counts once, and rows valued 0 are not counted.
     */
    private class UserCountCacheLoader implements CacheLoader<Long, Integer> {
        @Nonnull
        @Override
        public Integer load(@Nonnull Long contentId) {

            Set<String> userKeys = new HashSet<>();
            // The empty list reaches getRatings as every category.
            RatingEntity[] ratings = getRatings(contentId, new ArrayList<>(), false, true);

            Settings settings = persistenceService.getSettings();
            if (settings != null && settings.hasLikeCategory()) {
                ContentEntityObject contentEntityObject = pageManager.getById(contentId);
                List<Like> likes = likeManager.getLikes(contentEntityObject);
                if (likes != null) {
                    for (Like like : likes) {
                        // Each liker's user name is turned into a user key so it merges in the set
                        // with the USER_KEY values of the rating rows.
                        userKeys.add(userAccessor.getUserByName(like.getUsername()).getKey().getStringValue());
                    }
                }
            }

            for (RatingEntity rating : ratings) {
                if (rating.getRating() > 0) {
                    userKeys.add(rating.getUserKey());
                }
            }

            return userKeys.size();
        }
    }

    /**
     * A cache miss runs the loader; a null result is reported as 0.
     */
    public int getUserRatingsCount(long contentId) {
        Integer userRatingsCount = userCountCache.get(contentId);
        return (userRatingsCount != null) ? userRatingsCount : 0;
    }

    private class CategoryCountCacheLoader implements CacheLoader<String, Integer> {
        @Nonnull
        @Override
        public Integer load(@Nonnull String identifier) {
            // The key is parsed as "contentId_categoryId", so "42_3" gives content 42 and category
            // 3.
            String[] partials = identifier.split("_");
            long contentId = Long.parseLong(partials[0]);
            int categoryId = Integer.parseInt(partials[1]);

            Settings settings = persistenceService.getSettings();
            List<Integer> criterionIdAsList = new ArrayList<>();
            criterionIdAsList.add(categoryId);
            // Counts active rows of the category, without the like rows of logged-in users. For
            // the like category, 2 anonymous like rows and 5 Confluence likes give 7.
            int count = getRatings(contentId, criterionIdAsList, false, true).length;

            if (settings != null && settings.isLikeCategory(categoryId)) {
                // Like ratings of logged-in users are skipped above, so add the Confluence likes
                List<Like> likes = likeManager.getLikes(pageManager.getById(contentId));
                if (likes != null) {
                    count += likes.size();
                }
            }

            return count;
        }
    }

    /**
     * The key is built from a long category id, while the loader parses the category part as an
     * int.
     */
    public int getCategoryRatingsCount(long contentId, long categoryId) {
        Integer categoryCount = categoryCountCache.get(contentId + "_" + categoryId);
        return (categoryCount != null) ? categoryCount : 0;
    }

    private class AverageCacheLoader implements CacheLoader<String, Double> {
        @Nonnull
        @Override
        public Double load(@Nonnull String identifier) {
            // The key is parsed the same way as in CategoryCountCacheLoader.
            String[] partials = identifier.split("_");
            long contentId = Long.parseLong(partials[0]);
            int categoryId = Integer.parseInt(partials[1]);

            Settings settings = persistenceService.getSettings();

            // The count comes from the category count cache, which may run that loader during this
            // load.
            int count = getCategoryRatingsCount(contentId, categoryId);

            if (count == 0) {
                // A like category reports 100.0 whenever anything is counted, since a like stands
                // for the value 100.
                return 0.0;
            } else if (settings != null && settings.isLikeCategory(categoryId)) {
                // all are like (=100)
                return 100.0;
            } else {
                // calculate
                List<Integer> criterionIdAsList = new ArrayList<>();
                criterionIdAsList.add(categoryId);
                RatingEntity[] ratingEntities = getRatings(
                        contentId,
                        criterionIdAsList,
                        false, // ratings of all users, not only of the current one
                        true
                );

                // The values of the active rows are summed and divided by the cached count as
                // doubles. For example, rows of 80, 60 and 100 give a count of 3, a sum of 240 and
                // an average of 80.0.
                double sum = Arrays.stream(ratingEntities).map(RatingEntity::getRating)
                        .reduce(DEFAULT_USER_RATING_VALUE, Integer::sum);

                // the average needs to have a result of [0..100]
                return sum / count;
            }
        }
    }

    /**
     * A cache miss runs AverageCacheLoader; a null result is reported as 0.
     */
    public double getRatingAverage(long contentId, long categoryId) {
        Double average = averageCache.get(contentId + "_" + categoryId);
        return (average != null) ? average : 0;
    }

    /**
     * Builds one content's summary from the user count cache and, for each category returned by
     * getCategories(true), from the count and average caches. A summary of N categories may
     * trigger up to 2N further cache loads on a cold cache.
     */
    private class RatingItemCacheLoader implements CacheLoader<Long, RatingItem> {
        @Nonnull
        @Override
        public RatingItem load(@Nonnull Long contentId) {
            int userCount = getUserRatingsCount(contentId);

            // find all categories
            List<CategoryEntity> categories = categoryService.getCategories(true);
            RatingItem ratingItem = new RatingItem(contentId, userCount);

            for (CategoryEntity category : categories) {
                int categoryId = category.getID();
                int ratingCount = getCategoryRatingsCount(contentId, categoryId);
                double averageRating = getRatingAverage(contentId, categoryId);

                ratingItem.addCategoryItem(categoryId, ratingCount, averageRating);
            }

            return ratingItem;
        }
    }

    /**
     * Entries stay cached until invalidateCaches is called for this content or for all content, or
     * until they go unread for 24 hours.
     */
    public RatingItem getRatingItem(Long contentId) {
        return ratingItemCache.get(contentId);
    }
}
