// Stand-in for Confluence (the host): the site search, /dosearchsite.action?queryString=...
package confluencehost.view;

import com.atlassian.confluence.event.events.search.SearchPerformedEvent;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.util.HtmlUtil;

import confluencehost.HostConfig;
import confluencehost.services.HostEventPublisher;
import confluencehost.web.HostServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Searches the title and text of the content the caller may view (20 results from "startIndex",
 * in content id order) and publishes SearchPerformedEvent as the caller. Without a query it only
 * shows the (empty) result list.
 */
@Named
public class SiteSearchServlet extends HttpServlet implements HostServlet {
    private static final int PAGE_SIZE = 20;

    private final SearchManager searchManager;
    private final SiteSearchPermissionsQueryFactory permissionsQueryFactory;
    private final HostEventPublisher eventPublisher;

    @Inject
    public SiteSearchServlet(SearchManager searchManager, SiteSearchPermissionsQueryFactory permissionsQueryFactory,
            HostEventPublisher eventPublisher) {
        this.searchManager = searchManager;
        this.permissionsQueryFactory = permissionsQueryFactory;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public List<String> getPathSpecs() {
        return List.of("/dosearchsite.action");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String query = request.getParameter("queryString");
        String start = request.getParameter("startIndex");
        SearchResults results = new SearchResults(List.of(), 0);
        if (query != null && !query.isBlank()) {
            try {
                results = searchManager.search(new ContentSearch(
                        BooleanQuery.andQuery(new MultiTextFieldQuery(query, "title", "content"), permissionsQueryFactory.create()),
                        null, start != null && start.matches("\\d{1,9}") ? Integer.parseInt(start) : 0, PAGE_SIZE));
            } catch (InvalidSearchException e) {
                throw new ServletException(e);
            }
            eventPublisher.publish(new SearchPerformedEvent(this));
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.append("<!DOCTYPE html>\n<html><head><title>Search</title></head><body>\n<ol class=\"search-results\" data-total=\"")
                .append(String.valueOf(results.getUnfilteredResultsCount())).append("\">\n");
        for (SearchResult result : results.getAll()) {
            out.append("<li data-content-id=\"").append(String.valueOf(result.getHandleId())).append("\" data-type=\"").append(result.getType())
                    .append("\"><a href=\"").append(HtmlUtil.htmlEncode(HostConfig.CONTEXT_PATH + result.getUrlPath())).append("\">")
                    .append(HtmlUtil.htmlEncode(result.getDisplayTitle())).append("</a> <span class=\"space\">")
                    .append(HtmlUtil.htmlEncode(result.getSpaceName())).append("</span></li>\n");
        }
        out.append("</ol>\n</body></html>\n");
    }
}
