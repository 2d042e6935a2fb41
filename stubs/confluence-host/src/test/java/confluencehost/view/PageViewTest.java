// Stand-in for Confluence (the host): a page view runs the plugins' macros and shows their web-panels; search sorts by a rating field.
package confluencehost.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import confluencehost.HostClient;
import confluencehost.HostTestCase;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PageViewTest extends HostTestCase {
    @Test
    public void pageViewShowsTheOutputOfAMacroOfEachPlugin() throws IOException {
        createSpace("MAC");
        long pageId = createPage("MAC", "Macros",
                "<p>Ratings &amp; awards&nbsp;here</p>"
                + "<ac:structured-macro ac:name=\"statistic-macro\"><ac:parameter ac:name=\"spaceKey\"><ri:space ri:space-key=\"MAC\"/></ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"content-rating\"><ac:parameter ac:name=\"disableGlobal\">true</ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"awards-achievements\"><ac:parameter ac:name=\"type\">BADGE</ac:parameter></ac:structured-macro>"
                + "<p>{awards-ranking:timeframe=OVERALL|pagesize=5}</p>");

        String html = get("/pages/viewpage.action?pageId=" + pageId, "user1:user1");

        assertTrue(html, html.contains("<h1 id=\"title-text\">Macros</h1>"));
        assertTrue(html, html.contains("<p>Ratings &amp; awards\u00a0here</p>"));
        assertTrue(html, html.contains("class=\"aui rate-statistic-table\""));
        assertTrue(html, html.contains("<div class=\"content-rating-wrapper\" data-disable-global=\"true\" ></div>"));
        assertTrue(html, html.contains("<div class=\"awards-achievements\">"));
        assertTrue(html, html.contains("<div class=\"awards-ranking\">"));
        assertTrue(html, html.contains("name=\"pagesize\" value=\"5\""));
        assertFalse(html, html.contains("class=\"error\""));
    }

    @Test
    public void ratingPanelShowsOnlyWhereItsConditionsPass() throws IOException {
        createSpace("PNL");
        long pageId = createPage("PNL", "Panel", "<p>Rate me</p>");

        // A logged-in user passes both conditions (content rating and space).
        String userView = get("/pages/viewpage.action?pageId=" + pageId, "user1:user1");
        assertTrue(userView, userView.contains("data-key=\"io.syratix.confluence.addons.rate:content-rating-panel\""));
        assertTrue(userView, userView.contains("<div class=\"content-rating\" data-content-id=\"" + pageId + "\" data-space-key=\"PNL\""));

        // Anonymous may view the page, but rating is not open to anonymous users by default.
        String anonymousView = get("/pages/viewpage.action?pageId=" + pageId, null);
        assertTrue(anonymousView, anonymousView.contains("<p>Rate me</p>"));
        assertFalse(anonymousView, anonymousView.contains("content-rating-panel"));
    }

    @Test
    public void statisticSearchSortsByARatingField() throws IOException {
        createSpace("SRT");
        long once = createPage("SRT", "Rated once", "<p>1</p>");
        long twice = createPage("SRT", "Rated twice", "<p>2</p>");
        long never = createPage("SRT", "Not rated", "<p>0</p>");
        rate(twice, "user1:user1");
        rate(twice, "user2:user2");
        rate(once, "user1:user1");

        String json = call("GET", "/rest/syratix-rate/1.0/statistic/list?spaceKeys=SRT&offset=0&limit=10&orderBy=rating.usercount&order=desc",
                "admin:admin", null);

        // The three pages and the space's home page.
        assertTrue(json, json.contains("\"recordsTotal\":4"));
        int twiceAt = json.indexOf("\"contentId\":" + twice);
        int onceAt = json.indexOf("\"contentId\":" + once);
        int neverAt = json.indexOf("\"contentId\":" + never);
        assertTrue(json, twiceAt > 0 && twiceAt < onceAt && onceAt < neverAt);
    }

    private static void rate(long contentId, String credentials) throws IOException {
        call("POST", "/rest/syratix-rate/1.0/rating/add", credentials, "{\"contentId\":" + contentId + ",\"criterionId\":1,\"ratingValue\":4}");
    }

    private static void createSpace(String key) throws IOException {
        call("POST", "/rest/api/space", "admin:admin", "{\"key\":\"" + key + "\",\"name\":\"" + key + " space\",\"description\":{\"plain\":{\"value\":\"\"}}}");
    }

    private static long createPage(String spaceKey, String title, String body) throws IOException {
        String json = call("POST", "/rest/api/content", "admin:admin", "{\"type\":\"page\",\"title\":\"" + title + "\",\"space\":{\"key\":\""
                + spaceKey + "\"},\"body\":{\"storage\":{\"value\":\"" + body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}}");
        Matcher id = Pattern.compile("\"id\":\"(\\d+)\"").matcher(json);
        assertTrue(json, id.find());
        return Long.parseLong(id.group(1));
    }

    private static String get(String path, String credentials) throws IOException {
        return call("GET", path, credentials, null);
    }

    private static String call(String method, String path, String credentials, String json) throws IOException {
        HostClient.Answer answer = client.json(method, path, credentials, json);
        assertTrue(answer.toString(), answer.status < 300);
        return answer.body;
    }}
