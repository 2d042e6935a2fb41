/*
 * REST endpoints under /achievements that create, update, delete and list achievements through
 * AchievementService, plus lookups that feed a Select2 autocomplete field. As a FormController
 * subclass it also serves the inherited getForm and saveForm hooks, which go to the same service.
 * saveForm picks add or update by whether the uuid is blank. Bodies are JSON written with the
 * inherited MAPPER. Add and update share buildAchievementResponse, which answers a result with no
 * uuid with 412.
 */
package io.syratix.confluence.addons.awards.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.rest.entities.controller.FormController;
import io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2.AutocompleteOption;
import io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2.AutocompleteResults;
import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.services.AchievementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;

@Path("/achievements")
@Produces({ MediaType.APPLICATION_JSON })
public class AchievementResource extends FormController {

	private final AchievementService achievementService;

	public AchievementResource(AchievementService achievementService, @ComponentImport I18nResolver i18nResolver, @ComponentImport UserManager userManager) {
		super(i18nResolver, userManager, Achievement.class);
		this.achievementService = achievementService;
	}

	/**
	 * Used for the Select2 rich select gadget forms field
	 */
	@GET
	@Path("/autocomplete/{uuid}")
	public Response getAutocompleteOption(@PathParam("uuid") String uuid) {
		// An unknown uuid gives 404 with an empty body. Otherwise the private overload turns the
		// achievement into a single option.
		final Achievement achievement = achievementService.getAchievement(uuid, true);
		if (achievement == null) {
			return Response.status(Response.Status.NOT_FOUND).entity(null).build();
		}
		try {
	     	return Response.ok(MAPPER.writeValueAsString(getAutocompleteOption(achievement))).build();
		} catch (JsonProcessingException e) {
			return Response.serverError().build();
		}
	}

	/**
	 * Used for the Select2 rich select gadget forms field
	 */
	@GET
	@Path("/autocomplete/")
	public Response getAutocompleteAchievements(@QueryParam("term") String term) {
		// Only BADGE achievements are offered, narrowed by the typed term. A null list from the
		// service falls through to a 200 with no body, not an empty result set.
		final List<Achievement> achievements = achievementService.getAchievements(true, AchievementType.BADGE, term);
		if (achievements != null) {
			List<AutocompleteOption> autocompleteOptions = new ArrayList<AutocompleteOption>();
			// Each achievement becomes one option through the private helper below, which escapes
			// and decorates the label.
			achievements.forEach(achievement -> autocompleteOptions.add(getAutocompleteOption(achievement)));
			try {
		     	return Response.ok(MAPPER.writeValueAsString(new AutocompleteResults(autocompleteOptions))).build();
			} catch (Exception e) {
				return Response.serverError().build();
			}
		}
		return Response.ok().build();
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response addAchievement(Achievement achievement) {
		Achievement newAchievement = achievementService.addAchievement(achievement);
		return buildAchievementResponse(newAchievement);
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response updateAchievement(Achievement achievement) {
		Achievement updatedAchievement = achievementService.updateAchievement(achievement);
		return buildAchievementResponse(updatedAchievement);
	}

	@DELETE
	@Path("/{uuid}")
	public Response deleteAchievement(@PathParam("uuid") String uuid) {
		achievementService.deleteAchievement(uuid);
		return Response.ok(null).build();
	}

	@GET
	public Response getAchievements(@QueryParam("includeDisabled") Boolean includeDisabled, @QueryParam("type") String type) {
		// A missing includeDisabled counts as false. Any type other than the exact string "MEDAL"
		// selects BADGE, so "medal" or no type at all gives badges.
		List<Achievement> achievements = achievementService.getAchievements(includeDisabled != null && includeDisabled.booleanValue(), AchievementType.MEDAL.name().equals(type) ? AchievementType.MEDAL : AchievementType.BADGE, null);
		if (achievements != null) {
			try {
				// The writer is built for the declared List<Achievement> type, so every element is
				// written as an Achievement.
				String response = MAPPER.writerFor(new TypeReference<List<Achievement>>() {}).writeValueAsString(achievements);
				return Response.ok(response).build();
			} catch(Exception e) {
				return Response.serverError().build();
			}
		}
		// A null list from the service is reported as a 500, unlike the autocomplete listing.
		return Response.serverError().build();
	}

	private Response buildAchievementResponse(Achievement achievement) {
		// A saved achievement that comes back without a uuid is answered with 412 Precondition
		// Failed instead of a body.
		if (achievement.getUuid()==null) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity(null).build();
		}
		try {
			String responseBody = MAPPER.writeValueAsString(achievement);
			return Response.ok(responseBody).build();
		} catch ( IOException e ) {
			e.printStackTrace();
			return Response.serverError().build();
		}
	}

	@Override
	public Form getForm(String id) {
		return achievementService.getAchievement(id, true);
	}

	@Override
	public Form saveForm(Form form) {
		if (form instanceof Achievement) {
			final Achievement achievement = (Achievement)form;
			// A blank or whitespace-only uuid such as "  " counts as new and is added. Any other
			// value updates the existing record.
			if (achievement.getUuid()==null || "".equals(achievement.getUuid().trim())) {
				return achievementService.addAchievement(achievement);
			} else {
				return achievementService.updateAchievement(achievement);
			}
		}
		// Forms of any other type are not saved, and null is returned.
		return null;
	}

	// Builds the Select2 option label as HTML: an optional "Disabled" lozenge, an optional 15px
	// icon, then the name. For a disabled achievement with icon " a.png " and name "Top" the label
	// is the lozenge, then <img src="a.png" ...>, then " Top". The URL and the name are
	// HTML-escaped because the label is rendered as markup.
	private AutocompleteOption getAutocompleteOption(Achievement achievement) {
		String titlePrefix = "";
		// The lozenge sits inside the metadata check, so a disabled achievement with no metadata
		// shows no "Disabled" marker.
		if (achievement.getMetaData() != null) {
			if (!achievement.isEnabled()) {
				titlePrefix += "<span class=\"aui-lozenge aui-lozenge-subtle\">Disabled</span> ";
			}
			String iconUrl = achievement.getMetaData().getIconUrl();
			if (iconUrl != null && !iconUrl.trim().isEmpty()) {
				titlePrefix += "<img src=\"" + StringEscapeUtils.escapeHtml4(iconUrl.trim()) + "\" width=\"15px;\" >";
			}
		}
		return new AutocompleteOption(achievement.getUuid(), titlePrefix + " " + StringEscapeUtils.escapeHtml4(achievement.getName()), true, !achievement.isEnabled());
	}
}
