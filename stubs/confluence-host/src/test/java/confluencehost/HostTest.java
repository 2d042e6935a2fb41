// Stand-in for Confluence (the host): starts the host and calls one REST resource of each plugin.
package confluencehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HostTest {
    private static Host host;

    @BeforeClass
    public static void startHost() {
        host = Host.start(0, true);
    }

    @AfterClass
    public static void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void awardsAchievementsAnswerTheAdmin() throws IOException {
        Answer answer = get("/rest/syratix-awards/1.0/achievements", "admin:admin");
        assertEquals(answer.body, 200, answer.status);
        assertTrue(answer.body, answer.body.trim().startsWith("[") || answer.body.trim().startsWith("{"));
    }

    @Test
    public void rateCriteriaAnswerTheAdmin() throws IOException {
        Answer answer = get("/rest/syratix-rate/1.0/criteria", "admin:admin");
        assertEquals(answer.body, 200, answer.status);
        assertTrue(answer.body, answer.body.contains("\"name\""));
    }

    @Test
    public void anonymousCallerIsRefused() throws IOException {
        assertEquals(401, get("/rest/syratix-awards/1.0/achievements", null).status);
    }

    @Test
    public void wrongPasswordIsRefused() throws IOException {
        assertEquals(401, get("/rest/syratix-awards/1.0/achievements", "admin:wrong").status);
    }

    private static Answer get(String path, String credentials) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        if (credentials != null) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
            in.close();
        }
        return new Answer(status, body.toString(StandardCharsets.UTF_8));
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
