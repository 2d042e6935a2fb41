// Stand-in for Confluence (the host): a small subset of Confluence's own REST API (/rest/api) over the content.
package confluencehost.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import confluencehost.services.HostUserAccessor;
import confluencehost.web.HostServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON in and out; GET answers anyone, every other method needs a logged-in user (401). Errors
 * are {"statusCode", "message"}. Routes (below /rest/api):
 * <pre>
 * POST   /space                           {key, name, description:{plain:{value}}}
 * GET    /space/{key}
 * POST   /space/{key}/label               [{prefix, name}]   (labels of the space)
 * DELETE /space/{key}/label/{name}
 * POST   /content                         {type: page|blogpost, title, space:{key}, body:{storage:{value}}}
 *                                         {type: comment, container:{id}, body:{storage:{value}}}
 * GET    /content/{id}
 * PUT    /content/{id}                    {title, body:{storage:{value}}, version:{number}}
 * DELETE /content/{id}                    (to the trash; a comment is removed) ?status=trashed removes for good
 * POST   /content/{id}/restore            (back from the trash)
 * POST   /content/{id}/child/attachment   {fileName}
 * POST   /content/{id}/label              [{prefix, name}] (or one object, or names)
 * DELETE /content/{id}/label/{name}       (name may be "prefix:name")
 * POST   /content/{id}/like, DELETE /content/{id}/like
 * POST   /user/watch/content/{id}, DELETE (same)
 * POST   /user/watch/space/{key}, DELETE (same)
 * POST   /user/follow/{username}
 * POST   /user/profilepicture             {fileName}  (attached to the user's personal information)
 * </pre>
 */
@Named
public class ContentRestServlet extends HttpServlet implements HostServlet {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ContentActions actions;
    private final HostSpaceManager spaceManager;
    private final HostLikeManager likeManager;
    private final HostUserAccessor users;

    @Inject
    public ContentRestServlet(ContentActions actions, HostSpaceManager spaceManager, HostLikeManager likeManager,
                              HostUserAccessor users) {
        this.actions = actions;
        this.spaceManager = spaceManager;
        this.likeManager = likeManager;
        this.users = users;
    }

    @Override
    public List<String> getPathSpecs() {
        return List.of("/rest/api/*");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
        Object answer;
        try {
            if (!request.getMethod().equals("GET")) {
                ContentActions.actor();
            }
            answer = route(request.getMethod(), pathInfo.split("/"), request);
        } catch (ContentException e) {
            write(response, e.getStatus(), error(e.getStatus(), e.getMessage()));
            return;
        }
        if (answer == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            write(response, HttpServletResponse.SC_OK, answer);
        }
    }

    private Object route(String method, String[] path, HttpServletRequest request) throws IOException {
        if (is(path, "space")) {
            allow(method, "POST");
            JsonNode body = body(request);
            return json(actions.createSpace(text(body, "key"), text(body, "name"), text(body, "description", "plain", "value")));
        }
        if (is(path, "space", null)) {
            allow(method, "GET");
            return json(space(path[1]));
        }
        if (is(path, "space", null, "label")) {
            allow(method, "POST");
            return addLabels(space(path[1]).getDescription(), body(request));
        }
        if (is(path, "space", null, "label", null)) {
            allow(method, "DELETE");
            actions.removeLabel(space(path[1]).getDescription(), path[3]);
            return null;
        }
        if (is(path, "content")) {
            allow(method, "POST");
            JsonNode body = body(request);
            String type = text(body, "type");
            String storage = text(body, "body", "storage", "value");
            if (Comment.CONTENT_TYPE.equals(type)) {
                return json(actions.createComment(id(text(body, "container", "id")), storage));
            }
            return json(actions.createPage(type, text(body, "space", "key"), text(body, "title"), storage));
        }
        if (is(path, "content", null)) {
            long id = id(path[1]);
            switch (method) {
                case "GET":
                    return json(actions.find(id));
                case "PUT":
                    JsonNode body = body(request);
                    JsonNode version = body.path("version").path("number");
                    return json(actions.update(id, text(body, "title"), text(body, "body", "storage", "value"),
                            version.isNumber() ? Integer.valueOf(version.getIntValue()) : null));
                case "DELETE":
                    if ("trashed".equals(request.getParameter("status"))) {
                        actions.purge(id);
                    } else {
                        actions.trash(id);
                    }
                    return null;
                default:
                    throw notAllowed();
            }
        }
        if (is(path, "content", null, "restore")) {
            allow(method, "POST");
            return json(actions.restore(id(path[1])));
        }
        if (is(path, "content", null, "child", "attachment")) {
            allow(method, "POST");
            // The file is named by a JSON fileName and no file data is sent; Confluence's own
            // attachment endpoint takes multipart form data that carries the file.
            Attachment attachment = actions.addAttachment(id(path[1]), text(body(request), "fileName"));
            return results(List.of(json(attachment)));
        }
        if (is(path, "content", null, "label")) {
            allow(method, "POST");
            return addLabels(actions.current(id(path[1])), body(request));
        }
        if (is(path, "content", null, "label", null)) {
            allow(method, "DELETE");
            actions.removeLabel(actions.current(id(path[1])), path[3]);
            return null;
        }
        if (is(path, "content", null, "like")) {
            ContentEntityObject content = actions.current(id(path[1]));
            if (method.equals("POST")) {
                likeManager.addLike(content, ContentActions.actor());
            } else {
                allow(method, "DELETE");
                likeManager.removeLike(content, ContentActions.actor());
            }
            return null;
        }
        if (is(path, "user", "watch", "content", null) || is(path, "user", "watch", "space", null)) {
            ContentEntityObject content = path[2].equals("content") ? actions.current(id(path[3])) : null;
            Space space = content == null ? space(path[3]) : null;
            if (method.equals("POST")) {
                if (content != null) {
                    actions.watch(content);
                } else {
                    actions.watch(space);
                }
            } else {
                allow(method, "DELETE");
                actions.unwatch(content, space);
            }
            return null;
        }
        if (is(path, "user", "follow", null)) {
            allow(method, "POST");
            ConfluenceUser followee = users.getUserByName(path[2]);
            if (followee == null) {
                throw new ContentException(404, "No user " + path[2]);
            }
            actions.follow(followee);
            return null;
        }
        if (is(path, "user", "profilepicture")) {
            allow(method, "POST");
            long id = actions.getPersonalInformation(ContentActions.actor()).getId();
            return results(List.of(json(actions.addAttachment(id, text(body(request), "fileName")))));
        }
        throw new ContentException(404, "No REST resource at /rest/api/" + String.join("/", path));
    }

    private Map<String, Object> addLabels(ContentEntityObject content, JsonNode body) {
        List<JsonNode> entries = new ArrayList<>();
        if (body.isArray()) {
            body.forEach(entries::add);
        } else {
            entries.add(body);
        }
        List<String> names = new ArrayList<>();
        for (JsonNode entry : entries) {
            String name = entry.isTextual() ? entry.getTextValue() : text(entry, "name");
            String prefix = text(entry, "prefix");
            names.add(prefix == null || name == null ? name : prefix + ":" + name);
        }
        actions.addLabels(content, names);
        List<Object> labels = new ArrayList<>();
        content.getLabels().forEach(label -> labels.add(json(label)));
        return results(labels);
    }

    private Space space(String key) {
        Space space = spaceManager.getSpace(key);
        if (space == null) {
            throw new ContentException(404, "No space with key " + key);
        }
        return space;
    }

    /**
     * Every field here, body and labels included, is written whatever the request's expand
     * parameter asks for; Confluence's own API leaves body and labels out unless they are
     * expanded.
     */
    private Map<String, Object> json(ContentEntityObject content) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", content.getIdAsString());
        json.put("type", content.getType());
        json.put("status", content.isCurrent() ? "current" : "trashed");
        json.put("title", content.getTitle());
        if (content instanceof SpaceContentEntityObject && ((SpaceContentEntityObject) content).getSpace() != null) {
            json.put("space", Map.of("key", ((SpaceContentEntityObject) content).getSpaceKey()));
        }
        ContentEntityObject container = content instanceof Comment ? ((Comment) content).getContainer()
                : content instanceof Attachment ? ((Attachment) content).getContainer() : null;
        if (container != null) {
            json.put("container", Map.of("id", container.getIdAsString(), "type", container.getType()));
        }
        json.put("version", Map.of("number", content.getVersion(),
                "by", Map.of("username", content.getLastModifier() == null ? "" : content.getLastModifier().getName())));
        if (!(content instanceof Attachment)) {
            json.put("body", Map.of("storage", Map.of("value", content.getBodyAsString(), "representation", "storage")));
        }
        List<Object> labels = new ArrayList<>();
        content.getLabels().forEach(label -> labels.add(json(label)));
        json.put("labels", labels);
        json.put("likes", likeManager.getLikes(content).size());
        json.put("_links", Map.of("webui", content.getUrlPath()));
        return json;
    }

    /**
     * As with content, the description, homepage and labels are always included here, where
     * Confluence's own API returns them only when expanded.
     */
    private Map<String, Object> json(Space space) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", space.getId());
        json.put("key", space.getKey());
        json.put("name", space.getName());
        json.put("type", space.isPersonal() ? "personal" : "global");
        json.put("description", Map.of("id", space.getDescription().getIdAsString(),
                "plain", Map.of("value", space.getDescription().getBodyAsString())));
        json.put("homepage", json(space.getHomePage()));
        List<Object> labels = new ArrayList<>();
        space.getDescription().getLabels().forEach(label -> labels.add(json(label)));
        json.put("labels", labels);
        json.put("_links", Map.of("webui", space.getUrlPath()));
        return json;
    }

    private static Map<String, Object> json(Label label) {
        return Map.of("id", String.valueOf(label.getId()), "prefix", label.getNamespace().getPrefix(), "name", label.getName());
    }

    private static Map<String, Object> results(List<Object> results) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("results", results);
        json.put("size", results.size());
        return json;
    }

    private static Map<String, Object> error(int status, String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("statusCode", status);
        json.put("message", message);
        return json;
    }

    /** The path has these segments; null stands for any one segment. */
    private static boolean is(String[] path, String... segments) {
        if (path.length != segments.length) {
            return false;
        }
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] != null && !segments[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static void allow(String method, String allowed) {
        if (!method.equals(allowed)) {
            throw notAllowed();
        }
    }

    private static ContentException notAllowed() {
        return new ContentException(405, "Method not allowed here");
    }

    private static long id(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new ContentException(id == null ? 400 : 404, id == null ? "A content id is needed" : "No content with id " + id);
        }
    }

    /** The request's JSON (an empty object when there is no body). */
    private static JsonNode body(HttpServletRequest request) throws IOException {
        byte[] bytes = request.getInputStream().readAllBytes();
        try {
            return bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
        } catch (JsonProcessingException e) {
            throw new ContentException(400, "The body is not JSON: " + e.getMessage());
        }
    }

    /** The text at this path of fields, or null. */
    private static String text(JsonNode node, String... fields) {
        for (String field : fields) {
            node = node.path(field);
        }
        return node.isMissingNode() || node.isNull() ? null : node.asText();
    }

    private static void write(HttpServletResponse response, int status, Object json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        MAPPER.writeValue(response.getOutputStream(), json);
    }
}
