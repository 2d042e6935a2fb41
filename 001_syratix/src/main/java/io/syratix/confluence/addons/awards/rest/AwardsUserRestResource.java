/*
 * Read-only JSON endpoints under /user for one user's karma events, profile and point history, and
 * for a batch of profiles. Each one resolves the username to a KarmaUserProfile through
 * KarmaUserManager, then reads from the event, history, badge and score managers. Profile data is
 * put together by getUserEntry from enabled badges, the overall score and the points unit set in
 * GeneralConfiguration. Output goes through one static ObjectMapper, and serialization errors are
 * logged and answered with 500.
 */
package io.syratix.confluence.addons.awards.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.KarmaEvent;
import io.syratix.confluence.addons.awards.KarmaScore;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaHistoryEntry;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.rest.pojo.UserBadgeEntry;
import io.syratix.confluence.addons.awards.rest.pojo.UserEntry;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
@Produces({MediaType.APPLICATION_JSON})
public class AwardsUserRestResource {
	private final Logger LOGGER = LoggerFactory.getLogger(AwardsUserRestResource.class);
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	static {
		// With FAIL_ON_EMPTY_BEANS off, objects that have no serializable properties are written
		// as {} instead of raising an error.
		OBJECT_MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	}
	
	private final KarmaEventManager eventManager;
	private final KarmaUserManager karmaUserManager;
	private final KarmaHistoryManager karmaHistoryManager;
	private final BadgeManager badgeManager;
	private final KarmaScoreManager karmaScoreManager;
	private final UserAwardsService userAwardsService;
	private final FormService formService;

	public AwardsUserRestResource(KarmaEventManager eventManager, KarmaUserManager karmaUserManager, KarmaHistoryManager karmaHistoryManager, BadgeManager badgeManager, KarmaScoreManager karmaScoreManager, UserAwardsService userAwardsService, FormService formService) {
		this.eventManager = eventManager;
		this.karmaUserManager = karmaUserManager;
		this.karmaHistoryManager = karmaHistoryManager;
		this.badgeManager = badgeManager;
		this.karmaScoreManager = karmaScoreManager;
		this.userAwardsService = userAwardsService;
		this.formService = formService;
	}

	@GET
	@Path("/{username}/events")
	public Response getLatestEvents(@PathParam("username") String username, @DefaultValue("20") @QueryParam("limit") Integer limit) {
		KarmaUserProfile user = karmaUserManager.getKarmaUserFromUsername(username);
		List<KarmaEvent> karmaEntries = eventManager.getLastKarmaEntries(user, limit);
		try {
			return Response.ok(OBJECT_MAPPER.writeValueAsString(karmaEntries)).build();
		} catch (JsonProcessingException e) {
			LOGGER.error("Error while processing object to json.", e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/{username}/profile")
	public Response getProfile(@PathParam("username") String username) {
		// A blank username falls back to the user of the current request.
		if (username == null || username.trim().isEmpty()) {
			username = AuthenticatedUserThreadLocal.getUsername();
		}
		try {
			// For a non-participant or unknown user, getUserEntry returns null and the body is the
			// JSON literal null.
			return Response.ok(OBJECT_MAPPER.writeValueAsString(getUserEntry(username, getUnit()))).build();
		} catch (JsonProcessingException e) {
			LOGGER.error("Error while processing object to json.", e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/{username}/history/points")
	public Response getHistoryPoints(@PathParam("username") String username) {
		// Each history entry becomes a two-element [historyTime, karma] pair, for example [t, 42].
		// An unknown user yields "[]".
		List<List<Long>> historyEntries = new ArrayList<>();
		KarmaUserProfile karmaUser = karmaUserManager.getKarmaUserFromUsername(username);
		if (karmaUser != null) {
			KarmaHistoryEntry[] karmaHistoryEntries = karmaHistoryManager.loadKarmaHistoryForUser(karmaUser);
			for (KarmaHistoryEntry karmaHistoryEntry : karmaHistoryEntries) {
				List<Long> dataEntry = new ArrayList<>();
				dataEntry.add(Long.valueOf(karmaHistoryEntry.getHistoryTime()));
				dataEntry.add(Long.valueOf(karmaHistoryEntry.getKarma()));
				historyEntries.add(dataEntry);
			}
		}
		try {
			return Response.ok(OBJECT_MAPPER.writeValueAsString(historyEntries)).build();
		} catch (JsonProcessingException e) {
			LOGGER.error("Error while processing object to json.", e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path("/profiles")
	public Response getProfiles(@QueryParam("usernames") String usernames) {
		List<UserEntry> userEntries = new ArrayList<>();
		// The unit is read once and shared by every entry in the batch.
		String unit = getUnit();
		if (usernames != null && !usernames.trim().isEmpty()) {
			// Names are split on commas with no trimming, so "alice, bob" looks up " bob". Names
			// that don't resolve to a participant are left out of the result.
			String[] split = usernames.split(",");
			for (String username : split) {
				UserEntry userEntry = getUserEntry(username, unit);
				if (userEntry != null) {
					userEntries.add(userEntry);
				}
			}
		}
		try {
			return Response.ok(OBJECT_MAPPER.writeValueAsString(userEntries)).build();
		} catch (JsonProcessingException e) {
			LOGGER.error("Error while processing object to json.", e);
			return Response.serverError().build();
		}
	}

	private UserEntry getUserEntry(String username, String unit) {
		KarmaUserProfile karmaUser = karmaUserManager.getKarmaUserFromUsername(username);
		UserEntry userEntry = null;
		// Only existing karma participants get an entry. Every other case returns null, which
		// callers either skip or serialize as null.
		if (karmaUser != null && karmaUserManager.isKarmaParticipant(karmaUser)) {
			List<UserBadgeEntry> userBadgeEntries = new ArrayList<>();
			for (BadgeEntry badgeEntry : badgeManager.getUserBadges(karmaUser)) {
				// Badges whose achievement is gone (null) or disabled are left out of the profile.
				if (badgeEntry.getAchievement() != null && badgeEntry.getAchievement().isEnabled()) {
					userBadgeEntries.add(new UserBadgeEntry(badgeEntry));
				}
			}
			KarmaScore score = karmaScoreManager.getScore(karmaUser, TimeFrame.OVERALL);
			// A user with no OVERALL score is reported with 0 points.
			int totalPoints = score != null ? score.getScore() : 0;
			// The name and full name come from the Confluence user behind the karma record, not
			// from the requested username string.
			ConfluenceUser confluenceUser = userAwardsService.getUser(karmaUser.getKarmaUserDao());
			userEntry = new UserEntry(totalPoints, unit, confluenceUser.getName(), confluenceUser.getFullName(), userBadgeEntries);
		}
		return userEntry;
	}

	// A failure to load the configuration is logged, and "" is returned so profiles still render
	// without a unit.
	private String getUnit() {
		String unit = "";
		try {
			unit = formService.getForm(GeneralConfiguration.class).getUnit();
		} catch (FormException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return unit;
	}
}
