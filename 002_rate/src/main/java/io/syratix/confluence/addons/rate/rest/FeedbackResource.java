/*
 * Handles feedback on ratings over REST under /feedback: adding, reading, modifying and deleting
 * single items, plus a date-range bulk delete and a CSV export. Adding works only when the stored
 * settings select the feedback management collector. It attaches the feedback to the caller's own
 * rating, first creating a zero-value rating when the feedback names criterion 0. Changes to
 * single items pass isRatingAuthorOrAdmin, which accepts admins and the user whose key matches the
 * rating's user key. The two range endpoints require an admin and parse dates with convertDate,
 * widening the end to the last millisecond of its day.
 */
package io.syratix.confluence.addons.rate.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.confluence.addons.rate.ao.RatingEntity;
import io.syratix.confluence.addons.rate.rest.pojo.FeedbackItem;
import io.syratix.confluence.addons.rate.rest.pojo.Rating;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.FeedbackService;
import io.syratix.confluence.addons.rate.service.PersistenceService;
import io.syratix.confluence.addons.rate.service.RatingService;
import io.syratix.confluence.addons.rate.util.RatingUserHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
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

@Path("/feedback")
@Produces({MediaType.APPLICATION_JSON})
public class FeedbackResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackResource.class);

    /**
     * Rating value of the pseudo rating created for feedback that is given without a rating.
     */
    private static final int DEFAULT_FEEDBACK_RATING_VALUE = 0;

    /**
     * dateFormat: yyyy-MM-dd for deletion/export
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * end time of a day in milliseconds
     */
    private static final int DAY_END_TIME = 86399999;

    // Services injected through the constructor; UserManager and PageManager are imported host
    // components, the others come from the plugin.
    private final FeedbackService feedbackService;
    private final RatingService ratingService;
    private final PersistenceService persistenceService;
    private final UserManager userManager;
    private final PageManager pageManager;
    private final I18nResolver i18nResolver;

    public FeedbackResource(
            FeedbackService feedbackService,
            RatingService ratingService,
            PersistenceService persistenceService,
            @ComponentImport UserManager userManager,
            @ComponentImport PageManager pageManager,
            I18nResolver i18nResolver
    ) {
        this.feedbackService = feedbackService;
        this.ratingService = ratingService;
        this.persistenceService = persistenceService;
        this.userManager = userManager;
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
    }

    @ReadOnlyAccessAllowed
    @AnonymousAllowed
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addFeedback(FeedbackItem feedbackItem) {
        // Settings are read once and used both for the collector check and for resolving the
        // current user key further down.
        Settings settings = persistenceService.getSettings();

        // Any other collector type is answered with 404, so the endpoint behaves as absent.
        if (settings.getFeedbackCollectorType() != Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Validate input
        if (feedbackItem.getRating() == null
            || feedbackItem.getRating().getCriterionId() < 0
            || feedbackItem.getMessage() == null || feedbackItem.getMessage().length() == 0) return Response.status(Response.Status.BAD_REQUEST).build();

        // After validation, criterion 0 selects the pseudo rating path, and any positive criterion
        // id selects the caller's existing rating.
        Rating rating;

        // Special case: no rating but feedback creates pseudo rating with value 0
        if (feedbackItem.getRating().getCriterionId() == 0) {

            // create pseudo rating entry and assign pseudo rating to feedback item
            ContentEntityObject entityObject = pageManager.getById(feedbackItem.getRating().getContentId());
            // Stores a new rating for the page found by the request's content id, passing 0 for
            // both the criterion argument and the value; the feedback then attaches to that stored
            // rating.
            rating = ratingService.rate(entityObject, 0, DEFAULT_FEEDBACK_RATING_VALUE);

        } else {

            // otherwise feedback to an actual rating
            RatingEntity ratingEntity = ratingService.getUserRating(feedbackItem.getRating().getContentId(), feedbackItem.getRating().getCriterionId(), false);
            // Looks up the rating for the content and criterion with false as the third argument,
            // then converts the entity into the Rating pojo.
            rating = ratingService.asRating(ratingEntity);

        }
        // A missing rating is answered with 403 rather than 404.
        if (rating == null) {
            LOGGER.warn("Rating for feedback was not found.");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The request's rating is replaced by the stored one, so the ownership check below
        // compares the stored rating's user key.
        feedbackItem.setRating(rating);

        // allow feedback only for own ratings
        if (!rating.getUserItem().getUserKey().equals(RatingUserHelper.getCurrentUserKey(settings))) {
            // Reached when the stored rating's user key differs from the key RatingUserHelper
            // derives from the settings for the current caller.
            LOGGER.warn("User {} tried to give a feedback for another users rating {}", RatingUserHelper.getCurrentUserKey(settings), rating.getRatingId());
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // write feedback and create DTO
        feedbackItem = feedbackService.addFeedback(rating.getRatingId(), feedbackItem.getMessage());

        // Returns the item built by FeedbackService.addFeedback, which has replaced the request
        // object.
        return Response.ok(feedbackItem).build();
    }

    @ReadOnlyAccessAllowed
    @PUT
    public Response modifyFeedback(FeedbackItem feedbackItem) {
        // Authorization is decided on the stored item's rating; the request body supplies only the
        // id and the new message, read and archived values.
        FeedbackItem storedFeedbackItem = feedbackService.getFeedback(feedbackItem.getId());
        if (storedFeedbackItem == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!isRatingAuthorOrAdmin(storedFeedbackItem)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The response is the item returned by the service, not the request body.
        feedbackItem = feedbackService.modifyFeedback(feedbackItem.getId(), feedbackItem.getMessage(), feedbackItem.isRead(), feedbackItem.isArchived());
        return Response.ok(feedbackItem).build();
    }

    @GET
    @Path("/{feedbackId}")
    public Response getFeedback(@PathParam("feedbackId") int feedbackId) {
        FeedbackItem feedbackItem = feedbackService.getFeedback(feedbackId);
        return Response.ok(feedbackItem).build();
    }

    @ReadOnlyAccessAllowed
    @PUT
    @Path("/{feedbackId}/{fieldName}")
    public Response modifyFeedback(@PathParam("feedbackId") int feedbackId, @PathParam("fieldName") String fieldName, String fieldValue) {
        // Only "archived" and "read" are accepted; any other field name is answered with 400
        // before any lookup.
        if (!fieldName.equals("archived") && !fieldName.equals("read")) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        FeedbackItem feedbackItem = feedbackService.getFeedback(feedbackId);
        if (feedbackItem == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!isRatingAuthorOrAdmin(feedbackItem)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The raw request body is the new value. Exactly "true" sets the flag; anything else, such
        // as "TRUE" or a quoted JSON string, clears it.
        if (fieldName.equals("archived")) {
            feedbackItem.setArchived(fieldValue.equals("true"));
        }
        if (fieldName.equals("read")) {
            feedbackItem.setRead(fieldValue.equals("true"));
        }
        // The stored message and the other flag are written back unchanged, so only the named
        // field changes.
        feedbackService.modifyFeedback(feedbackId, feedbackItem.getMessage(), feedbackItem.isRead(), feedbackItem.isArchived());
        return Response.ok(feedbackItem).build();
    }

    @GET
    public Response getFeedback(@QueryParam("contentId") long contentId) {
        // contentId comes from the query string; the service returns all feedback for that content
        // as an array.
        FeedbackItem[] feedbackItems = feedbackService.getContentFeedback(contentId);
        return Response.ok(feedbackItems).build();
    }

    @ReadOnlyAccessAllowed
    @DELETE
    @Path("/{feedbackId}")
    public Response deleteFeedback(@PathParam("feedbackId") int feedbackId) {
        FeedbackItem feedbackItem = feedbackService.getFeedback(feedbackId);
        if (feedbackItem != null && !isRatingAuthorOrAdmin(feedbackItem)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        feedbackService.deleteFeedback(feedbackId);
        return Response.ok().build();
    }

    @ReadOnlyAccessAllowed
    @POST
    @Path("/delete")
    public Response deleteFeedback(@QueryParam("start") String start, @QueryParam("end") String end) {
        // Only an authenticated admin may delete by range; an anonymous caller has no user key and
        // gets 403.
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
            LOGGER.debug("User has no permission to delete.");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Missing or empty bounds get 400 with a localized message.
        if (start == null || start.isEmpty() || end == null || end.isEmpty()) {
            LOGGER.debug("Startdate or enddate is null or empty.");
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.empty.error")).build();
        }

        long millisStart, millisEnd;
        try {
            millisStart = convertDate(start);
            // Start is midnight of its day and end is shifted by DAY_END_TIME, 24*60*60*1000 - 1 =
            // 86,399,999 ms, to the last millisecond of its day. Both named days are therefore
            // included, and equal start and end cover one whole day.
            millisEnd = convertDate(end) + DAY_END_TIME;
        } catch (ParseException e) {
            LOGGER.debug("Startdate or enddate has wrong format.");
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.format.error")).build();
        }
        // Bounds are passed as epoch milliseconds, widened as computed above.
        feedbackService.deleteFeedbacks(millisStart, millisEnd);
        return Response.ok().build();
    }

    @GET
    @Path("/export")
    public Response exportFeedback(@QueryParam("start") String start, @QueryParam("end") String end) {
        // Same admin, presence and format checks as the range delete, in the same order.
        if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
            LOGGER.debug("User has no permission to export.");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (start == null || start.isEmpty() || end == null || end.isEmpty()) {
            LOGGER.debug("Startdate or enddate is null or empty.");
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.empty.error")).build();
        }

        long millisStart, millisEnd;
        try {
            millisStart = convertDate(start);
            millisEnd = convertDate(end) + DAY_END_TIME;
        } catch (ParseException e) {
            LOGGER.debug("Startdate or enddate has wrong format.");
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.dateException.format.error")).build();
        }

        // The export runs only when the container writes the body, after this method has returned.
        // The lambda can capture millisStart and millisEnd because each is assigned exactly once.
        StreamingOutput fileStream = output -> {
            try {
                feedbackService.exportFeedback(millisStart, millisEnd, output);
                output.flush();
            } catch (Exception e) {
                LOGGER.error("Exception occurs while exporting.", e);
                // Wrapped because StreamingOutput.write may throw only IOException and
                // WebApplicationException.
                throw new WebApplicationException(e);
            }
        };
        // The attachment disposition has clients save the body under the name export-feedback.csv.
        return Response.ok(fileStream, MediaType.APPLICATION_OCTET_STREAM)
                .header("content-disposition","attachment; filename = export-feedback.csv").build();
    }

    /**
     * Feedback is changed or deleted only by the author of the rating it belongs to, or by an admin.
     */
    private boolean isRatingAuthorOrAdmin(FeedbackItem feedbackItem) {
        // Admins pass before any rating is examined.
        UserKey userKey = userManager.getRemoteUserKey();
        if (userKey != null && userManager.isAdmin(userKey)) {
            return true;
        }
        Rating rating = feedbackItem.getRating();
        // A non-admin is refused when the item has no rating; otherwise the key RatingUserHelper
        // derives from the settings must equal the rating's user key.
        return rating != null && RatingUserHelper.getCurrentUserKey(persistenceService.getSettings()).equals(rating.getUserItem().getUserKey());
    }

    // Parses yyyy-MM-dd into epoch milliseconds at the start of that day in the JVM default time
    // zone. The parse is lenient, so an out-of-range month or day rolls over, and text after the
    // date is ignored. Text that does not match throws ParseException, which the callers answer
    // with 400.
    private long convertDate(String dateString) throws ParseException {
        // A copy for each call, as a DateFormat must not be shared between threads
        Date date = ((DateFormat) DATE_FORMAT.clone()).parse(dateString);
        return date.getTime();
    }
}
