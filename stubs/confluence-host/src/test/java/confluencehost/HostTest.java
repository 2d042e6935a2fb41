// Stand-in for Confluence (the host): starts the host and calls one REST resource of each plugin.
package confluencehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class HostTest extends HostTestCase {
    @Test
    public void awardsAchievementsAnswerTheAdmin() throws IOException {
        HostClient.Answer answer = client.get("/rest/syratix-awards/1.0/achievements", "admin:admin");
        assertEquals(answer.body, 200, answer.status);
        assertTrue(answer.body, answer.body.trim().startsWith("[") || answer.body.trim().startsWith("{"));
    }

    @Test
    public void rateCriteriaAnswerTheAdmin() throws IOException {
        HostClient.Answer answer = client.get("/rest/syratix-rate/1.0/criteria", "admin:admin");
        assertEquals(answer.body, 200, answer.status);
        assertTrue(answer.body, answer.body.contains("\"name\""));
    }

    @Test
    public void anonymousCallerIsRefused() throws IOException {
        assertEquals(401, client.get("/rest/syratix-awards/1.0/achievements", null).status);
    }
}
