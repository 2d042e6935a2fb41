/*
 * Handles criteria over REST under /criteria: create, update, delete and list. Create and update
 * run the body through SanitizationHelper before CategoryService stores it, treat a returned id of
 * zero or less as failure, and write the criterion to JSON with a Jackson ObjectMapper. Create and
 * delete call RatingService.invalidateCaches after the store changes. Listing turns each stored
 * CategoryEntity into a Criterion pojo so that the plain mapper can serialize it.
 */
package io.syratix.confluence.addons.rate.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.rest.pojo.Criterion;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.RatingService;
import io.syratix.confluence.addons.rate.util.SanitizationHelper;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for managing criteria.
 */
@Path("/criteria")
public class CriterionResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(CriterionResource.class);

    private final CategoryService categoryService;
    private final RatingService ratingService;
    /**
     * Shared by all methods of this instance to turn criteria into JSON strings for response
     * bodies.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public CriterionResource(CategoryService categoryService, RatingService ratingService) {
        this.categoryService = categoryService;
        this.ratingService = ratingService;
    }

    @ReadOnlyAccessAllowed
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addCategory(Criterion criterion) {
        // The sanitized object replaces the argument, so it is both what gets stored and what is
        // echoed back.
        criterion = SanitizationHelper.Companion.sanitizeCriterion(criterion);
        int id = categoryService.addCategory(criterion);
        // A non-positive id counts as a failed insert, and that id itself becomes the body of the
        // 500 response.
        if (id <= 0) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(id).build();
        }

        // Cache clearing happens only after a successful add; the failure branch above returns
        // before reaching it.
        ratingService.invalidateCaches();

        // Echoes the criterion with its new id so the client can address it in later PUT and
        // DELETE calls.
        criterion.setId(id);
        String responseBody;
        try {
            responseBody = mapper.writeValueAsString(criterion);
        } catch (IOException e) {
            // A serialization failure is logged but still answered with a 500 after the criterion
            // has been stored.
            LOGGER.error(e.getMessage(), e);
            return Response.serverError().build();
        }
        return Response.ok(responseBody).build();
    }

    @ReadOnlyAccessAllowed
    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateCategory(@PathParam("id") int criterionID, Criterion criterion) {
        // check id precondition
        if (criterion.getId() != criterionID && criterion.getId() != 0) {
            // A body id of 0 counts as absent. For example, PUT /criteria/5 passes with body id 0
            // or 5, but body id 7 gets 412.
            return Response.status(Response.Status.PRECONDITION_FAILED).entity("{\"error\" : \"provided criterion ids do not match, please provide valid IDs or none in body\"}").build();
        }

        // The path id is authoritative, so a body sent without an id updates the criterion named
        // in the path.
        criterion.setId(criterionID);
        criterion = SanitizationHelper.Companion.sanitizeCriterion(criterion);

        // As with add, an id of zero or less from the store is answered with 500 and the id as the
        // body.
        int id = categoryService.updateCategory(SanitizationHelper.Companion.sanitizeCriterion(criterion));
        if (id <= 0) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(id).build();
        }

        // The response echoes the sanitized request criterion, not a value read back from the
        // store.
        String responseBody;
        try {
            responseBody = mapper.writeValueAsString(criterion);
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }
        return Response.ok(responseBody).build();
    }

    @ReadOnlyAccessAllowed
    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCategory(@PathParam("id") int criterionID) {
        // The outcome of the delete is not inspected; the response is 200 whenever no exception
        // escapes, after the caches are cleared.
        categoryService.deleteCategory(criterionID);
        ratingService.invalidateCaches();
        return Response.ok().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCategories(@DefaultValue("true") @QueryParam("onlyActive") Boolean onlyActive) {
        // onlyActive defaults to true when the query parameter is absent; ?onlyActive=false passes
        // false through to CategoryService.
        List<CategoryEntity> categories = categoryService.getCategories(onlyActive);

        // convert ActiveObject to pojo to use default mapper instead of AO mapper
        Stream<Criterion> criteria = categories.stream()
                .map(category -> {
                    // Copies each entity field to its pojo counterpart; for example,
                    // getFontAwesomeIcon feeds setFontawesome and getCategoryName feeds setName.
                    Criterion criterion = new Criterion();
                    criterion.setId(category.getID());
                    criterion.setName(category.getCategoryName());
                    criterion.setDescription(category.getDescription());
                    criterion.setEnabled(category.isEnabled());
                    criterion.setOrder(category.getOrder());
                    criterion.setFontawesome(category.getFontAwesomeIcon());
                    criterion.setContentLabelFilter(category.getContentLabelFilter());
                    criterion.setSpaceLabelFilter(category.getSpaceLabelFilter());
                    return criterion;
                });
        try {
            // The stream is lazy, so the mapping above runs inside toArray here. An exception from
            // either mapping or writing therefore yields a bare 500 without a body.
            return Response.ok(mapper.writeValueAsString(criteria.toArray())).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }
}
