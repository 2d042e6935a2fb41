/*
 * Reads and writes the plugin settings over /settings as JSON. GET serializes the stored Settings
 * with Jackson, or a freshly constructed Settings when nothing is stored. POST checks each
 * comma-separated statistic user group against GroupManager, stores the settings, clears the
 * RatingService caches and then answers through getSettings. The client therefore receives the
 * settings as read back from persistence.
 */
package io.syratix.confluence.addons.rate.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;
import io.syratix.confluence.addons.rate.service.RatingService;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST resource for getting and setting the add-on settings
 */
@Path("/settings")
@Produces({APPLICATION_JSON})
public class SettingsResource {

    private final PersistenceService persistenceService;
    private final RatingService ratingService;
    private final GroupManager groupManager;
    private final I18nResolver i18nResolver;
    // A single Jackson mapper is reused for every request; Jackson mappers are safe to share once
    // configured.
    private final ObjectMapper mapper = new ObjectMapper();

    public SettingsResource(PersistenceService persistenceService, RatingService ratingService,
            GroupManager groupManager, I18nResolver i18nResolver) {
        this.persistenceService = persistenceService;
        this.ratingService = ratingService;
        this.groupManager = groupManager;
        this.i18nResolver = i18nResolver;
    }

    @GET
    public Response getSettings() {
        // Null when nothing has been stored yet; the defaults of new Settings() are returned
        // instead.
        Settings settings = persistenceService.getSettings();
        if(settings == null) {
            settings = new Settings();
        }
        try {
            // Serializes to a JSON string here; any serialization failure gives an empty 500
            // response.
            return Response.ok(mapper.writeValueAsString(settings)).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    @ReadOnlyAccessAllowed
    @POST
    @Consumes({APPLICATION_JSON})
    public Response setSettings(Settings settings) {
        // Group validation runs only when settings are present and the group list is not blank.
        if(settings != null && StringUtils.isNotBlank(settings.getStatisticUserGroups())) {
            // A value such as "a, b" splits into "a" and " b", and each entry is trimmed before
            // the lookup.
            List<String> statisticUserGroups = Arrays.asList(settings.getStatisticUserGroups().split(","));

            for (String statisticUserGroup : statisticUserGroups) {
                try {
                    // The first unknown group ends the request with 400 naming it, and nothing is
                    // stored.
                    if(groupManager.getGroup(statisticUserGroup.trim()) == null) {

                        return Response.status(Response.Status.BAD_REQUEST).entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.userGroup.inputField.error") + " " + statisticUserGroup.trim()).build();
                    }
                } catch (EntityException e) {
                    // A lookup failure in the user backend also gives 400, with a generic
                    // localized message.
                    return Response.status(Response.Status.BAD_REQUEST).entity(i18nResolver.getText("io.syratix.confluence.addons.rate.admin.config.delete-feedback.error")).build();
                }
            }
        }
        persistenceService.setSettings(settings);
        // Clears the rating caches after storing, so later rating requests work under the new
        // settings.
        ratingService.invalidateCaches();
        return getSettings();
    }

}
