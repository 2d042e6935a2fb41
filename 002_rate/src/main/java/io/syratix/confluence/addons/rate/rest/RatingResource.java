/*
 * Serves the JSON endpoints under /rating: reading a page's ratings per category, submitting a
 * rating, listing the users who rated most recently, and admin deletion and CSV export of ratings
 * within a date range. Endpoints that take a content id look it up through PageManager and then
 * call getPreconditionErrorResponse. Only a null result from that check lets the request go on.
 * Listing and submitting both finish in buildRatingsResponseMap, which joins the categories for
 * the content with the aggregated counts and the caller's own value. The date-range endpoints
 * parse yyyy-MM-dd strings with convertDate and push the end date to the last millisecond of that
 * day.
 */
package io.syratix.confluence.addons.rate.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.ao.RatingEntity;
import io.syratix.confluence.addons.rate.rest.pojo.CategoryItem;
import io.syratix.confluence.addons.rate.rest.pojo.CategoryRating;
import io.syratix.confluence.addons.rate.rest.pojo.Rating;
import io.syratix.confluence.addons.rate.rest.pojo.RatingItem;
import io.syratix.confluence.addons.rate.rest.pojo.RatingUserItems;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.rest.pojo.UserItem;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.PersistenceService;
import io.syratix.confluence.addons.rate.service.RatingService;
import io.syratix.confluence.addons.rate.service.StatisticService;
import io.syratix.confluence.addons.rate.util.FontAwesome4to5Helper;
import io.syratix.confluence.addons.rate.util.LimitedSizeListMap;
import io.syratix.confluence.addons.rate.util.RatingUserHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.PRECONDITION_FAILED;

/**
 * REST resource for adding and retrieving ratings
 */
@Path("/rating")
@Produces({APPLICATION_JSON})
public class RatingResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RatingResource.class);
    // Keys of the map built by buildRatingsResponseMap, which becomes the JSON object sent to the
    // client.
    private static final String RATING_KEY_ITEMS = "items";
    private static final String RATING_KEY_USER_COUNT = "userCount";
    private static final String RATING_KEY_CURRENT_RATING = "rating";
    // Shared pattern holder; convertDate only ever parses with a clone of it.
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    // 24 × 60 × 60 × 1000 − 1 = 86,399,999 ms, the last millisecond of a day. Adding it to an end
    // date's midnight makes the range cover that whole day.
    private static final int DAY_END_TIME = 86399999;
	// Upper bound for the limit parameter of getLatestUsers.
	public static final int LAST_USER_ITEMS_LIMIT = 10;

    private final CategoryService categoryService;
    private final RatingService ratingService;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final StatisticService statisticService;
    private final PersistenceService persistenceService;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;

    // The @ComponentImport parameters are host-application components; the rest are services from
    // this plugin.
    public RatingResource(CategoryService categoryService, RatingService ratingService, StatisticService statisticService,
            PersistenceService persistenceService, @ComponentImport PageManager pageManager,
            @ComponentImport PermissionManager permissionManager, @ComponentImport UserManager userManager,
            I18nResolver i18nResolver) {
        this.categoryService = categoryService;
        this.ratingService = ratingService;
        this.statisticService = statisticService;
        this.persistenceService = persistenceService;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
        this.i18nResolver = i18nResolver;
    }

    @GET
    @AnonymousAllowed
    @Path("/list")
    public Response getRating(@QueryParam("contentId") long contentId) {
        // Returns null for an unknown id, and the precondition check turns that into 404.
        ContentEntityObject contentEntityObject = pageManager.getById(contentId);
        // false because this is a read: the anonymous-vote setting is not consulted.
        Response errorResponse = getPreconditionErrorResponse(contentEntityObject, false);
        if (errorResponse != null) {
            return errorResponse;
        }
        // Holds because a null object would already have produced a 404 from the precondition
        // check.
        assert contentEntityObject != null;
        // Passing null leaves the "rating" key out of the response.
        Map<String, Object> responseMap = buildRatingsResponseMap(contentEntityObject, null);
        return Response.ok(responseMap).build();
    }

    @ReadOnlyAccessAllowed
    @POST
    @AnonymousAllowed
    @Path("/add")
    @Consumes({APPLICATION_JSON})
    public Response addRating(Rating rating) {
        ContentEntityObject contentEntityObject = pageManager.getById(rating.getContentId());
        // true adds the check that anonymous users may vote, on top of the read checks.
        Response errorResponse = getPreconditionErrorResponse(contentEntityObject, true);
        if (errorResponse != null) {
            return errorResponse;
        }
        if (!categoryService.getCriterion(rating.getCriterionId()).isEnabled()) {
            return Response.status(PRECONDITION_FAILED).entity("{\"error\": \"criterion is disabled\"}").build();
        }
        // Refusal needs all three: the caller is anonymous, the criterion is set up as a like
        // category, and the settings are missing or forbid anonymous likes.
        if (RatingUserHelper.isAnonymous() && isLikeCategory(rating.getCriterionId()) && anonymousLikeDisabled()) {
            return Response.status(FORBIDDEN).entity("{\"error\": \"anonymous users cannot like\"}").build();
        }
        // The rating returned by the service replaces the request body and is echoed under the
        // "rating" key.
        rating = ratingService.rate(contentEntityObject, rating.getCriterionId(), rating.getRatingValue());
        assert contentEntityObject != null;
        Map<String, Object> responseMap = buildRatingsResponseMap(contentEntityObject, rating);
        return Response.ok(responseMap).build();
    }

	@AnonymousAllowed
	@GET
	@Path("{contentId}/latestUsers")
	public Response getLatestUsers(@PathParam("contentId") long contentId, @QueryParam("limit") int limit) {
		// Values below 0 or above 10 become 10, so -3 and 25 both give 10. A limit of 0, which is
		// also what a missing query parameter gives, passes through unchanged.
		if (limit < 0 || limit > LAST_USER_ITEMS_LIMIT) {
			limit = LAST_USER_ITEMS_LIMIT;
		}
		// Anonymous callers get an empty JSON array without any content check, not a
		// RatingUserItems object.
		if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
			return Response.ok(new ArrayList<Rating>()).build();
		} else {
			Response errorResponse = getPreconditionErrorResponse(pageManager.getById(contentId), false);
			if (errorResponse != null) {
				return errorResponse;
			}
			LinkedHashMap<Integer, List<Rating>> criteriaLastRatings = new LinkedHashMap<>();
			Map<Integer, Integer> criteriaTotalUserCounts = new HashMap<>();
			// For each category, collects its latest ratings and its total rating count under the
			// category id.
			List<CategoryEntity> criteria = categoryService.getCategories(true, contentId);
			for (CategoryEntity criterion : criteria) {
				List<Rating> ratings = new ArrayList<>();
				// When the setting hides rating users, each category keeps an empty list, but its
				// count is still gathered below.
				if (!persistenceService.getSettings().isHideRatingResultUsers()) {
					RatingEntity[] ratingEntities = ratingService.getLastRatings(contentId, criterion.getID(), limit);
					for (RatingEntity ratingEntity : ratingEntities) {
						// Entities that asRating cannot convert come back as null and are dropped.
						Rating rating = ratingService.asRating(ratingEntity);
						if (rating != null) {
							ratings.add(rating);
						}
					}
				}
				// The single-entry map is merged in. The LinkedHashMap keeps the order of the
				// categories as returned, and later grouping iterates in that order.
				criteriaLastRatings.putAll(addCriteriaRatings(criterion.getID(),
						ratings));
				criteriaTotalUserCounts.putAll(addCount(criterion.getID(),
						ratingService.getCategoryRatingsCount(contentId, criterion.getID())));
			}
			// One answer for all criteria, built once every criterion is in the maps
			int totalUserCounts = ratingService.getUserRatingsCount(contentId);
			LimitedSizeListMap<Integer, UserItem> criteriaLastUserItems = getCriteriaLastUserItems(criteriaLastRatings);
			List<UserItem> lastUserItems = getLastUserItems(criteriaLastRatings, limit);
			RatingUserItems ratingUserItems = new RatingUserItems(totalUserCounts, criteriaLastUserItems, lastUserItems,
					criteriaTotalUserCounts);
			return Response.ok(ratingUserItems).build();
		}
	}

    @ReadOnlyAccessAllowed
    @POST
    @Path("/delete")
    public Response resetRatings(@QueryParam("start") String start, @QueryParam("end") String end) {
        // Anonymous callers have no user key and get 403, as do non-admins.
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
            LOGGER.debug("User has no permission to delete.");
            return Response.status(FORBIDDEN).build();
        }

        // Both bounds are required. Missing or empty ones give 400 with a localized message.
        if (start == null || start.isEmpty() || end == null || end.isEmpty()) {
            LOGGER.debug("Startdate or enddate is null or empty.");
            return Response.status(BAD_REQUEST).entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.empty.error")).build();
        }

        long millisStart;
        long millisEnd;

        try {
            millisStart = convertDate(start);
            // A start and end on the same day span from that day's midnight to 23:59:59.999.
            millisEnd = convertDate(end) + DAY_END_TIME;
        } catch (ParseException e) {
            LOGGER.debug("Startdate or enddate has wrong format.");
            return Response.status(BAD_REQUEST).entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.format.error")).build();
        }

        // Deletes every rating whose time falls in the inclusive window computed above.
        ratingService.deleteRatings(millisStart, millisEnd);
        return Response.ok().build();
    }

    /**
     * Export the ratings within the given date range.
     *
     * @param activeStatisticPages passed on to the export.
     * @return Response with export data.
     */
    @GET
    @Path("/export")
    public Response exportRatings(@QueryParam("start") String start, @QueryParam("end") String end,
                                  @QueryParam("active") boolean activeStatisticPages) {

        //check if user has permission to export
        if (!statisticService.hasGlobalStatisticPermissions(userManager.getRemoteUserKey())) {
            LOGGER.debug("User has no permission to export.");
            return Response.status(FORBIDDEN).build();
        }

        // Same date validation and range calculation as resetRatings.
        if (start == null || start.isEmpty() || end == null || end.isEmpty()) {
            LOGGER.debug("Startdate or enddate is null or empty.");
            return Response.status(BAD_REQUEST).entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.empty.error")).build();
        }

        long millisStart;
        long millisEnd;

        try {
            millisStart = convertDate(start);
            millisEnd = convertDate(end) + DAY_END_TIME;
        } catch (ParseException e) {
            LOGGER.debug("Startdate or enddate has wrong format.");
            return Response.status(BAD_REQUEST).entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.format.error")).build();
        }


        // The lambda runs only when the response body is written, after this method has returned.
        // Export failures are logged and rethrown as WebApplicationException rather than returned
        // as one of the 400 responses above.
        StreamingOutput fileStream = output -> {
            try {
                ratingService.exportRatings(millisStart, millisEnd, activeStatisticPages, output);
                output.flush();
            } catch (Exception e) {
                LOGGER.error("Exception occurs while exporting.", e);
                throw new WebApplicationException(e);
            }
        };

        // A binary body with an attachment disposition makes browsers save it as
        // export-ratings.csv.
        return Response
                .ok(fileStream, MediaType.APPLICATION_OCTET_STREAM)
                .header("content-disposition", "attachment; filename = export-ratings.csv")
                .build();

    }

    // Parses a yyyy-MM-dd string to epoch milliseconds at midnight in the JVM's default time zone.
    // Input that does not match throws ParseException, which callers turn into 400.
    private long convertDate(String dateString) throws ParseException {
        // A copy for each call, as a DateFormat must not be shared between threads
        Date date = ((DateFormat) DATE_FORMAT.clone()).parse(dateString);
        return date.getTime();
    }

	// Wraps one category's ratings in a new single-entry map so getLatestUsers can merge it with
	// putAll.
	public LinkedHashMap<Integer, List<Rating>> addCriteriaRatings(Integer criterionId, List<Rating> ratings) {
		LinkedHashMap<Integer, List<Rating>> criteriaLastRatings = new LinkedHashMap<>();
		criteriaLastRatings.put(criterionId, ratings);
		return criteriaLastRatings;
	}

	// Same single-entry wrapping for a category's rating count.
	public Map<Integer, Integer> addCount(Integer criterionId, Integer count) {
		Map<Integer, Integer> criteriaTotalUserCounts = new HashMap<>();
		criteriaTotalUserCounts.put(criterionId, count);
		return criteriaTotalUserCounts;
	}

	// Groups each rating's user item under its category id, keeping the category order of the
	// input map and the rating order inside each list.
	public LimitedSizeListMap<Integer, UserItem> getCriteriaLastUserItems(
			LinkedHashMap<Integer, List<Rating>> criteriaLastRatings) {
		LimitedSizeListMap<Integer, UserItem> criteriaLastUserItems = new LimitedSizeListMap<>();
		for (Integer criterionId : criteriaLastRatings.keySet()) {
			List<Rating> criterionLastRatings = criteriaLastRatings.get(criterionId);
			for (Rating criterionLastRating : criterionLastRatings) {
				criteriaLastUserItems.append(criterionId, criterionLastRating.getUserItem());
			}
		}
		return criteriaLastUserItems;
	}

	// Pools the ratings of all categories, sorts them, and collects distinct user items in sorted
	// order until limit users are found. With limit 2 and sorted users A, B, A, C: A is added
	// (index 1 becomes 2), then B matches index 2 and the loop stops, giving [A, B]. With limit 0
	// the index never equals the limit, so every distinct user is returned.
	public List<UserItem> getLastUserItems(LinkedHashMap<Integer, List<Rating>> criteriaLastRatings, int limit) {
		List<UserItem> lastUserItems = new ArrayList<>();
		int index = 1;
		List<Rating> criteriaRatings = new ArrayList<>();
		for (List<Rating> criterionLastRating : criteriaLastRatings.values()) {
			criteriaRatings.addAll(criterionLastRating);
		}
		// The order comes from Rating's natural ordering; the earliest entries after sorting are
		// the ones kept.
		Collections.sort(criteriaRatings);
		for (Rating criterionLastRating : criteriaRatings) {
			// Duplicates are detected with UserItem equality, so a user who rated several
			// categories appears once.
			if (lastUserItems.contains(criterionLastRating.getUserItem())) {
				continue;
			} else {
				lastUserItems.add(criterionLastRating.getUserItem());
				if (index == limit) {
					break;
				}
				index++;
			}
		}
		return lastUserItems;
	}

    // Returns null when the request may proceed, otherwise the error response. Both unknown
    // content and missing view permission give 404, so the two cases look the same to the caller.
    private Response getPreconditionErrorResponse(ContentEntityObject contentEntityObject, Boolean isVote) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (contentEntityObject == null) {
            LOGGER.warn("User '{}' tried to access non-existent content", confluenceUser == null ? "Anonymous" : confluenceUser.getKey());
            return Response.status(NOT_FOUND).build();
        } else {
            long contentId = contentEntityObject.getId();
            // No thread-local user means an anonymous request, which the plugin settings must
            // allow.
            if (confluenceUser == null) {
                Settings settings = persistenceService.getSettings();
                if (!settings.hasAnonymousAccess()) {
                    LOGGER.warn("Anonymous user is not allowed to access content ratings");
                    return Response.status(FORBIDDEN).build();
                }
                // Voting anonymously needs the stricter setting in addition to anonymous access.
                if(isVote && !settings.hasAnonymousAccessAndVote()) {
                    LOGGER.warn("Anonymous user is not allowed to vote content {}", contentId);
                    return Response.status(FORBIDDEN).build();
                }
            }
            // Checked for every caller, anonymous or not, against Confluence's VIEW permission on
            // the content.
            if (!permissionManager.hasPermission(confluenceUser, Permission.VIEW, contentEntityObject)) {
                LOGGER.warn("User '{}' is not allowed to access content {}", confluenceUser == null ? "Anonymous" : confluenceUser.getKey(), contentId);
                return Response.status(NOT_FOUND).build();
            }
            return null;
        }
    }

    // Missing settings count as "not a like category".
    private boolean isLikeCategory(int categoryId) {
        Settings settings = persistenceService.getSettings();
        return (settings != null && settings.isLikeCategory(categoryId));
    }

    // Missing settings count as "anonymous likes disabled".
    private boolean anonymousLikeDisabled() {
        Settings settings = persistenceService.getSettings();
        return (settings == null || !settings.isAnonymousLike());
    }

    // Produces the userCount, items and, when rating is not null, the rating entries. Aggregates
    // come from one RatingItem fetched per content.
    private Map<String, Object> buildRatingsResponseMap(ContentEntityObject contentEntityObject, Rating rating) {
        Map<String, Object> ratings = new HashMap<>();
        List<CategoryRating> categoryRatings = new ArrayList<>();
        RatingItem ratingItem = ratingService.getRatingItem(contentEntityObject.getId());

        for (CategoryEntity category : categoryService.getCategories(true, contentEntityObject.getId())) {
            int categoryId = category.getID();
            // Hides like categories from anonymous users whenever addRating would refuse their
            // like, so they are not shown a control they cannot use.
            if(isLikeCategory(categoryId) && RatingUserHelper.isAnonymous() && anonymousLikeDisabled()) {
                continue;
            }
            // The calling user's own value for this category, sent alongside the aggregates.
            int currentUserRatingValue = ratingService.getUserRatingValue(contentEntityObject, categoryId);
            categoryRatings.add(buildCategoryRating(category, ratingItem.getCategoryItem(categoryId), currentUserRatingValue));
        }

        ratings.put(RATING_KEY_USER_COUNT, ratingItem.getUserCount());
        ratings.put(RATING_KEY_ITEMS, categoryRatings);
        if (rating != null) {
            ratings.put(RATING_KEY_CURRENT_RATING, rating);
        }

        return ratings;
    }

    private CategoryRating buildCategoryRating(CategoryEntity category, CategoryItem categoryItem, int currentUserRating) {
        // Passes the stored icon name through FontAwesome4to5Helper before it is sent to the
        // client.
        String icon = FontAwesome4to5Helper.migrate(category.getFontAwesomeIcon());
        return new CategoryRating(category.getID(), category.getCategoryName(), category.getDescription(), icon, currentUserRating, categoryItem.getCount(), categoryItem.getAverage());
    }
}
