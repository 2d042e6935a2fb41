// Stand-in for Confluence (the host), tests: the awards settings forms, REST resources and servlets, called as users call them.
package confluencehost.awards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import confluencehost.HostClient;
import confluencehost.HostTestCase;
import confluencehost.services.HostMailOutbox;
import confluencehost.services.HostUserAccessor;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.confluence.addons.awards.ao.KarmaUser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One host for S1, A2 to A11 and A17. The setup gives user1 two pages and user2 one (10 points each,
 * progress on the two-step badge Writer), one medal from user2 to user1, and scores. Methods run
 * in name order so that the reset (A6), which deletes today's rows, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AwardsRestAndServletsTest extends HostTestCase {
    private static final String REST = "/rest/syratix-awards/1.0";
    private static final String BANDANA = REST + "/syratix-sdk/auiforms/bandana-controller";
    private static final String POJO = "io.syratix.confluence.addons.awards.rest.pojo.";
    private static final String GENERAL = "io.syratix.confluence.addons.awards.forms.GeneralConfiguration";
    private static final String SETTINGS = "io.syratix.confluence.addons.awards.forms.AchievementSettings";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static String writerUuid;
    private static String goldUuid;

    @BeforeClass
    public static void prepare() throws IOException {
        writerUuid = ok(client.postJson(REST + "/achievements", "admin", "{\"name\":\"Writer\",\"metaData\":"
                + metaData("http://img/writer.png", 2) + "}")).get("uuid").asText();
        goldUuid = ok(client.postJson(REST + "/achievements", "admin", "{\"name\":\"Gold\",\"type\":\"MEDAL\",\"metaData\":"
                + metaData("http://img/gold.png", 1) + "}")).get("uuid").asText();
        ok(saveProcessor("Pages", "", "confluence.PageEventInput", "PAGE_CREATED", 10,
                ",{\"@class\":\"" + POJO + "output.AchievementOutput\",\"achievementUuid\":\"" + writerUuid + "\"}"));
        ok(client.postJson("/rest/api/space", "admin", "{\"key\":\"AW\",\"name\":\"Awards\"}"));
        page("user1", "One");
        page("user1", "Two");
        page("user2", "Three");
        client.postForm("/plugins/servlet/karma/medal/givemedal", "user2",
                "reciever=user1&achievementUuid=" + goldUuid + "&medalcomment=Setup+medal");
        // The first run stores a history row before the scores exist, the second one the points.
        assertEquals(200, client.postForm(REST + "/utils/users/calculate", "admin", "").status);
        assertEquals(200, client.postForm(REST + "/utils/users/calculate", "admin", "").status);
    }

    @Test
    public void a02AchievementsAreListedAddedUpdatedDeletedAndOfferedForAutocomplete() throws IOException {
        String helper = ok(client.postJson(REST + "/achievements", "admin", "{\"name\":\" Helper \",\"metaData\":"
                + metaData("http://img/helper.png", 1) + "}")).get("uuid").asText();
        JsonNode reader = ok(client.postJson(REST + "/achievements", "admin", "{\"name\":\"Reader\",\"metaData\":"
                + metaData("http://img/reader.png", 3) + "}"));
        JsonNode updated = ok(client.putJson(REST + "/achievements", "admin", "{\"uuid\":\"" + reader.get("uuid").asText()
                + "\",\"name\":\"Reader 2\",\"enabled\":false,\"metaData\":" + metaData("http://img/reader.png", 3) + "}"));
        assertEquals("Reader 2", updated.get("name").asText());

        assertEquals(List.of("Writer", "Helper"), names(ok(client.get(REST + "/achievements", "user1"))));
        assertEquals(List.of("Writer", "Helper", "Reader 2"), names(ok(client.get(REST + "/achievements?includeDisabled=true", "user1"))));
        assertEquals(List.of("Gold"), names(ok(client.get(REST + "/achievements?type=MEDAL", "user1"))));

        JsonNode found = ok(client.get(REST + "/achievements/autocomplete/?term=Help", "user1")).get("results");
        assertEquals(1, found.size());
        assertEquals(helper, found.get(0).get("id").asText());
        assertTrue(found.get(0).get("text").asText().endsWith(" Helper"));
        assertTrue(ok(client.get(REST + "/achievements/autocomplete/" + reader.get("uuid").asText(), "user1")).get("disabled").asBoolean());
        assertEquals(404, client.get(REST + "/achievements/autocomplete/unknown", "user1").status);
        // Name and icon URL are shown as text in the option's markup.
        String marked = ok(client.postJson(REST + "/achievements", "admin", "{\"name\":\"<b>Bold</b>\",\"metaData\":"
                + metaData("http://img/b.png\\\" onerror=\\\"x", 1) + "}")).get("uuid").asText();
        String option = ok(client.get(REST + "/achievements/autocomplete/?term=Bold", "user1")).get("results").get(0).get("text").asText();
        assertEquals("<img src=\"http://img/b.png&quot; onerror=&quot;x\" width=\"15px;\" > &lt;b&gt;Bold&lt;/b&gt;", option);
        assertEquals(200, client.delete(REST + "/achievements/" + marked, "admin").status);

        // The form endpoints: the scheme, one achievement, validation and saving.
        JsonNode name = field(ok(client.get(REST + "/achievements/form-response", "admin")).get("fields"), "name");
        assertTrue(name.get("required").asBoolean());
        assertEquals("Helper", ok(client.get(REST + "/achievements/form?id=" + helper, "admin")).get("name").asText());
        String empty = "{\"name\":\"\",\"metaData\":" + metaData("http://img/x.png", 1) + "}";
        HostClient.Answer invalid = postContent(REST + "/achievements/form-validate", "admin", POJO + "Achievement", empty);
        assertEquals(invalid.body, 400, invalid.status);
        assertTrue(invalid.body, json(invalid).get("fieldErrors").has("name"));
        assertEquals(400, postContent(REST + "/achievements/form", "admin", POJO + "Achievement", empty).status);
        assertEquals(401, postContent(REST + "/achievements/form", "user1", POJO + "Achievement", empty).status);
        String liker = ok(postContent(REST + "/achievements/form", "admin", POJO + "Achievement",
                "{\"name\":\"Liker\",\"metaData\":" + metaData("http://img/liker.png", 1) + "}")).get("uuid").asText();

        assertEquals(200, client.delete(REST + "/achievements/" + helper, "admin").status);
        assertEquals(200, client.delete(REST + "/achievements/" + liker, "user1").status);
        assertEquals(List.of("Writer", "Reader 2", "Liker"), names(ok(client.get(REST + "/achievements?includeDisabled=true", "admin"))));
    }

    @Test
    public void a03ProcessorsAreListedAddedUpdatedSwitchedAndDeleted() throws IOException {
        String comments = ok(saveProcessor("Comments", "", "confluence.CommentEventInput", "COMMENT_CREATED", 3, "")).get("uuid").asText();
        String likes = ok(saveProcessor("Likes", "", "confluence.LikeEventInput", "LIKE_CREATED", 1, "")).get("uuid").asText();
        JsonNode updated = ok(saveProcessor("Comments", comments, "confluence.CommentEventInput", "COMMENT_CREATED", 5, ""));
        assertEquals(comments, updated.get("uuid").asText());
        HostClient.Answer invalid = postContent(REST + "/processor/form-validate", "admin", POJO + "Processor", "{\"name\":\"\"}");
        assertEquals(invalid.body, 400, invalid.status);
        assertTrue(invalid.body, json(invalid).get("fieldErrors").has("name"));
        assertEquals(412, client.postJson(REST + "/processor", "admin", "{\"name\":null}").status);

        JsonNode listed = ok(client.get(REST + "/processor", "admin"));
        assertEquals(List.of("Comments", "Likes", "Pages"), names(listed));
        assertEquals(5, listed.get(0).get("metaData").get("outputs").get(0).get("points").asInt());

        assertEquals(200, client.json("PUT", REST + "/processor/status?status=false", "admin", null).status);
        assertEquals(0, ok(client.get(REST + "/processor", "admin")).size());
        assertEquals(3, ok(client.get(REST + "/processor?includeDisabled=true", "admin")).size());
        assertEquals(200, client.json("PUT", REST + "/processor/status?status=true", "admin", null).status);
        assertEquals(3, ok(client.get(REST + "/processor", "admin")).size());

        // The scheme of a stored processor offers only the events its input supports.
        JsonNode metaData = field(ok(client.get(REST + "/processor/form-response?id=" + comments, "admin")).get("fields"), "metaData");
        JsonNode inputs = field(metaData.get("schemes"), "metaData[inputs]");
        assertEquals("REPEATABLE", inputs.get("type").asText());
        JsonNode input = inputs.get("schemes").get(0);
        assertEquals(POJO + "input.events.confluence.CommentEventInput", input.get("entityClass").asText());
        JsonNode events = field(input.get("schemes"), "metaData[inputs][][events][]");
        assertEquals(List.of("COMMENT_CREATED", "COMMENT_REMOVED", "COMMENT_UPDATED"), values(events.get("fieldParameters").get("options")));
        assertEquals("COMMENT_CREATED", events.get("value").get(0).asText());
        JsonNode item = ok(client.get(REST + "/processor/scheme?className=" + POJO + "input.events.confluence.LikeEventInput&i18nPrefix="
                + POJO + "Processor&namePrefix=" + encode("metaData[inputs][]"), "admin"));
        assertEquals("metaData[inputs][]", item.get("name").asText());
        assertTrue(values(field(item.get("schemes"), "metaData[inputs][][events][]").get("fieldParameters").get("options")).contains("LIKE_CREATED"));

        assertEquals(200, client.delete(REST + "/processor/" + likes, "admin").status);
        assertEquals(200, client.delete(REST + "/processor/" + comments, "admin").status);
        assertEquals(List.of("Pages"), names(ok(client.get(REST + "/processor?includeDisabled=true", "admin"))));
    }

    @Test
    public void a04UserAwardsShowEventsProfilesAndHistory() throws IOException {
        JsonNode events = ok(client.get(REST + "/user/user1/events", "user2"));
        assertEquals(2, events.size());
        for (JsonNode event : events) {
            assertEquals("PAGE_CREATED", event.get("key").asText());
            assertEquals(10, event.get("karma").asInt());
        }
        assertTrue(events.get(0).get("description").asText().contains(">Two</a>"));

        JsonNode profile = ok(client.get(REST + "/user/user1/profile", "user2"));
        assertEquals(20, profile.get("totalPoints").asInt());
        assertEquals("Writer", profile.get("badges").get(0).get("achievement").get("name").asText());
        assertEquals(100.0, profile.get("badges").get(0).get("progressPercentage").asDouble(), 0.001);

        JsonNode profiles = ok(client.get(REST + "/user/profiles?usernames=user1,user2,nobody", "user1"));
        assertEquals(2, profiles.size());
        assertEquals("user2", profiles.get(1).get("username").asText());
        assertEquals(10, profiles.get(1).get("totalPoints").asInt());
        assertEquals(50.0, profiles.get(1).get("badges").get(0).get("progressPercentage").asDouble(), 0.001);

        JsonNode history = ok(client.get(REST + "/user/user1/history/points", "user1"));
        assertEquals(20, history.get(0).get(1).asInt());
        assertEquals(0, history.get(history.size() - 1).get(1).asInt());
    }

    @Test
    public void a05RecalculationRunsTheDecreaseForOneUserOrForAll() throws IOException {
        ok(saveProcessor("Decrease", "", "DecreaseEventInput", "DECREASE", -1, ""));
        assertEquals(403, client.postForm(REST + "/utils/users/calculate", "user1", "").status);

        assertEquals(200, client.postForm(REST + "/utils/users/calculate?username=user2", "admin", "").status);
        assertEquals(1, decreases("user2"));
        assertEquals(0, decreases("user1"));
        assertEquals(9, ok(client.get(REST + "/user/user2/profile", "user2")).get("totalPoints").asInt());

        assertEquals(200, client.postForm(REST + "/utils/users/calculate", "admin", "").status);
        assertEquals(2, decreases("user2"));
        assertEquals(1, decreases("user1"));
        assertEquals(19, ok(client.get(REST + "/user/user1/profile", "user1")).get("totalPoints").asInt());
    }

    @Test
    public void a07OverviewShowsAUserAndKeepsEachUsersOwnSettings() throws IOException {
        String overview = "/plugins/servlet/karma/overview/";
        HostClient.Answer shown = client.get(overview + "show?username=user2", "user1");
        assertEquals(200, shown.status);
        assertTrue(shown.body, shown.body.contains("User Two") && shown.body.contains(">Three</a>"));
        assertTrue(shown.body, shown.body.contains("<li>Writer:"));
        assertTrue(client.get(overview + "show?username=nobody", "user1").body.contains("There is no awards overview"));

        assertTrue(client.get(overview + "loadkarmauserconfiguration?username=user1", "user1").body
                .contains("name=\"participateinkarma\" value=\"true\" checked"));
        assertEquals(401, client.get(overview + "loadkarmauserconfiguration?username=user2", "user1").status);
        assertEquals(401, client.postForm(overview + "savekarmauserconfiguration", "user1", "username=user2").status);

        HostClient.Answer saved = client.postForm(overview + "savekarmauserconfiguration", "user1", "username=user1&recievemail=true");
        assertTrue(saved.body, saved.body.contains("name=\"participateinkarma\" value=\"true\">"));
        assertTrue(saved.body, saved.body.contains("name=\"recievemail\" value=\"true\" checked"));
        assertEquals(List.of("user2"), usernames(ok(client.get(REST + "/user/profiles?usernames=user1,user2", "user2"))));
        client.postForm(overview + "savekarmauserconfiguration", "user1", "username=user1&participateinkarma=true");
        assertEquals(List.of("user1", "user2"), usernames(ok(client.get(REST + "/user/profiles?usernames=user1,user2", "user2"))));
    }

    @Test
    public void a08AdministrationIsShownToAdminsOnly() throws IOException {
        HostClient.Answer admin = client.get("/plugins/servlet/karma/administration/show", "admin");
        assertEquals(200, admin.status);
        assertTrue(admin.body, admin.body.contains("<h2>Settings</h2>") && admin.body.contains("Awards 1.0.0"));
        HostClient.Answer user = client.get("/plugins/servlet/karma/administration/show", "user1");
        assertTrue(user.body, user.body.contains("Only administrators can open this page."));
        assertFalse(user.body.contains("<h2>Settings</h2>"));
    }

    @Test
    public void a09RankingPagesTheScoresOfATimeFrame() throws IOException {
        String ranking = "/plugins/servlet/karma/ranking/initialize?pagesize=";
        HostClient.Answer month = client.get(ranking + "20&timeframe=MONTH", "user1");
        assertEquals(List.of("User One", "User Two"), rankedUsers(month.body));
        assertTrue(month.body, month.body.contains("<tr class=\"current-user\"><td>User One</td>"));

        HostClient.Answer first = client.get(ranking + "1&timeframe=OVERALL", "user1");
        assertEquals(List.of("User One"), rankedUsers(first.body));
        assertTrue(first.body, first.body.contains("<strong>1</strong>") && first.body.contains("pageindex=2\">2</a>"));
        assertEquals(List.of("User Two"), rankedUsers(client.get(ranking + "1&timeframe=OVERALL&pageindex=2", "user1").body));
        assertEquals(List.of("User Two"), rankedUsers(client.get(ranking + "1&timeframe=DAY&contextUsername=user2", "user1").body));
        assertEquals(List.of("User Two"), rankedUsers(client.get(ranking + "20&timeframe=WEEK&users=user2,admin", "user1").body));
        assertEquals(404, client.get(ranking + "20&timeframe=FORTNIGHT", "user1").status);
    }

    @Test
    public void a10MedalsAreGivenWithinTheDailyQuotaAndNotified() throws IOException {
        String medal = "/plugins/servlet/karma/medal/";
        ok(postContent(BANDANA + "/form", "admin", SETTINGS, "{\"@class\":\"" + SETTINGS + "\",\"medalQuotaPerDay\":1}"));
        assertTrue(client.get(medal + "loadmedalview", "user1").body.contains("<option value=\"" + goldUuid + "\">Gold</option>"));
        String picture = "src=\"" + host.getBaseUrl() + "/images/icons/profilepics/default.png\"";
        assertTrue(client.get(medal + "loadmedalreciever?reciever=user2", "user1").body.contains(picture));
        assertTrue(client.get(medal + "loadmedalreciever?reciever=user1", "user1").body.contains("You cannot give a medal to yourself."));

        String give = "achievementUuid=" + goldUuid + "&medalcomment=Thanks&reciever=";
        assertTrue(client.postForm(medal + "givemedal", "user1", give + "user1").body.contains("You cannot give a medal to yourself."));
        assertTrue(client.postForm(medal + "givemedal", "user1", give + "user2").body.contains("You can give 0 more medals today."));
        assertTrue(client.postForm(medal + "givemedal", "user1", give + "admin").body.contains("You have no medals left to give today."));

        assertEquals(200, client.get("/admin/scheduledjobs/run?key=awards-notification-flush-job", "admin").status);
        List<String> mails = new ArrayList<>();
        for (File mail : host.getHostContext().getBean(HostMailOutbox.class).getMails()) {
            mails.add(Files.readString(mail.toPath()));
        }
        assertTrue(mails.toString(), mails.stream().anyMatch(mail -> mail.startsWith("To: user2@example.com")
                && mail.contains("Subject: You received the medal Gold from User One") && mail.contains("<p>Thanks</p>")));
    }

    @Test
    public void a11ExportWritesPointsBadgesAndMedalsOfTheDateRangeAsCsv() throws IOException {
        String today = LocalDate.now().toString();
        List<String> points = csv("points", today, today);
        assertEquals("\"ID\",\"Context ID\",\"Description\",\"Event\",\"Points\",\"User\",\"Date\"", points.get(0));
        assertEquals(3, points.stream().filter(row -> row.contains("\"Created the page") && row.contains("\"10\"")).count());
        List<String> badges = csv("badge", today, today);
        assertEquals(2, badges.size());
        assertTrue(badges.get(1), badges.get(1).contains("\"100.0\",\"user1\",\"" + writerUuid + "\",\"Writer\""));
        ok(client.putJson(REST + "/achievements", "admin", "{\"uuid\":\"" + goldUuid + "\",\"name\":\"Gold\",\"type\":\"MEDAL\","
                + "\"description\":\"Say \\\"thanks\\\"\",\"metaData\":" + metaData("http://img/gold.png", 1) + "}"));
        List<String> medals = csv("medals", today, today);
        // A quote inside a field is doubled, so the row keeps its fields.
        assertTrue(medals.toString(), medals.stream().anyMatch(row -> row.endsWith("\"Setup medal\",\"user1\",\"user2\",\"" + goldUuid + "\",\"Gold\",\"Say \"\"thanks\"\"\"")));
        assertEquals(1, csv("points", "2020-01-01", "2020-01-31").size());
    }

    @Test
    public void a17OrphanCleanUpRemovesOnlyAwardsUsersWhoseUserIsGone() throws IOException {
        ActiveObjects ao = host.getPlugin("de.communardo.confluence.plugins.karma").getBean(ActiveObjects.class);
        KarmaUser gone = ao.create(KarmaUser.class, new DBParam("USER_KEY", "key-of-a-removed-user"));
        gone.setParticipant(true);
        gone.save();
        String orphans = REST + "/utils/users/orphans?doit=true";
        assertEquals(403, client.postForm(orphans, "user1", "").status);

        // Only the row without a user is removed and answered; user1's row stays.
        assertEquals("[\"key-of-a-removed-user\"]", ok(client.postForm(orphans, "admin", "")).toString());
        assertEquals(0, ao.find(KarmaUser.class, "USER_KEY = ?", "key-of-a-removed-user").length);
        String user1 = host.getHostContext().getBean(HostUserAccessor.class).getUserByName("user1").getKey().getStringValue();
        assertEquals(1, ao.find(KarmaUser.class, "USER_KEY = ?", user1).length);
    }

    @Test
    public void s1SettingsFormsAreDescribedValidatedSavedInBandanaAndReadBack() throws Exception {
        JsonNode general = ok(client.get(BANDANA + "/form-response?id=" + GENERAL, "admin"));
        assertEquals(List.of("hideOverview", "unit", "linkedUsernameKarma", "participation", "notificationRecipient",
                "notificationMailRecipient"), names(general.get("fields")));
        assertEquals("radio", field(general.get("fields"), "participation").get("variant").asText());
        assertEquals(401, client.get(BANDANA + "/form-response?id=" + GENERAL, "user1").status);

        assertEquals("Stars", ok(postContent(BANDANA + "/form", "admin", GENERAL,
                "{\"@class\":\"" + GENERAL + "\",\"unit\":\"Stars\",\"participation\":\"ALL\"}")).get("unit").asText());
        assertEquals("ALL", ok(client.get(BANDANA + "/form?id=" + GENERAL, "admin")).get("participation").asText());
        Object stored = host.getHostContext().getBean(BandanaManager.class).getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, GENERAL);
        assertTrue(String.valueOf(stored), String.valueOf(stored).contains("\"unit\":\"Stars\""));
        // A stored form holding a field the form class no longer has is still read.
        host.getHostContext().getBean(BandanaManager.class).setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, GENERAL,
                "{\"@class\":\"" + GENERAL + "\",\"unit\":\"Coins\",\"removedField\":1}");
        host.getPlugin("de.communardo.confluence.plugins.karma").getBean(FormService.class).destroy();
        assertEquals("Coins", ok(client.get(BANDANA + "/form?id=" + GENERAL, "admin")).get("unit").asText());

        assertEquals("medalQuotaPerDay", ok(client.get(BANDANA + "/form-response?id=" + SETTINGS, "admin")).get("fields").get(0).get("name").asText());
        ok(postContent(BANDANA + "/form", "admin", SETTINGS, "{\"@class\":\"" + SETTINGS + "\",\"medalQuotaPerDay\":3}"));
        assertEquals(3, ok(client.get(BANDANA + "/form?id=" + SETTINGS, "admin")).get("medalQuotaPerDay").asInt());
        assertEquals(500, postContent(BANDANA + "/form", "admin", SETTINGS, "{\"@class\":\"" + SETTINGS + "\",\"medalQuotaPerDay\":\"x\"}").status);
        assertEquals(2, ok(client.get(REST + "/syratix-sdk/auiforms/default-controller/form?id=" + SETTINGS, "admin")).get("medalQuotaPerDay").asInt());

        String achievement = "{\"name\":\"%s\",\"metaData\":" + metaData("http://img/a.png", 1) + "}";
        HostClient.Answer invalid = postContent(BANDANA + "/form-validate", "admin", POJO + "Achievement", String.format(achievement, ""));
        assertEquals(invalid.body, 400, invalid.status);
        assertEquals("This field must not be empty.", json(invalid).get("fieldErrors").get("name").asText());
        HostClient.Answer nested = postContent(BANDANA + "/form-validate", "admin", POJO + "Achievement",
                String.format(achievement, "A").replace("http://img/a.png", ""));
        assertEquals(nested.body, 400, nested.status);
        assertTrue(nested.body, json(nested).get("fieldErrors").has("metaData[iconUrl]"));
        assertEquals(200, postContent(BANDANA + "/form-validate", "admin", POJO + "Achievement", String.format(achievement, "A")).status);

        JsonNode item = ok(client.get(BANDANA + "/scheme?className=" + POJO + "input.events.confluence.PageEventInput&i18nPrefix="
                + POJO + "Processor&namePrefix=" + encode("metaData[inputs][]"), "admin"));
        assertEquals("ENTITY", item.get("type").asText());
        assertEquals("checkbox", field(item.get("schemes"), "metaData[inputs][][events][]").get("variant").asText());
        assertEquals(404, client.get(BANDANA + "/scheme?className=no.such.Input&i18nPrefix=x&namePrefix=", "admin").status);
    }

    @Test
    public void zA06ResetDeletesPointsBadgesAndMedalsOfTheDateRange() throws IOException {
        String today = LocalDate.now().toString();
        int points = csv("points", today, today).size();
        String reset = REST + "/karma/reset?type=points&start=" + today + "&end=" + today;
        assertEquals(405, client.get(reset, "admin").status);
        assertEquals(403, client.postForm(reset, "user1", "").status);
        assertEquals(200, client.postForm(REST + "/karma/reset?type=points&start=2020-01-01&end=2020-01-31", "admin", "").status);
        assertEquals(points, csv("points", today, today).size());

        assertEquals(200, client.postForm(reset, "admin", "").status);
        assertEquals(1, csv("points", today, today).size());
        assertEquals(0, ok(client.get(REST + "/user/user1/events", "user1")).size());
        assertEquals(200, client.postForm(REST + "/karma/reset?type=badge&start=" + today + "&end=" + today, "admin", "").status);
        assertEquals(1, csv("badge", today, today).size());
        assertEquals(200, client.postForm(REST + "/karma/reset?type=medals&start=" + today + "&end=" + today, "admin", "").status);
        assertEquals(1, csv("medals", today, today).size());
        assertEquals(500, client.postForm(REST + "/karma/reset?type=points&start=today&end=" + today, "admin", "").status);
    }

    private static String metaData(String iconUrl, int steps) {
        return "{\"@class\":\"" + POJO + "AchievementMetaData\",\"iconUrl\":\"" + iconUrl + "\",\"steps\":" + steps + "}";
    }

    /** Saved through the processor form endpoint, as the administration page does: one input, one point output. */
    private static HostClient.Answer saveProcessor(String name, String uuid, String input, String event, int points, String moreOutputs)
            throws IOException {
        return postContent(REST + "/processor/form", "admin", POJO + "Processor", "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"metaData\":{\"@class\":\"" + POJO + "ProcessorMetaData\",\"inputs\":[{\"@class\":\"" + POJO + "input.events."
                + input + "\",\"events\":[\"" + event + "\"]}],\"outputs\":[{\"@class\":\"" + POJO + "output.PointOutput\",\"points\":"
                + points + "}" + moreOutputs + "]}}");
    }

    private static HostClient.Answer postContent(String path, String user, String id, String content) throws IOException {
        return client.postForm(path, user, "id=" + encode(id) + "&content=" + encode(content));
    }

    private static void page(String user, String title) throws IOException {
        ok(client.postJson("/rest/api/content", user, "{\"type\":\"page\",\"title\":\"" + title
                + "\",\"space\":{\"key\":\"AW\"},\"body\":{\"storage\":{\"value\":\"<p>" + title + "</p>\"}}}"));
    }

    private static long decreases(String username) throws IOException {
        long count = 0;
        for (JsonNode event : ok(client.get(REST + "/user/" + username + "/events", username))) {
            count += "DECREASE".equals(event.get("key").asText()) ? 1 : 0;
        }
        return count;
    }

    private static List<String> csv(String type, String start, String end) throws IOException {
        HostClient.Answer answer = client.get("/plugins/servlet/karma/export?type=" + type + "&start=" + start + "&end=" + end, "admin");
        assertEquals(answer.body, 200, answer.status);
        assertTrue(answer.contentType, answer.contentType.startsWith("text/csv"));
        return List.of(answer.body.split("\n"));
    }

    private static List<String> rankedUsers(String html) {
        List<String> users = new ArrayList<>();
        Matcher matcher = Pattern.compile("<tr[^>]*><td>([^<]*)</td><td>\\d+</td></tr>").matcher(html);
        while (matcher.find()) {
            users.add(matcher.group(1));
        }
        return users;
    }

    private static JsonNode field(JsonNode schemes, String name) {
        for (JsonNode scheme : schemes) {
            if (name.equals(scheme.get("name").asText())) {
                return scheme;
            }
        }
        throw new AssertionError("No field " + name + " in " + schemes);
    }

    private static List<String> names(JsonNode items) {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.get("name").asText()));
        return names;
    }

    private static List<String> usernames(JsonNode items) {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.get("username").asText()));
        return names;
    }

    private static List<String> values(JsonNode options) {
        List<String> values = new ArrayList<>();
        options.forEach(option -> values.add(option.get("value").asText()));
        return values;
    }

    private static JsonNode ok(HostClient.Answer answer) throws IOException {
        assertEquals(answer.body, 200, answer.status);
        return json(answer);
    }

    private static JsonNode json(HostClient.Answer answer) throws IOException {
        return MAPPER.readTree(answer.body);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
