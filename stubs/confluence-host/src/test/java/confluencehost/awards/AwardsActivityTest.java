// Stand-in for Confluence (the host), tests: the awards plugin's activity awards, profile filter, macros, jobs, web-items and licence state.
package confluencehost.awards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.mywork.model.Notification;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import confluencehost.HostClient.Answer;
import confluencehost.HostTestCase;
import confluencehost.services.HostLocalNotificationService;
import confluencehost.services.HostMailOutbox;
import confluencehost.services.HostUserAccessor;

import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An administrator sets up achievements and processors over the awards REST API; users then act
 * through the host and the awards show in the plugin's REST answers, pages, mails and rows.
 * Processors made by one test stay for the others, so each test checks only what it caused.
 */
public class AwardsActivityTest extends HostTestCase {
    private static final String PLUGIN_KEY = "de.communardo.confluence.plugins.karma";
    private static final String REST = "/rest/syratix-awards/1.0";
    private static final String POJO = "io.syratix.confluence.addons.awards.rest.pojo";
    private static final String GENERAL_CONFIGURATION = "io.syratix.confluence.addons.awards.forms.GeneralConfiguration";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static long pageId;

    @BeforeClass
    public static void prepare() throws IOException {
        ok(client.postJson("/rest/api/space", "user1", "{\"key\":\"AW\",\"name\":\"Awards\"}"));
        pageId = createPage("user1", "page", "Awards home", "<p>Hello</p>");
    }

    @Test
    public void activityGivesPointsAndAchievementProgress() throws IOException {
        String writer = achievement("Writer", "BADGE", 2);
        processor("Pages", "confluence.PageEventInput", "\"PAGE_CREATED\",\"PAGE_TRASHED\"", 10, achievementOutput(writer));
        processor("Blog posts", "confluence.BlogPostEventInput", "\"BLOG_CREATED\",\"BLOG_FOLLOWED\"", 11, "");
        processor("Comments", "confluence.CommentEventInput", "\"COMMENT_CREATED\"", 12, "");
        processor("Attachments", "confluence.AttachmentEventInput", "\"ATTACHMENT_CREATED\"", 13, "");
        processor("Labels", "confluence.LabelEventInput", "\"LABEL_ADDED\"", 14, "");
        processor("Likes", "confluence.LikeEventInput", "\"LIKE_CREATED\",\"USER_CONTENT_IS_LIKED\"", 15, "");
        processor("Spaces", "confluence.SpaceEventInput", "\"SPACE_CREATED\",\"SPACE_FOLLOWED\"", 16, "");
        processor("Searches", "confluence.SearchedEventInput", "\"SEARCHED\"", 17, "");
        processor("Logins", "confluence.SecurityEventInput", "\"LOGIN\",\"LOGOUT\"", 18, "");
        processor("Follows", "UserEventInput", "\"USER_FOLLOWED\",\"USER_BE_FOLLOWED\"", 19, "");
        ok(client.postJson(REST + "/processor/form", "admin", "{\"name\":\"Achievements\",\"metaData\":{\"@class\":\"" + POJO
                + ".ProcessorMetaData\",\"inputs\":[{\"@class\":\"" + POJO + ".input.events.AchievementEventInput\",\"events\":[\"ACHIEVEMENT_ADDED\"],"
                + "\"types\":[\"BADGE\"]}],\"outputs\":[{\"@class\":\"" + POJO + ".output.PointOutput\",\"points\":100}]}}"));

        ok(client.postJson("/rest/api/space", "user1", "{\"key\":\"ACT\",\"name\":\"Activity\"}"));
        long page = createPage("user1", "page", "First", "<p>1</p>");
        long blogPost = createPage("user1", "blogpost", "News", "<p>2</p>");
        ok(client.postJson("/rest/api/content", "user1", "{\"type\":\"comment\",\"container\":{\"id\":\"" + page + "\"},\"body\":{\"storage\":{\"value\":\"<p>c</p>\"}}}"));
        ok(client.postJson("/rest/api/content/" + page + "/child/attachment", "user1", "{\"fileName\":\"notes.txt\"}"));
        // Marking content as a favourite is no label to the awards.
        ok(client.postJson("/rest/api/content/" + page + "/label", "user1", "[{\"prefix\":\"global\",\"name\":\"act\"},{\"prefix\":\"my\",\"name\":\"favourite\"}]"));
        ok(client.get("/dosearchsite.action?queryString=First", "user1"));
        ok(client.get("/login.action", "user1"));
        ok(client.get("/logout.action", "user1"));
        // Liking one's own content is no "content is liked" for its creator.
        ok(client.postJson("/rest/api/content/" + page + "/like", "user1", null));
        ok(client.postJson("/rest/api/content/" + page + "/like", "user2", null));
        ok(client.postJson("/rest/api/user/watch/content/" + blogPost, "user2", null));
        ok(client.postJson("/rest/api/user/watch/space/ACT", "user2", null));
        ok(client.postJson("/rest/api/user/follow/user1", "user2", null));
        long second = createPage("user1", "page", "Second", "<p>3</p>");
        ok(client.delete("/rest/api/content/" + second, "user1"));

        List<String> user1 = eventKeys("user1");
        for (String key : new String[]{"SPACE_CREATED", "PAGE_CREATED", "BLOG_CREATED", "COMMENT_CREATED", "ATTACHMENT_CREATED",
                "SEARCHED", "LOGIN", "LOGOUT", "LIKE_CREATED", "USER_BE_FOLLOWED", "ACHIEVEMENT_ADDED", "PAGE_TRASHED"}) {
            assertTrue(key + " in " + user1, user1.contains(key));
        }
        assertEquals(1, Collections.frequency(user1, "LABEL_ADDED"));
        assertEquals(1, Collections.frequency(user1, "USER_CONTENT_IS_LIKED"));
        List<String> user2 = eventKeys("user2");
        for (String key : new String[]{"LIKE_CREATED", "BLOG_FOLLOWED", "SPACE_FOLLOWED", "USER_FOLLOWED"}) {
            assertTrue(key + " in " + user2, user2.contains(key));
        }

        JsonNode profile = json(client.get(REST + "/user/user1/profile", "admin"));
        double progress = -1;
        for (JsonNode badge : profile.get("badges")) {
            if (badge.path("achievement").path("uuid").asText().equals(writer)) {
                progress = badge.get("progressPercentage").asDouble();
            }
        }
        assertEquals(100d, progress, 0);
    }

    @Test
    public void savingTheProfileGivesProfilePoints() throws IOException {
        processor("Profile", "UserEventInput", "\"USER_PROFILE_UPDATED\"", 21, "");
        int before = Collections.frequency(eventKeys("user2"), "USER_PROFILE_UPDATED");

        ok(client.postForm("/users/doeditmyprofile.action", "user2", "fullName=User+Two&email=two%40example.com"));

        assertEquals(before + 1, Collections.frequency(eventKeys("user2"), "USER_PROFILE_UPDATED"));
    }

    @Test
    public void macrosInAPageShowTheAwardsOfAUser() throws IOException {
        String portrait = achievement("Portrait", "BADGE", 1);
        processor("Pictures", "UserEventInput", "\"USER_PROFILE_PICTURE_UPDATED\"", 23, achievementOutput(portrait));
        ok(client.postJson("/rest/api/user/profilepicture", "user2", "{\"fileName\":\"me.png\"}"));
        String helper = achievement("Helper", "MEDAL", 1);
        Answer given = client.postForm("/plugins/servlet/karma/medal/givemedal", "user1", "reciever=user2&achievementUuid=" + helper + "&medalcomment=Thanks");
        assertTrue(given.body, given.body.contains("class=\"success\""));

        long macros = createPage("user2", "page", "My awards",
                "<ac:structured-macro ac:name=\"awards-achievements\"><ac:parameter ac:name=\"username\">user2</ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"awards-history\"><ac:parameter ac:name=\"username\">user2</ac:parameter>"
                + "<ac:parameter ac:name=\"limit\">50</ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"awards-medals\"><ac:parameter ac:name=\"medaluser\">user2</ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"awards-ranking\"><ac:parameter ac:name=\"timeframe\">WEEK</ac:parameter>"
                + "<ac:parameter ac:name=\"pagesize\">5</ac:parameter></ac:structured-macro>");
        String html = ok(client.get("/pages/viewpage.action?pageId=" + macros, "user1")).body;

        String achievements = section(html, "awards-achievements");
        assertTrue(achievements, achievements.contains("Portrait</td><td>1</td><td>100.0 %</td>"));
        assertTrue(section(html, "awards-history").contains("<td>23</td><td>Changed the profile picture</td>"));
        String medals = section(html, "awards-medals");
        assertTrue(medals, medals.contains("<td>Helper</td><td>1</td>"));
        assertTrue(medals, medals.contains("<td>Helper</td><td>User One</td><td>Thanks</td>"));
        String ranking = section(html, "awards-ranking");
        assertTrue(ranking, ranking.contains("name=\"pagesize\" value=\"5\""));
        assertTrue(ranking, ranking.contains("<option value=\"WEEK\" selected>"));

        // Without a username parameter, the history is that of the user viewing the page.
        long own = createPage("user2", "page", "Own awards", "<ac:structured-macro ac:name=\"awards-history\"/>");
        String ownHtml = ok(client.get("/pages/viewpage.action?pageId=" + own, "user2")).body;
        assertTrue(section(ownHtml, "awards-history").contains("<td>23</td><td>Changed the profile picture</td>"));
    }

    @Test
    public void scoreCalculationJobSumsThePointsAndNamesANewLeader() throws IOException {
        processor("Page updates", "confluence.PageEventInput", "\"PAGE_UPDATED\"", 1, "");
        processor("Leaders", "ScoreLeaderEventInput", "\"SCORE_LEADER_OVERALL_CHANGED\"", 1, "");
        // Both users have points, so there is a leader before the change.
        ok(client.putJson("/rest/api/content/" + pageId, "user1", "{\"body\":{\"storage\":{\"value\":\"<p>1</p>\"}}}"));
        ok(client.putJson("/rest/api/content/" + pageId, "user2", "{\"body\":{\"storage\":{\"value\":\"<p>2</p>\"}}}"));
        runJob("awards-score-calculation-job");
        assertEquals(sumOfPoints("user1"), totalPoints("user1"));
        assertEquals(sumOfPoints("user2"), totalPoints("user2"));
        String leader = host.getPlugin(PLUGIN_KEY).getBean(KarmaScoreManager.class).getKarmaLeader(TimeFrame.OVERALL).getUserKey();
        String follower = leader.equals(userKey("user1")) ? "user2" : "user1";
        int gap = Math.abs(totalPoints("user1") - totalPoints("user2"));
        String boost = processor("Boost", "confluence.SecurityEventInput", "\"LOGIN\"", gap + 1000, "");

        ok(client.get("/login.action", follower));
        runJob("awards-score-calculation-job");

        assertTrue(eventKeys(follower).contains("SCORE_LEADER_OVERALL_CHANGED"));
        ok(client.delete(REST + "/processor/" + boost, "admin"));
    }

    @Test
    public void decreaseJobTakesPointsFromEachUser() throws IOException {
        processor("Decrease", "DecreaseEventInput", "\"DECREASE\"", -3, "");
        ok(client.get("/login.action", "user2"));
        int before1 = Collections.frequency(eventKeys("user1"), "DECREASE");
        int before2 = Collections.frequency(eventKeys("user2"), "DECREASE");

        runJob("awards-decrease-job");

        assertEquals(before1 + 1, Collections.frequency(eventKeys("user1"), "DECREASE"));
        assertEquals(before2 + 1, Collections.frequency(eventKeys("user2"), "DECREASE"));
    }

    @Test
    public void historyJobKeepsTheCurrentScore() throws IOException {
        ok(client.get("/dosearchsite.action?queryString=Awards", "user1"));
        runJob("awards-score-calculation-job");

        runJob("awards-history-aggregator-job");

        JsonNode history = json(client.get(REST + "/user/user1/history/points", "admin"));
        assertTrue(history.toString(), history.size() > 0);
        assertEquals(totalPoints("user1"), history.get(0).get(1).asInt());
    }

    @Test
    public void notificationFlushJobSendsAMedalAsMailAndMyWorkNotification() throws IOException {
        String star = achievement("Star", "MEDAL", 1);
        ok(client.postJson(REST + "/syratix-sdk/auiforms/bandana-controller/form?id=" + GENERAL_CONFIGURATION, "admin",
                "{\"@class\":\"" + GENERAL_CONFIGURATION + "\",\"notificationRecipient\":\"RECEIVING\",\"notificationMailRecipient\":\"ALL\"}"));
        try {
            Answer given = client.postForm("/plugins/servlet/karma/medal/givemedal", "user2", "reciever=user1&achievementUuid=" + star + "&medalcomment=Bright");
            assertTrue(given.body, given.body.contains("class=\"success\""));

            runJob("awards-notification-flush-job");

            List<String> mails = new ArrayList<>();
            for (File mail : host.getHostContext().getBean(HostMailOutbox.class).getMails()) {
                mails.add(Files.readString(mail.toPath()));
            }
            assertTrue(mails.toString(), mails.stream().anyMatch(mail -> mail.startsWith("To: user1@example.com")
                    && mail.contains("Subject: You received the medal Star from User Two") && mail.contains("Bright")));
            boolean myWork = false;
            for (Notification notification : host.getHostContext().getBean(HostLocalNotificationService.class).getNotifications()) {
                myWork |= notification.getUser().equals("user1") && notification.getItemTitle().contains("Star");
            }
            assertTrue(myWork);
        } finally {
            saveGeneralConfiguration("");
        }
    }

    @Test
    public void userActiveStateJobFollowsConfluenceAccess() throws IOException {
        ok(client.get("/login.action", "user1"));
        ActiveObjects ao = host.getPlugin(PLUGIN_KEY).getBean(ActiveObjects.class);
        KarmaUser gone = ao.create(KarmaUser.class, new DBParam("USER_KEY", "key-of-a-removed-user"));
        gone.setActive(true);
        gone.setParticipant(true);
        gone.save();
        KarmaUser user1 = ao.find(KarmaUser.class, "USER_KEY = ?", userKey("user1"))[0];
        user1.setActive(false);
        user1.save();

        runJob("awards-user-active-state-job");

        assertFalse(ao.get(KarmaUser.class, gone.getID()).getActive());
        assertTrue(ao.get(KarmaUser.class, user1.getID()).getActive());
    }

    @Test
    public void overviewLinksFollowTheGeneralConfiguration() throws IOException {
        try {
            assertLinks(true, true);
            saveGeneralConfiguration(",\"hideOverview\":true");
            assertLinks(false, false);
            saveGeneralConfiguration(",\"linkedUsernameKarma\":false");
            assertLinks(true, false);
        } finally {
            saveGeneralConfiguration("");
        }
    }

    @Test
    public void administrationShowsTheLicenceState() throws IOException {
        String page = ok(client.get("/plugins/servlet/karma/administration/show", "admin")).body;
        assertTrue(page, page.contains("<p id=\"license\">Licence: valid</p>"));

        String console = ok(client.get("/admin/console.action", "admin")).body;
        assertTrue(console, console.contains("data-key=\"" + PLUGIN_KEY + ":administration-link\""));
        assertFalse(console, console.contains("administration-link-unlicensed"));
    }

    private static void assertLinks(boolean userMenu, boolean profile) throws IOException {
        String view = ok(client.get("/pages/viewpage.action?pageId=" + pageId, "user1")).body;
        assertEquals(view, userMenu, view.contains("data-key=\"" + PLUGIN_KEY + ":overview-user-menu-link\""));
        String profilePage = ok(client.get("/users/viewuserprofile.action?username=user1", "user1")).body;
        assertEquals(profilePage, profile, profilePage.contains("href=\"/confluence/plugins/servlet/karma/overview/show?username=user1\""));
    }

    /** Saves the general configuration: its defaults with these JSON members (each starting with a comma). */
    private static void saveGeneralConfiguration(String members) throws IOException {
        ok(client.postJson(REST + "/syratix-sdk/auiforms/bandana-controller/form?id=" + GENERAL_CONFIGURATION, "admin",
                "{\"@class\":\"" + GENERAL_CONFIGURATION + "\"" + members + "}"));
    }

    private static String achievement(String name, String type, int steps) throws IOException {
        return json(client.postJson(REST + "/achievements", "admin", "{\"name\":\"" + name + "\",\"type\":\"" + type
                + "\",\"metaData\":{\"iconUrl\":\"https://example.com/" + name + ".png\",\"steps\":" + steps + "}}")).get("uuid").asText();
    }

    private static String achievementOutput(String achievementUuid) {
        return ",{\"@class\":\"" + POJO + ".output.AchievementOutput\",\"achievementUuid\":\"" + achievementUuid + "\"}";
    }

    /** A processor with one input of that class (below rest.pojo.input.events) and a point output. */
    private static String processor(String name, String input, String events, int points, String moreOutputs) throws IOException {
        return json(client.postJson(REST + "/processor/form", "admin", "{\"name\":\"" + name + "\",\"metaData\":{\"@class\":\"" + POJO
                + ".ProcessorMetaData\",\"inputs\":[{\"@class\":\"" + POJO + ".input.events." + input + "\",\"events\":[" + events + "]}],"
                + "\"outputs\":[{\"@class\":\"" + POJO + ".output.PointOutput\",\"points\":" + points + "}" + moreOutputs + "]}}")).get("uuid").asText();
    }

    private static long createPage(String user, String type, String title, String body) throws IOException {
        return json(client.postJson("/rest/api/content", user, "{\"type\":\"" + type + "\",\"title\":\"" + title
                + "\",\"space\":{\"key\":\"AW\"},"
                + "\"body\":{\"storage\":{\"value\":" + MAPPER.writeValueAsString(body) + "}}}")).get("id").asLong();
    }

    private static List<String> eventKeys(String user) throws IOException {
        List<String> keys = new ArrayList<>();
        json(client.get(REST + "/user/" + user + "/events?limit=1000", "admin")).forEach(event -> keys.add(event.get("key").asText()));
        return keys;
    }

    private static int sumOfPoints(String user) throws IOException {
        int sum = 0;
        for (JsonNode event : json(client.get(REST + "/user/" + user + "/events?limit=1000", "admin"))) {
            sum += event.get("karma").asInt();
        }
        return sum;
    }

    private static String userKey(String username) {
        return host.getHostContext().getBean(HostUserAccessor.class).getUserByName(username).getKey().getStringValue();
    }

    private static int totalPoints(String user) throws IOException {
        return json(client.get(REST + "/user/" + user + "/profile", "admin")).get("totalPoints").asInt();
    }

    private static void runJob(String key) throws IOException {
        Answer answer = ok(client.get("/admin/scheduledjobs/run?key=" + key, "admin"));
        assertTrue(answer.body, answer.body.contains("SUCCESS"));
    }

    /** The part of the page from the div of that class to the end of the div. */
    private static String section(String html, String divClass) {
        int start = html.indexOf("<div class=\"" + divClass + "\">");
        assertTrue(divClass + " in " + html, start >= 0);
        return html.substring(start, html.indexOf("</div>", start));
    }

    private static JsonNode json(Answer answer) throws IOException {
        return MAPPER.readTree(ok(answer).body);
    }

    private static Answer ok(Answer answer) {
        assertTrue(answer.toString(), answer.status < 300);
        return answer;
    }
}
