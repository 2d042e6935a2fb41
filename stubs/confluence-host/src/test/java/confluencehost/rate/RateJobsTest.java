// Stand-in for Confluence (the host), tests: the rate plugin's jobs, run over HTTP as its users run them.
package confluencehost.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import confluencehost.HostClient.Answer;
import confluencehost.HostTestCase;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.ao.RatingEntity;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.search.RatingExtractor;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import net.java.ao.DBParam;

import org.junit.Test;

/**
 * R1-R14, R16 and the statistic filter form (S1). Each test sets the settings it needs and rates
 * content of its own space, so the tests do not depend on each other.
 */
public class RateJobsTest extends HostTestCase {
    /**
     * Drives the rate plugin over HTTP through the shared client. prepare looks up the three
     * criterion ids by name once for all tests. Most tests post a fresh Settings object, built
     * from defaults and changed by a lambda, then rate content in spaces of their own and read the
     * results back through REST, servlets and page views. json fails on any status but 200, item
     * returns null for a missing title, and dateRange spans yesterday to tomorrow so that rows
     * made today fall inside it. noRedirect turns off the JVM-wide redirect flag of
     * HttpURLConnection and restores it in finally.
     */
    private static final String REST = "/rest/syratix-rate/1.0";
    private static final String FORM = "io.syratix.confluence.addons.rate.forms.StatisticFilterForm";
    private static final ObjectMapper JSON = new ObjectMapper();

    private static int structure;
    private static int significance;
    private static int perspicuity;

    @BeforeClass
    public static void prepare() throws IOException {
        Map<String, Integer> ids = new HashMap<>();
        for (JsonNode criterion : json(client.get(REST + "/criteria", "admin"))) {
            ids.put(criterion.get("name").getTextValue(), criterion.get("id").getIntValue());
        }
        structure = ids.get("Structure");
        significance = ids.get("Significance");
        perspicuity = ids.get("Perspicuity");
    }

    @Test
    public void r1TwoUsersRateAPageOnTwoCriteria() throws IOException {
        settings(s -> { });
        long page = page("page", space("RONE"), "Release notes");

        assertEquals(200, rate("user1", page, structure, 80).status);
        assertEquals(200, rate("user1", page, significance, 60).status);
        assertEquals(200, rate("user2", page, structure, 40).status);

        JsonNode list = json(client.get(REST + "/rating/list?contentId=" + page, "user1"));
        assertEquals(2, list.get("userCount").getIntValue());
        assertRating(item(list, "Structure"), 2, 60.0, 80);
        assertRating(item(list, "Significance"), 1, 60.0, 60);
        assertRating(item(list, "Perspicuity"), 0, 0.0, 0);

        JsonNode latest = json(client.get(REST + "/rating/" + page + "/latestUsers?limit=5", "user1"));
        assertEquals(2, latest.get("totalUserCounts").getIntValue());
        JsonNode lastUsers = latest.get("lastUserItems");
        assertEquals(2, lastUsers.size());
        assertTrue(lastUsers.toString(), lastUsers.toString().contains("\"username\":\"user1\"") && lastUsers.toString().contains("\"username\":\"user2\""));
        // Each enabled criterion has its count, not the last one alone.
        assertEquals(2, latest.get("criteriaTotalUserCounts").get(String.valueOf(structure)).getIntValue());
        assertEquals(1, latest.get("criteriaTotalUserCounts").get(String.valueOf(significance)).getIntValue());
        assertEquals(3, latest.get("criteriaTotalUserCounts").size());

        // A rater whose user is gone is listed by key alone.
        ActiveObjects ao = host.getPlugin("io.syratix.confluence.addons.rate").getBean(ActiveObjects.class);
        RatingEntity gone = ao.create(RatingEntity.class, new DBParam("CONTENT_ID", page), new DBParam("USER_KEY", "key-of-a-removed-user"));
        gone.setCriterion(ao.get(CategoryEntity.class, perspicuity));
        gone.setRating(20);
        gone.setActive(true);
        gone.setLastModification(System.currentTimeMillis());
        gone.save();
        JsonNode withGone = json(client.get(REST + "/rating/" + page + "/latestUsers?limit=5", "user1"));
        assertTrue(withGone.toString(), withGone.get("lastUserItems").get(0).get("userKey").getTextValue().equals("key-of-a-removed-user"));

        // The raters of content the caller may not view (trashed here) are not disclosed.
        assertEquals(204, client.delete("/rest/api/content/" + page, "admin").status);
        assertEquals(404, client.get(REST + "/rating/" + page + "/latestUsers?limit=5", "user1").status);
    }

    @Test
    public void r1AnonymousUsersViewAndVoteOnlyAsTheSettingsAllow() throws IOException {
        long page = page("page", space("RANON"), "Open page");
        String list = REST + "/rating/list?contentId=" + page;

        settings(s -> s.setLikeCategoryId(perspicuity));
        assertEquals(403, client.get(list, null).status);

        settings(s -> {
            s.setLikeCategoryId(perspicuity);
            s.setAnonymousAccess(Settings.AnonymousAccess.VIEW);
        });
        JsonNode viewed = json(client.get(list, null));
        assertEquals(null, item(viewed, "Perspicuity"));
        assertEquals(403, rate(null, page, structure, 60).status);

        settings(s -> {
            s.setLikeCategoryId(perspicuity);
            s.setAnonymousAccess(Settings.AnonymousAccess.VOTE);
        });
        JsonNode voted = json(rate(null, page, structure, 60));
        assertEquals(1, item(voted, "Structure").get("numberOfRatings").getIntValue());
        assertEquals(null, voted.get("rating").get("userItem").get("username").getTextValue());
        Answer like = rate(null, page, perspicuity, 100);
        assertEquals(403, like.status);
        assertTrue(like.body, like.body.contains("anonymous users cannot like"));

        settings(s -> {
            s.setLikeCategoryId(perspicuity);
            s.setAnonymousAccess(Settings.AnonymousAccess.VOTE);
            s.setAnonymousLike(true);
        });
        assertRating(item(json(rate(null, page, perspicuity, 100)), "Perspicuity"), 1, 100.0, 100);
        assertEquals(0, likes(page));
    }

    @Test
    public void r1RatingOnTheLikeCategoryLikesThePageAndCountsMergeBoth() throws IOException {
        settings(s -> s.setLikeCategoryId(perspicuity));
        long page = page("page", space("RLIKE"), "Liked page");

        // user2 likes the page in Confluence itself.
        assertEquals(204, client.postJson("/rest/api/content/" + page + "/like", "user2", "{}").status);
        rate("user1", page, structure, 80);
        rate("user1", page, structure, 20);
        rate("user1", page, perspicuity, 100);
        assertEquals(2, likes(page));

        JsonNode list = json(client.get(REST + "/rating/list?contentId=" + page, "user2"));
        // user1 rated and liked, user2 liked: two users.
        assertEquals(2, list.get("userCount").getIntValue());
        assertRating(item(list, "Perspicuity"), 2, 100.0, 100);
        // Rating again replaces the earlier rating of the user.
        assertEquals(1, item(list, "Structure").get("numberOfRatings").getIntValue());
        assertEquals(20.0, item(list, "Structure").get("averageRating").getDoubleValue(), 0.0);
    }

    @Test
    public void r1RatingIsRefusedForUnknownContentAndDisabledCriteria() throws IOException {
        settings(s -> { });
        long page = page("page", space("RREF"), "Refused page");
        assertEquals(404, rate("user1", 999999, structure, 60).status);

        Answer added = client.postJson(REST + "/criteria", "admin", "{\"name\":\"Off\",\"enabled\":false}");
        int off = json(added).get("id").getIntValue();
        Answer refused = rate("user1", page, off, 60);
        assertEquals(412, refused.status);
        assertTrue(refused.body, refused.body.contains("criterion is disabled"));
        client.delete(REST + "/criteria/" + off, "admin");
    }

    @Test
    public void r2DefaultCriteriaAndAnAdminAddsUpdatesAndDeletesOne() throws IOException {
        List<String> defaults = Arrays.asList("Perspicuity", "Significance", "Structure");
        JsonNode criteria = json(client.get(REST + "/criteria?onlyActive=false", "user1"));
        for (String name : defaults) {
            assertTrue(criteria.toString(), criteria.toString().contains("\"name\":\"" + name + "\""));
        }

        JsonNode added = json(client.postJson(REST + "/criteria", "admin",
                "{\"name\":\"  Accuracy \",\"description\":\"How accurate?\",\"enabled\":true,\"order\":5,"
                        + "\"fontawesome\":\"fas fa-check\",\"contentLabelFilter\":\"How To, Guide.\"}"));
        int id = added.get("id").getIntValue();
        assertEquals("Accuracy", added.get("name").getTextValue());
        assertEquals("howto,guide", added.get("contentLabelFilter").getTextValue());

        Answer updated = client.putJson(REST + "/criteria/" + id, "admin",
                "{\"name\":\"Correctness\",\"enabled\":false,\"order\":6}");
        assertEquals(200, updated.status);
        assertTrue(client.get(REST + "/criteria?onlyActive=false", "admin").body.contains("\"name\":\"Correctness\",\"description\":\"\",\"enabled\":false"));
        assertFalse(client.get(REST + "/criteria", "admin").body.contains("Correctness"));

        // Mistakes the code checks: another id in the body, a blank name, a user who is no admin.
        assertEquals(412, client.putJson(REST + "/criteria/" + id, "admin", "{\"id\":" + (id + 1) + ",\"name\":\"X\"}").status);
        assertEquals("-2", client.postJson(REST + "/criteria", "admin", "{\"name\":\"  \"}").body);
        assertEquals("-1", client.postJson(REST + "/criteria", "user1", "{\"name\":\"Mine\"}").body);
        assertEquals("-3", client.putJson(REST + "/criteria/99999", "admin", "{\"name\":\"Gone\"}").body);

        assertEquals(200, client.delete(REST + "/criteria/" + id, "admin").status);
        assertFalse(client.get(REST + "/criteria?onlyActive=false", "admin").body.contains("Correctness"));
    }

    @Test
    public void r3FeedbackIsGivenFlaggedListedExportedAndDeleted() throws IOException {
        settings(s -> s.setFeedbackCollectorType(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT));
        long page = page("page", space("RFEED"), "Feedback page");
        rate("user1", page, structure, 80);

        JsonNode onRating = json(client.postJson(REST + "/feedback", "user1",
                "{\"message\":\"Clear \\\"structure\\\"\",\"rating\":{\"contentId\":" + page + ",\"criterionId\":" + structure + "}}"));
        assertEquals("Structure", onRating.get("rating").get("criterionName").getTextValue());
        // Feedback without a rating gets a rating without a criterion.
        JsonNode general = json(client.postJson(REST + "/feedback", "user2",
                "{\"message\":\"General remark\",\"rating\":{\"contentId\":" + page + ",\"criterionId\":0}}"));
        int first = onRating.get("id").getIntValue();
        int second = general.get("id").getIntValue();

        // Only the author of the rating, or an admin, changes or deletes a feedback.
        String edit = "{\"id\":" + first + ",\"message\":\"Edited by another user\",\"read\":false,\"archived\":false}";
        assertEquals(403, client.putJson(REST + "/feedback", "user2", edit).status);
        assertEquals(403, client.call("PUT", REST + "/feedback/" + first + "/read", "user2", "text/plain", "true").status);
        assertEquals(403, client.delete(REST + "/feedback/" + first, "user2").status);
        assertEquals(200, client.putJson(REST + "/feedback", "user1", edit.replace("another user", "its author")).status);
        assertEquals(404, client.putJson(REST + "/feedback", "admin", edit.replace("\"id\":" + first, "\"id\":999999")).status);

        JsonNode modified = json(client.putJson(REST + "/feedback", "admin",
                "{\"id\":" + first + ",\"message\":\"Clear \\\"structure\\\", edited\",\"read\":false,\"archived\":false}"));
        assertEquals("Clear \"structure\", edited", modified.get("message").getTextValue());
        assertEquals(200, client.call("PUT", REST + "/feedback/" + second + "/read", "admin", "text/plain", "true").status);
        // Archiving also marks as read.
        client.call("PUT", REST + "/feedback/" + first + "/archived", "admin", "text/plain", "true");
        assertEquals(400, client.call("PUT", REST + "/feedback/" + first + "/starred", "admin", "text/plain", "true").status);
        JsonNode read = json(client.get(REST + "/feedback/" + first, "admin"));
        assertTrue(read.get("read").getBooleanValue());
        assertTrue(read.get("archived").getBooleanValue());

        JsonNode listed = json(client.get(REST + "/feedback?contentId=" + page, "admin"));
        assertEquals(2, listed.size());
        for (JsonNode each : listed) {
            assertTrue(each.toString(), each.get("read").getBooleanValue());
            assertEquals(each.get("id").getIntValue() == first, each.get("archived").getBooleanValue());
        }

        String csv = client.get(REST + "/feedback/export?" + dateRange(), "admin").body;
        assertTrue(csv, csv.contains(",\"Clear \"\"structure\"\", edited\",") && csv.contains(",\"Structure\",\"true\",\"true\","));
        assertTrue(csv, csv.contains("\"" + second + "\",\"General remark\",") && csv.contains(",\"\",\"true\",\"false\","));

        assertEquals(200, client.delete(REST + "/feedback/" + first, "admin").status);
        assertEquals(1, json(client.get(REST + "/feedback?contentId=" + page, "admin")).size());
        assertEquals(405, client.get(REST + "/feedback/delete?" + dateRange(), "admin").status);
        assertEquals(403, client.postForm(REST + "/feedback/delete?" + dateRange(), "user1", "").status);
        assertEquals(200, client.postForm(REST + "/feedback/delete?" + dateRange(), "admin", "").status);
        assertEquals(0, json(client.get(REST + "/feedback?contentId=" + page, "admin")).size());
    }

    @Test
    public void r3FeedbackIsRefusedWithoutManagementMessageOrOwnRating() throws IOException {
        long page = page("page", space("RFREF"), "No feedback page");
        String feedback = "{\"message\":\"Hi\",\"rating\":{\"contentId\":" + page + ",\"criterionId\":" + structure + "}}";
        settings(s -> { });
        assertEquals(404, client.postJson(REST + "/feedback", "user1", feedback).status);

        settings(s -> s.setFeedbackCollectorType(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT));
        assertEquals(400, client.postJson(REST + "/feedback", "user1", feedback.replace("Hi", "")).status);
        // user1 has not rated on that criterion.
        assertEquals(403, client.postJson(REST + "/feedback", "user1", feedback).status);
        Answer wrongDate = client.get(REST + "/feedback/export?start=17.12.2026&end=2026-12-18", "admin");
        assertEquals(400, wrongDate.status);
        assertEquals("Please enter the dates as yyyy-mm-dd.", wrongDate.body);
    }

    @Test
    public void r4SettingsAreSavedAndReadBackAndAnUnknownGroupIsRefused() throws IOException {
        settings(s -> {
            s.setHeadline("Rate it");
            s.setMode(Settings.Mode.KNOB);
            s.setStatisticUserGroups("confluence-users");
            s.setResetCategoryIds(Arrays.asList(structure));
        });
        JsonNode read = json(client.get(REST + "/settings", "user1"));
        assertEquals("Rate it", read.get("headline").getTextValue());
        assertEquals("KNOB", read.get("mode").getTextValue());
        assertEquals("confluence-users", read.get("statisticUserGroups").getTextValue());
        assertEquals(structure, read.get("resetCategoryIds").get(0).getIntValue());

        Settings unknown = new Settings();
        unknown.setStatisticUserGroups("confluence-users, no-such-group");
        Answer refused = client.postJson(REST + "/settings", "admin", write(unknown));
        assertEquals(400, refused.status);
        assertEquals("This group does not exist: no-such-group", refused.body);
        assertEquals("Rate it", json(client.get(REST + "/settings", "admin")).get("headline").getTextValue());

        // An unset anonymous like flag reads as false.
        Answer unsetLike = client.postJson(REST + "/settings", "admin", "{\"anonymousAccess\":\"VIEW\",\"anonymousLike\":null}");
        assertEquals(unsetLike.body, 200, unsetLike.status);
        assertFalse(json(unsetLike).get("anonymousLike").getBooleanValue());
    }

    @Test
    public void r5StatisticListSearchesPagesAndSortsByTheExtractorsFields() throws IOException {
        settings(s -> s.setResettableSpaceStatistic(true));
        String space = space("RSTAT");
        long alpha = page("page", space, "Alpha report");
        long beta = page("page", space, "Beta report");
        long gamma = page("blogpost", space, "Gamma news");
        rate("user1", alpha, structure, 60);
        rate("user1", beta, structure, 100);
        rate("user2", beta, significance, 40);
        rate("user2", gamma, structure, 20);

        String list = REST + "/statistic/list?spaceKeys=" + space;
        JsonNode all = json(client.get(list + "&offset=0&limit=10", "admin"));
        assertEquals(4, all.get("recordsTotal").getIntValue());
        assertEquals(Arrays.asList("Alpha report", "Beta report", "Gamma news", space + " space Home"), titles(all));
        assertEquals(2, all.get("data").get(1).get("userCount").getIntValue());

        JsonNode second = json(client.get(list + "&offset=1&limit=1&title=report", "admin"));
        assertEquals(2, second.get("recordsTotal").getIntValue());
        assertEquals(List.of("Beta report"), titles(second));

        JsonNode byUsers = json(client.get(list + "&offset=0&limit=10&orderBy=rating.usercount&order=desc", "admin"));
        assertEquals("Beta report", titles(byUsers).get(0));
        assertEquals(space + " space Home", titles(byUsers).get(3));
        // The index keeps numbers as text and Confluence sorts the field as text: "100.0" < "20.0" < "60.0".
        JsonNode byAverage = json(client.get(list + "&offset=0&limit=10&orderBy=rating.cat." + structure + ".average", "admin"));
        assertEquals(Arrays.asList(space + " space Home", "Beta report", "Gamma news", "Alpha report"), titles(byAverage));

        assertEquals(405, client.get(REST + "/statistic/reset?spaceKeys=" + space + "&title=beta", "admin").status);
        assertEquals(200, client.postForm(REST + "/statistic/reset?spaceKeys=" + space + "&title=beta", "admin", "").status);
        JsonNode reset = json(client.get(list + "&offset=0&limit=10", "admin"));
        assertEquals(Arrays.asList(1, 0, 1, 0), userCounts(reset));
    }

    @Test
    public void r6RatingsAreExportedAndDeletedByDateRange() throws IOException {
        settings(s -> { });
        long page = page("page", space("RDEL"), "Deleted ratings");
        rate("user1", page, structure, 80);
        rate("user2", page, significance, 40);

        String csv = client.get(REST + "/rating/export?active=true&" + dateRange(), "admin").body;
        assertTrue(csv, csv.startsWith("\"Rating ID\",\"Criterion ID\",\"Criterion\",\"Content ID\""));
        assertTrue(csv, csv.contains(",\"Structure\",\"" + page + "\",") && csv.contains(",\"user1\",\"80\",\"true\",\"false\","));
        assertTrue(csv, csv.contains(",\"Significance\",\"" + page + "\",") && csv.contains(",\"user2\",\"40\",\"true\",\"false\","));
        assertEquals(403, client.get(REST + "/rating/export?" + dateRange(), "user1").status);
        assertEquals(400, client.postForm(REST + "/rating/delete?start=&end=2026-01-01", "admin", "").status);

        assertEquals(405, client.get(REST + "/rating/delete?" + dateRange(), "admin").status);
        assertEquals(403, client.postForm(REST + "/rating/delete?" + dateRange(), "user1", "").status);
        assertEquals(200, client.postForm(REST + "/rating/delete?" + dateRange(), "admin", "").status);
        assertFalse(client.get(REST + "/rating/export?active=true&" + dateRange(), "admin").body.contains("\"" + page + "\""));
        JsonNode list = json(client.get(REST + "/rating/list?contentId=" + page, "user1"));
        assertEquals(0, list.get("userCount").getIntValue());
        assertEquals(0, item(list, "Structure").get("numberOfRatings").getIntValue());
    }

    @Test
    public void r7ConfigurationServletIsForAdminsOnly() throws IOException {
        settings(s -> s.setHeadline("Configured headline"));
        Answer page = client.get("/plugins/servlet/rate/configuration", "admin");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("Configured headline") && page.body.contains("<td>Perspicuity</td>"));
        assertEquals(302, noRedirect("/plugins/servlet/rate/configuration", "user1"));
        assertEquals(302, noRedirect("/plugins/servlet/rate/configuration", null));
    }

    @Test
    public void r8ReportServletRendersForLoggedInUsers() throws IOException {
        settings(s -> {
            s.setFeedbackCollectorType(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT);
            s.setMode(Settings.Mode.KNOB);
        });
        Answer report = client.get("/plugins/servlet/rate/report", "user1");
        assertEquals(200, report.status);
        assertTrue(report.body, report.body.contains("<th>Structure ratings</th>") && report.body.contains("<th>Structure average</th>"));
        assertTrue(report.body, report.body.contains("id=\"feedback\""));
        assertEquals(302, noRedirect("/plugins/servlet/rate/report", null));
    }

    @Test
    public void r9StatisticCsvHoldsTheRatedContent() throws IOException {
        settings(s -> s.setMode(Settings.Mode.KNOB));
        String space = space("RCSV");
        long page = page("page", space, "Exported \"page\"");
        rate("user1", page, structure, 80);
        rate("user2", page, structure, 40);

        Answer csv = client.get("/plugins/servlet/rate/statistic/export?spaceKeys=" + space, "user1");
        assertEquals(200, csv.status);
        assertTrue(csv.body, csv.body.startsWith("\"Title\",\"Type\",\"Space\",\"Space key\",Rated by users,"));
        assertTrue(csv.body, csv.body.contains("\"Structure ratings\",\"Structure average\""));
        assertTrue(csv.body, csv.body.contains("\"Exported \"\"page\"\"\",\"page\",\"" + space + " space\",\"" + space + "\",2,"));
        assertTrue(csv.body, csv.body.contains(",2,60.0"));
        assertEquals(302, noRedirect("/plugins/servlet/rate/statistic/export", null));
    }

    @Test
    public void r10StatisticMacroAndSpaceReportRenderForTheSpace() throws IOException {
        settings(s -> s.setResettableSpaceStatistic(true));
        String space = space("RMAC");
        long page = page("page", space, "Statistic page", "<ac:structured-macro ac:name=\"statistic-macro\">"
                + "<ac:parameter ac:name=\"spaceKey\"><ri:space ri:space-key=\"" + space + "\" /></ac:parameter></ac:structured-macro>");

        String view = client.get("/pages/viewpage.action?pageId=" + page, "user1").body;
        assertTrue(view, view.contains("class=\"aui rate-statistic-table\"") && view.contains("<th data-category-id=\"" + structure + "\">Structure</th>"));
        assertTrue(view, view.contains("data-can-reset=\"false\""));

        String report = client.get("/plugins/rate/space-report.action?key=" + space, "admin").body;
        assertTrue(report, report.contains("<h1>Rating report - " + space + " space</h1>"));
        // The admin created the space, so the admin may reset it.
        assertTrue(report, report.contains("data-can-reset=\"true\""));
    }

    @Test
    public void r11ContentRatingMacroAndPanelShowInThePageView() throws IOException {
        settings(s -> s.setHeadline("Rate this page"));
        long page = page("page", space("RPAN"), "Panel page",
                "<ac:structured-macro ac:name=\"content-rating\"><ac:parameter ac:name=\"disableGlobal\">true</ac:parameter></ac:structured-macro>");

        String view = client.get("/pages/viewpage.action?pageId=" + page, "user1").body;
        assertTrue(view, view.contains("<div class=\"content-rating\" data-content-id=\"" + page + "\" data-space-key=\"RPAN\""));
        assertTrue(view, view.contains("<h3>Rate this page</h3>"));
        assertTrue(view, view.contains("<div class=\"content-rating-wrapper\" data-disable-global=\"true\" ></div>"));
        // Anonymous users without anonymous access see no panel.
        assertFalse(client.get("/pages/viewpage.action?pageId=" + page, null).body.contains("content-rating-panel"));
    }

    @Test
    public void r12ResetContentStatisticActionResetsForEditors() throws IOException {
        settings(s -> s.setResettableContentStatistic(true));
        long page = page("page", space("RRES"), "Reset page");
        rate("user1", page, structure, 80);
        rate("user2", page, significance, 40);

        String view = client.get("/pages/viewpage.action?pageId=" + page, "user2").body;
        assertTrue(view, view.contains("href=\"/confluence/plugins/rate/reset-content-statistic.action?pageId=" + page + "\""));
        String denied = client.get("/plugins/rate/reset-content-statistic.action?pageId=" + page, null).body;
        assertTrue(denied, denied.contains("class=\"rate-reset-error\""));

        String done = client.get("/plugins/rate/reset-content-statistic.action?pageId=" + page, "user2").body;
        assertTrue(done, done.contains("class=\"rate-reset-success\">The ratings of this content were reset: Reset page"));
        assertEquals(0, json(client.get(REST + "/rating/list?contentId=" + page, "user1")).get("userCount").getIntValue());
    }

    @Test
    public void r13UpdatingContentResetsTheConfiguredCategories() throws IOException {
        String space = space("RUPD");
        long page = page("page", space, "Updated page");
        long post = page("blogpost", space, "Updated post");
        for (long content : new long[] {page, post}) {
            rate("user1", content, structure, 80);
            rate("user2", content, significance, 40);
        }

        // The reset follows its own setting, whatever content types are rated.
        settings(s -> {
            s.setResetCategoryIds(List.of(structure));
            s.setBlogpostEnabled(false);
        });
        update(page, 2);
        update(post, 2);
        for (long content : new long[] {page, post}) {
            assertEquals(0, count(content, "Structure"));
            assertEquals(1, count(content, "Significance"));
        }
    }

    @Test
    public void r14ExtractorIndexesTheRatingFieldsOfContent() throws IOException {
        settings(s -> s.setFeedbackCollectorType(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT));
        long page = page("page", space("RIDX"), "Indexed page");
        long unrated = page("page", "RIDX", "Unrated page");
        rate("user1", page, structure, 80);
        rate("user2", page, structure, 40);
        client.postJson(REST + "/feedback", "user2", "{\"message\":\"Hm\",\"rating\":{\"contentId\":" + page + ",\"criterionId\":" + structure + "}}");

        Map<String, String> fields = fields(page);
        assertEquals("2", fields.get("rating.usercount"));
        assertEquals("2", fields.get("rating.cat." + structure + ".count"));
        assertEquals("60.0", fields.get("rating.cat." + structure + ".average"));
        assertEquals("1", fields.get("rating.feedback.open"));
        assertEquals("1", fields.get("rating.feedback.unread"));
        assertFalse(fields.get("rating.feedback.created").equals("0"));

        Map<String, String> none = fields(unrated);
        assertEquals(null, none.get("rating.usercount"));
        assertEquals(null, none.get("rating.cat." + structure + ".average"));
        assertEquals("0", none.get("rating.feedback.created"));
    }

    @Test
    public void r16WebConditionsDecideTheirItems() throws IOException {
        String space = space("RWEB");
        long page = page("page", space, "Conditions page");
        String view = "/pages/viewpage.action?pageId=" + page;

        settings(s -> { });
        String admin = client.get(view, "admin").body;
        assertTrue(admin, admin.contains("id=\"rate-report-link\"") && admin.contains("id=\"rate-space-report-link\""));
        assertTrue(admin, admin.contains("content-rating-panel"));
        assertFalse(admin, admin.contains("id=\"rate-feedback-management-link\"") || admin.contains("id=\"rate-reset-content-statistic-link\""));
        assertFalse(client.get(view, "user1").body.contains("id=\"rate-report-link\""));

        settings(s -> {
            s.setStatisticUserGroups("confluence-users");
            s.setFeedbackCollectorType(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT);
            s.setResettableContentStatistic(true);
            s.setSpaceRestriction(Settings.SpaceRestriction.EXCLUDE);
            s.setSpaceKeys(new String[] {space});
        });
        String user = client.get(view, "user1").body;
        assertTrue(user, user.contains("id=\"rate-report-link\"") && user.contains("id=\"rate-feedback-management-link\""));
        assertTrue(user, user.contains("id=\"rate-reset-content-statistic-link\""));
        assertFalse(user, user.contains("content-rating-panel") || user.contains("id=\"rate-space-report-link\""));

        settings(s -> s.setPageEnabled(false));
        assertFalse(client.get(view, "admin").body.contains("content-rating-panel"));
    }

    @Test
    public void s1StatisticFilterFormIsSavedAndReadBack() throws IOException {
        String controller = REST + "/syratix-sdk/auiforms/bandana-controller";
        JsonNode response = json(client.get(controller + "/form-response?id=" + FORM, "user1"));
        assertEquals("spaceKeys", response.get("fields").get(0).get("name").getTextValue());
        assertEquals("Spaces", response.get("fields").get(0).get("label").getTextValue());
        assertEquals("autocomplete", response.get("fields").get(0).get("variant").getTextValue());
        assertEquals("Title", response.get("fields").get(1).get("label").getTextValue());

        String form = "{\"@class\":\"" + FORM + "\",\"spaceKeys\":\"DEV,OPS\",\"title\":\"Release\"}";
        assertEquals(200, client.call("POST", controller + "/form-validate", "user1", "application/x-www-form-urlencoded",
                "id=" + FORM + "&content=" + java.net.URLEncoder.encode(form, "UTF-8")).status);
        assertEquals(200, client.postJson(controller + "/form?id=" + FORM, "admin", form).status);
        JsonNode read = json(client.get(controller + "/form?id=" + FORM, "user2"));
        assertEquals("DEV,OPS", read.get("spaceKeys").getTextValue());
        assertEquals("Release", read.get("title").getTextValue());

        // Saving needs an admin; an anonymous caller is not let in.
        assertEquals(500, client.postJson(controller + "/form?id=" + FORM, "user1", form.replace("Release", "Mine")).status);
        assertEquals(401, client.get(controller + "/form?id=" + FORM, null).status);
        assertEquals("Release", json(client.get(controller + "/form?id=" + FORM, "user2")).get("title").getTextValue());
    }

    /** Saves the default settings, changed by change. */
    private static void settings(Consumer<Settings> change) throws IOException {
        Settings settings = new Settings();
        change.accept(settings);
        Answer answer = client.postJson(REST + "/settings", "admin", write(settings));
        assertEquals(answer.body, 200, answer.status);
    }

    private static String write(Settings settings) throws IOException {
        return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(settings);
    }

    private static String space(String key) throws IOException {
        Answer answer = client.postJson("/rest/api/space", "admin", "{\"key\":\"" + key + "\",\"name\":\"" + key + " space\"}");
        assertEquals(answer.body, 200, answer.status);
        return key;
    }

    private static long page(String type, String space, String title) throws IOException {
        return page(type, space, title, "<p>" + title + "</p>");
    }

    private static long page(String type, String space, String title, String storage) throws IOException {
        Map<String, Object> content = Map.of("type", type, "space", Map.of("key", space), "title", title,
                "body", Map.of("storage", Map.of("value", storage)));
        Answer answer = client.postJson("/rest/api/content", "admin", JSON.writeValueAsString(content));
        assertEquals(answer.body, 200, answer.status);
        return Long.parseLong(json(answer).get("id").getTextValue());
    }

    private static void update(long content, int version) throws IOException {
        Answer answer = client.putJson("/rest/api/content/" + content, "user1",
                "{\"body\":{\"storage\":{\"value\":\"<p>Version " + version + "</p>\"}},\"version\":{\"number\":" + version + "}}");
        assertEquals(answer.body, 200, answer.status);
    }

    private static Answer rate(String user, long content, int criterion, int value) throws IOException {
        return client.postJson(REST + "/rating/add", user,
                "{\"contentId\":" + content + ",\"criterionId\":" + criterion + ",\"ratingValue\":" + value + "}");
    }

    private static int likes(long content) throws IOException {
        return json(client.get("/rest/api/content/" + content, "admin")).get("likes").getIntValue();
    }

    private static int count(long content, String criterion) throws IOException {
        return item(json(client.get(REST + "/rating/list?contentId=" + content, "admin")), criterion).get("numberOfRatings").getIntValue();
    }

    /** The fields the rate extractor gives the content. */
    private static Map<String, String> fields(long content) {
        RatingExtractor extractor = host.getPlugin("io.syratix.confluence.addons.rate").getBean(RatingExtractor.class);
        Map<String, String> fields = new HashMap<>();
        for (FieldDescriptor field : extractor.extractFields(host.getHostContext().getBean(PageManager.class).getById(content))) {
            fields.put(field.getName(), field.getValue());
        }
        return fields;
    }

    /** The criterion item of that title in a rating list, or null. */
    private static JsonNode item(JsonNode ratings, String title) {
        for (JsonNode item : ratings.get("items")) {
            if (title.equals(item.get("title").getTextValue())) {
                return item;
            }
        }
        return null;
    }

    private static void assertRating(JsonNode item, int count, double average, int currentUserRating) {
        assertEquals(item.toString(), count, item.get("numberOfRatings").getIntValue());
        assertEquals(item.toString(), average, item.get("averageRating").getDoubleValue(), 0.0);
        assertEquals(item.toString(), currentUserRating, item.get("currentUserRating").getIntValue());
    }

    private static List<String> titles(JsonNode statistic) {
        List<String> titles = new java.util.ArrayList<>();
        statistic.get("data").forEach(item -> titles.add(item.get("title").getTextValue()));
        return titles;
    }

    private static List<Integer> userCounts(JsonNode statistic) {
        List<Integer> counts = new java.util.ArrayList<>();
        statistic.get("data").forEach(item -> counts.add(item.get("userCount").getIntValue()));
        return counts;
    }

    private static String dateRange() {
        return "start=" + LocalDate.now().minusDays(1) + "&end=" + LocalDate.now().plusDays(1);
    }

    /** The status of a GET that is not followed when it redirects. */
    private static int noRedirect(String path, String user) throws IOException {
        java.net.HttpURLConnection.setFollowRedirects(false);
        try {
            return client.get(path, user).status;
        } finally {
            java.net.HttpURLConnection.setFollowRedirects(true);
        }
    }

    private static JsonNode json(Answer answer) throws IOException {
        assertEquals(answer.body, 200, answer.status);
        return JSON.readTree(answer.body);
    }
}
