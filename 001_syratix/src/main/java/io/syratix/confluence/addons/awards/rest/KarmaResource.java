package io.syratix.confluence.addons.awards.rest;

import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.MedalManager;

import java.text.ParseException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/karma")
@Produces({MediaType.APPLICATION_JSON})
public class KarmaResource {

	private final KarmaEventManager karmaEventManager;
	private final MedalManager medalManager;
	private final BadgeManager badgeManager;

	public KarmaResource(KarmaEventManager karmaEventManager, MedalManager medalManager, BadgeManager badgeManager) {
        this.karmaEventManager = karmaEventManager;
		this.medalManager = medalManager;
		this.badgeManager = badgeManager;
    }

	@GET
	@Path("/reset")
	public Response resetKarma(@QueryParam("start") String start, @QueryParam("end") String end, @QueryParam("type") String type) throws ParseException {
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

		return Response.ok().build();
	}
}
