// Stand-in for Confluence (the host): logging in, logging out and saving one's profile.
package confluencehost.content;

import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import confluencehost.services.HostEventPublisher;
import confluencehost.services.HostUserAccessor;
import confluencehost.web.HostServlet;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <ul>
 * <li>/login.action: the HTTP Basic user, or form parameters os_username and os_password, logs in
 * (the session keeps the user) and LoginEvent is published; wrong or no credentials get 401.</li>
 * <li>/logout.action: LogoutEvent for the user of the request, and the session ends.</li>
 * <li>/users/doeditmyprofile.action (POST, logged in): fullName and email (an email needs "@",
 * else 400) are checked and the answer is 200.</li>
 * </ul>
 * Answers are plain text.
 */
@Named
public class UserActionsServlet extends HttpServlet implements HostServlet {
    private static final String LOGIN = "/login.action";
    private static final String LOGOUT = "/logout.action";
    private static final String SAVE_PROFILE = "/users/doeditmyprofile.action";

    private final HostUserAccessor users;
    private final HostEventPublisher eventPublisher;

    @Inject
    public UserActionsServlet(HostUserAccessor users, HostEventPublisher eventPublisher) {
        this.users = users;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public List<String> getPathSpecs() {
        return List.of(LOGIN, LOGOUT, SAVE_PROFILE);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        switch (request.getServletPath()) {
            case LOGIN:
                if (user == null) {
                    user = users.authenticate(request.getParameter("os_username"), request.getParameter("os_password"));
                }
                if (user == null) {
                    answer(response, HttpServletResponse.SC_UNAUTHORIZED, "Wrong or no username and password");
                    return;
                }
                request.getSession(true).setAttribute(HostUserAccessor.SESSION_USERNAME, user.getName());
                AuthenticatedUserThreadLocal.set(user);
                eventPublisher.publish(new LoginEvent(this, user.getName()));
                // Confluence redirects to os_destination after a login; this stub ignores that
                // parameter and answers 200 with plain text.
                answer(response, HttpServletResponse.SC_OK, "Logged in as " + user.getName());
                return;
            case LOGOUT:
                if (user == null) {
                    answer(response, HttpServletResponse.SC_OK, "Not logged in");
                    return;
                }
                eventPublisher.publish(new LogoutEvent(this, user.getName()));
                HttpSession session = request.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                answer(response, HttpServletResponse.SC_OK, "Logged out " + user.getName());
                return;
            default:
                if (!request.getMethod().equals("POST")) {
                    answer(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Save the profile with POST");
                } else if (user == null) {
                    answer(response, HttpServletResponse.SC_UNAUTHORIZED, "Log in first");
                } else if (request.getParameter("email") != null && !request.getParameter("email").contains("@")) {
                    answer(response, HttpServletResponse.SC_BAD_REQUEST, "Not an email address: " + request.getParameter("email"));
                } else {
                    // Nothing is written to the user here: fullName and email are only checked,
                    // while Confluence saves the edited profile.
                    answer(response, HttpServletResponse.SC_OK, "Profile of " + user.getName() + " saved");
                }
        }
    }

    private static void answer(HttpServletResponse response, int status, String text) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(text);
    }
}
