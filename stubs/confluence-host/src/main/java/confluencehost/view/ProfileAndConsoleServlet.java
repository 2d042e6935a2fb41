// Stand-in for Confluence (the host): a user's profile page and the administration console, with their web-items.
package confluencehost.view;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;

import confluencehost.services.HostUserAccessor;
import confluencehost.web.HostServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <ul>
 * <li>/users/viewuserprofile.action?username=: the profile of that user (404 when unknown) with the
 * web-items of section system.profile; an anonymous caller is sent to log in.</li>
 * <li>/admin/console.action: the web-items of the system.admin sections, for administrators only.</li>
 * </ul>
 * The web context holds "user" (the caller) and "req", as on the page view.
 */
@Named
public class ProfileAndConsoleServlet extends HttpServlet implements HostServlet {
    private static final String PROFILE = "/users/viewuserprofile.action";
    private static final String CONSOLE = "/admin/console.action";

    private final HostUserAccessor users;
    private final HostWebInterface webInterface;

    @Inject
    public ProfileAndConsoleServlet(HostUserAccessor users, HostWebInterface webInterface) {
        this.users = users;
        this.webInterface = webInterface;
    }

    @Override
    public List<String> getPathSpecs() {
        return List.of(PROFILE, CONSOLE);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || (CONSOLE.equals(request.getServletPath()) && !users.isAdministrator(user))) {
            PageViewServlet.deny(request, response);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("req", request);
        String title;
        String items;
        if (PROFILE.equals(request.getServletPath())) {
            ConfluenceUser profileUser = users.getUserByName(request.getParameter("username"));
            if (profileUser == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such user");
                return;
            }
            title = profileUser.getFullName();
            items = webInterface.renderItems("system.profile", context);
        } else {
            title = "Administration";
            items = webInterface.renderItems("system.admin/", context);
        }
        title = HtmlUtil.htmlEncode(title);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().append("<!DOCTYPE html>\n<html><head><title>").append(title).append("</title></head><body>\n")
                .append("<h1 id=\"title-text\">").append(title).append("</h1>\n")
                .append("<div id=\"web-items\">\n").append(items).append("</div>\n")
                .append("</body></html>\n");
    }
}
