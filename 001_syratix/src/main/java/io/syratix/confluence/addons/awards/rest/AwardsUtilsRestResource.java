/*
 * Admin-only maintenance endpoints under /utils that rebuild karma data. Both follow the same
 * order: store current karma to history, run the decrease processor, then recompute user scores.
 * The first endpoint does this for everyone or for one named user. The second first deletes karma
 * users whose stored key no longer resolves to a user profile. Callers who are not admins get 403
 * before anything changes.
 */
package io.syratix.confluence.addons.awards.rest;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.ProcessorRunner;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/utils")
@Produces({MediaType.APPLICATION_JSON})
public class AwardsUtilsRestResource {
	private final Logger LOGGER = LoggerFactory.getLogger(AwardsUtilsRestResource.class);

	private final KarmaHistoryManager historyManager;
	private final KarmaScoreManager scoreManager;
	private final ProcessorRunner processorRunner;
	private final KarmaUserManager karmaUserManager;
	private final UserManager userManager;
	private final UserAccessor userAccessor;


	public AwardsUtilsRestResource(KarmaHistoryManager historyManager,
			KarmaScoreManager scoreManager, KarmaUserManager karmaUserManager,
			@ComponentImport UserManager userManager, @ComponentImport UserAccessor userAccessor,
			ProcessorRunner processorRunner) {
		this.historyManager = historyManager;
		this.scoreManager = scoreManager;
		this.processorRunner = processorRunner;
		this.karmaUserManager = karmaUserManager;
		this.userManager = userManager;
		this.userAccessor = userAccessor;
	}

	@POST
	@Path("/users/calculate")
	public Response calculateHistory(@QueryParam("username") @DefaultValue("") String username) {
		// require admin-access
		if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// An empty username, which is the default, processes all users. Otherwise the name is
		// resolved to a user key, and an unknown name returns 404 before any data is touched.
		if (username.isEmpty()) {
			historyManager.storeKarmaToHistory();
			processorRunner.runDecrease();
		} else {
			ConfluenceUser user = userAccessor.getUserByName(username);
			if (user == null) {
				return Response.status(Status.NOT_FOUND).build();
			}
			String userKey = user.getKey().getStringValue();
			historyManager.storeKarmaToHistory(userKey);
			processorRunner.runDecrease(userKey);
		}
		// Scores are recomputed for all users, even when only one user's history and decrease were
		// processed.
		scoreManager.calculateUserScore();
		return Response.ok().build();
	}

	@POST
	@Path("/users/orphans")
	public Response removeOrphans(@QueryParam("doit") @DefaultValue("false") boolean doit) {
		// require admin-access
		if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
			return Response.status(Status.FORBIDDEN).build();
		}

		// Without doit=true nothing is deleted, and the call returns 500.
		if (!doit) {
			return Response.serverError().build();
		}

		List<String> removedUsers = new ArrayList<String>();
		// this loop is benign if there were no orphans
		karmaUserManager.getKarmaUsers().forEach( (user) -> {
			// A karma user counts as orphaned when UserManager finds no profile for its stored
			// user key.
			UserProfile userProfile = userManager.getUserProfile(new UserKey(user.getUserKey()));
			if (userProfile == null) {
				LOGGER.debug("Found orphaned KarmaUser: {}, will remove it.", user.getUserKey());
				karmaUserManager.deleteUser(user);
				removedUsers.add(user.getUserKey());
			}
		});
		// The recalculation runs even when no orphan was removed.
		historyManager.storeKarmaToHistory();
		processorRunner.runDecrease();
		scoreManager.calculateUserScore();
		// The entity lists the user keys that were deleted, empty if none were.
		return Response.ok(removedUsers).build();
	}
}
