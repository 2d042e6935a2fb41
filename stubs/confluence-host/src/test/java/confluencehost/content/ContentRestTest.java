// Stand-in for Confluence (the host): content made over the host's REST reaches the plugins' listeners.
package confluencehost.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelCreateEvent;
import com.atlassian.confluence.event.events.like.LikeCreatedEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.user.UserKey;

import confluencehost.HostClient;
import confluencehost.HostPlugin;
import confluencehost.HostTestCase;
import confluencehost.services.HostEventPublisher;
import confluencehost.services.HostUserAccessor;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.CommentEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;
import io.syratix.confluence.addons.awards.services.ProcessorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Registers a Recorder on the host's event publisher and adds two 5-point processors as admin. It
 * then uses REST to create a space, two pages, a refused page with a duplicate title, a comment, a
 * label and a like, each as a named user. The recorder must hold exactly seven events in publish
 * order, each tagged with the user name set on the thread. The awards KarmaEntry rows are mapped
 * to event key, user name and points, sorted, and must show one entry for each created page and
 * comment. addProcessor sets the authenticated user only around the service call and resets it in
 * finally.
 */
public class ContentRestTest extends HostTestCase {
    @Test
    public void contentMadeOverRestReachesTheListeners() throws IOException {
        Recorder recorder = new Recorder();
        host.getHostContext().getBean(HostEventPublisher.class).register(recorder);
        addProcessor("Writers", new PageEventInput(), AwardsEvent.PAGE_CREATED);
        addProcessor("Commenters", new CommentEventInput(), AwardsEvent.COMMENT_CREATED);

        assertEquals(401, client.json("POST", "/rest/api/space", null, "{\"key\":\"EV\",\"name\":\"Events\"}").status);
        assertEquals(200, client.json("POST", "/rest/api/space", "user1:user1", "{\"key\":\"EV\",\"name\":\"Events\"}").status);
        HostClient.Answer one = client.json("POST", "/rest/api/content", "user1:user1",
                "{\"type\":\"page\",\"title\":\"One\",\"space\":{\"key\":\"EV\"},\"body\":{\"storage\":{\"value\":\"<p>first</p>\"}}}");
        assertEquals(one.body, 200, one.status);
        assertEquals(200, client.json("POST", "/rest/api/content", "user1:user1",
                "{\"type\":\"page\",\"title\":\"Two\",\"space\":{\"key\":\"EV\"},\"body\":{\"storage\":{\"value\":\"<p>second</p>\"}}}").status);
        HostClient.Answer twice = client.json("POST", "/rest/api/content", "user1:user1",
                "{\"type\":\"page\",\"title\":\"Two\",\"space\":{\"key\":\"EV\"},\"body\":{\"storage\":{\"value\":\"\"}}}");
        assertEquals(twice.body, 400, twice.status);
        String id = one.body.replaceAll("(?s)^\\{\"id\":\"(\\d+)\".*", "$1");
        HostClient.Answer comment = client.json("POST", "/rest/api/content", "user2:user2",
                "{\"type\":\"comment\",\"container\":{\"id\":\"" + id + "\"},\"body\":{\"storage\":{\"value\":\"<p>nice</p>\"}}}");
        assertEquals(comment.body, 200, comment.status);
        assertEquals(200, client.json("POST", "/rest/api/content/" + id + "/label", "user2:user2", "[{\"prefix\":\"global\",\"name\":\"News\"}]").status);
        assertEquals(204, client.json("POST", "/rest/api/content/" + id + "/like", "user2:user2", null).status);
        HostClient.Answer page = client.json("GET", "/rest/api/content/" + id, null, null);
        assertTrue(page.body, page.body.contains("\"name\":\"news\"") && page.body.contains("\"likes\":1"));

        assertEquals(List.of("SpaceCreateEvent by user1", "PageCreateEvent by user1", "PageCreateEvent by user1",
                "CommentCreateEvent by user2", "LabelCreateEvent by user2", "LabelAddEvent by user2", "LikeCreatedEvent by user2"),
                recorder.events);
        Page created = (Page) host.getHostContext().getBean(HostPageManager.class).getById(Long.parseLong(id));
        assertEquals("user1", created.getCreator().getName());

        HostUserAccessor users = host.getHostContext().getBean(HostUserAccessor.class);
        List<String> entries = Arrays.stream(awards().getBean(ActiveObjects.class).find(KarmaEntry.class))
                .map(entry -> entry.getEventKey() + " for "
                        + users.getUserByKey(new UserKey(entry.getKarmaUser().getUserKey())).getName() + ": " + entry.getKarma())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("COMMENT_CREATED for user2: 5", "PAGE_CREATED for user1: 5", "PAGE_CREATED for user1: 5"), entries);
    }

    /** A processor giving 5 points on the event (made by the admin, as awards requires). */
    private static void addProcessor(String name, AwardsEventInput input, AwardsEvent event) {
        input.setEvents(new AwardsEvent[] {event});
        PointOutput points = new PointOutput();
        points.setPoints(5);
        Processor processor = new Processor();
        processor.setName(name);
        processor.getMetaData().getInputs().add(input);
        processor.getMetaData().getOutputs().add(points);
        AuthenticatedUserThreadLocal.set(host.getHostContext().getBean(HostUserAccessor.class).getUserByName("admin"));
        try {
            awards().getBean(ProcessorService.class).addProcessor(processor);
        } finally {
            AuthenticatedUserThreadLocal.reset();
        }
    }

    private static HostPlugin awards() {
        return host.getPlugin("de.communardo.confluence.plugins.karma");
    }

    /** Records each Confluence event with the user it was published as. */
    public static class Recorder {
        final List<String> events = new ArrayList<>();

        @EventListener
        public void on(ConfluenceEvent event) {
            events.add(event.getClass().getSimpleName() + " by " + AuthenticatedUserThreadLocal.getUsername());
        }
    }
}
