// Stand-in for Confluence (the host), tests: HTTP calls against a started host as one of its users.
package confluencehost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Calls the host at paths relative to its base URL (e.g. "/rest/api/content"), with HTTP Basic when a user is given. */
public final class HostClient {
    private final Host host;

    public HostClient(Host host) {
        this.host = host;
    }

    public Answer get(String path, String user) throws IOException {
        return call("GET", path, user, null, null);
    }

    public Answer delete(String path, String user) throws IOException {
        return call("DELETE", path, user, null, null);
    }

    public Answer postJson(String path, String user, String json) throws IOException {
        return call("POST", path, user, "application/json", json);
    }

    public Answer putJson(String path, String user, String json) throws IOException {
        return call("PUT", path, user, "application/json", json);
    }

    public Answer postForm(String path, String user, String form) throws IOException {
        return call("POST", path, user, "application/x-www-form-urlencoded", form);
    }

    public Answer json(String method, String path, String user, String json) throws IOException {
        return call(method, path, user, json == null ? null : "application/json", json);
    }

    /** user: "name:password", or a name alone when the password is the name (users.properties); null is anonymous. */
    public Answer call(String method, String path, String user, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json, text/html, */*");
        if (user != null) {
            String credentials = user.contains(":") ? user : user + ":" + user;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        return new Answer(status, bytes.toString(StandardCharsets.UTF_8), connection.getHeaderField("Content-Type"));
    }

    public static final class Answer {
        public final int status;
        public final String body;
        public final String contentType;

        Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
