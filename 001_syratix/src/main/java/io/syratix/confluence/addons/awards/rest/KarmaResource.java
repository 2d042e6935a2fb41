/*
 * Admin-only endpoint that deletes one kind of stored karma data between start and end. The kind
 * is chosen by type ("points", "badge" or "medals") and the deletion is handed to the event, badge
 * or medal manager.
 */
package io.syratix.confluence.addons.awards.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.MedalManager;

import java.text.ParseException;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/karma")
@Produces({MediaType.APPLICATION_JSON})
public class KarmaResource {

	private final KarmaEventManager karmaEventManager;
	private final MedalManager medalManager;
	private final BadgeManager badgeManager;
	private final UserManager userManager;

	public KarmaResource(KarmaEventManager karmaEventManager, MedalManager medalManager, BadgeManager badgeManager,
			@ComponentImport UserManager userManager) {
        this.karmaEventManager = karmaEventManager;
		this.medalManager = medalManager;
		this.badgeManager = badgeManager;
		this.userManager = userManager;
    }

	@POST
	@Path("/reset")
	public Response resetKarma(@QueryParam("start") String start, @QueryParam("end") String end, @QueryParam("type") String type) throws ParseException {
		// require admin-access
		if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// A missing type makes the switch on a null String throw NullPointerException. An
		// unrecognised type deletes nothing and still returns 200.
		switch (type) {
			case "points":
				karmaEventManager.deleteKarmaEntries(start, end);
				break;
			case "badge":
				badgeManager.deleteBadgeEntries(start, end);
				break;
			case "medals":
				medalManager.deleteMedalEntries(start, end);
				break;
		}

		// The same 200 is returned whether or not any case matched.
		return Response.ok().build();
	}
}
