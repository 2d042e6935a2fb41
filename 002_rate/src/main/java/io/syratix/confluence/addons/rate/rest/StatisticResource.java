package io.syratix.confluence.addons.rate.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;

import io.syratix.confluence.addons.rate.service.StatisticResults;
import io.syratix.confluence.addons.rate.service.StatisticService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST resource for getting statistic results.
 */
@Path("/statistic")
@Produces({APPLICATION_JSON})
public class StatisticResource {

    private final StatisticService statisticService;

    public StatisticResource(StatisticService statisticService) {
        this.statisticService = statisticService;
    }

    /**
     * Get statistic results.
     * @param paramSpaceKeys comma-separated space keys for filtering.
     * @param title title for filtering.
     * @param offset start of pagination.
     * @param limit limit of pagination.
     * @param order sort order.
     * @param orderBy field used for ordering.
     * @return response with the statistic results.
     */
    @GET
    @Path("/list")
    public Response listStatistic(@QueryParam("spaceKeys") String paramSpaceKeys, @QueryParam("title") String title, @QueryParam("offset") int offset,
                                   @QueryParam("limit") int limit, @QueryParam("order") String order, @QueryParam("orderBy") String orderBy) {
        Set<String> spaceKeys = new HashSet<>();
        if (StringUtils.isNotBlank(paramSpaceKeys)) {
            paramSpaceKeys = paramSpaceKeys.replace(" ","");
            spaceKeys = new HashSet<>(Arrays.asList(paramSpaceKeys.split(",")));
        }

        StatisticResults statisticResults = statisticService.getStatisticResults(spaceKeys, title, offset, limit, order, orderBy);

        return Response.ok(statisticResults).build();
    }

    /**
     * Resets the statistics
     * @param paramSpaceKeys comma-separated space keys for filtering.
     * @param title title for filtering.
     * @return empty ok response.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/reset")
    public Response resetStatistic(@QueryParam("spaceKeys") String paramSpaceKeys, @QueryParam("title") String title) {
        Set<String> spaceKeys = new HashSet<>();
        if (StringUtils.isNotBlank(paramSpaceKeys)) {
            paramSpaceKeys = paramSpaceKeys.replace(" ", "");
            spaceKeys = new HashSet<>(Arrays.asList(paramSpaceKeys.split(",")));
        }

        statisticService.resetStatistic(spaceKeys, title);

        return Response.ok().build();
    }
}
