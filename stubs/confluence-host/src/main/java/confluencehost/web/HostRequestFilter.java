// Stand-in for Confluence (the host): who is calling, for every request.
package confluencehost.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;

import confluencehost.services.HostUserAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP Basic credentials (or, without them, the username a login form put in the session under
 * {@link HostUserAccessor#SESSION_USERNAME}) name the user of the request: it becomes
 * AuthenticatedUserThreadLocal's user (read by SAL's UserManager) and the request's remote user.
 * Wrong Basic credentials get 401. ServletContextThreadLocal holds the request and response.
 */
public class HostRequestFilter implements Filter {
    private final HostUserAccessor users;

    public HostRequestFilter(HostUserAccessor users) {
        this.users = users;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        ConfluenceUser user;
        String authorization = request.getHeader("Authorization");
        // Any other Authorization scheme is ignored here and the user comes from the session
        // instead, so a Bearer token alone leaves the caller anonymous; Confluence Data Center
        // accepts personal access tokens as Bearer credentials.
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            user = colon < 0 ? null : users.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
            if (user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong username or password");
                return;
            }
        } else {
            HttpSession session = request.getSession(false);
            Object username = session == null ? null : session.getAttribute(HostUserAccessor.SESSION_USERNAME);
            user = username == null ? null : users.getUserByName(username.toString());
        }
        HttpServletRequest userRequest = user == null ? request : new UserRequest(request, user);
        AuthenticatedUserThreadLocal.set(user);
        ServletContextThreadLocal.setRequest(userRequest);
        ServletContextThreadLocal.setResponse(response);
        try {
            chain.doFilter(userRequest, response);
        } finally {
            AuthenticatedUserThreadLocal.reset();
            ServletContextThreadLocal.setRequest(null);
            ServletContextThreadLocal.setResponse(null);
        }
    }

    @Override
    public void destroy() {
    }

    private static final class UserRequest extends HttpServletRequestWrapper {
        private final ConfluenceUser user;

        UserRequest(HttpServletRequest request, ConfluenceUser user) {
            super(request);
            this.user = user;
        }

        @Override
        public String getRemoteUser() {
            return user.getName();
        }

        @Override
        public Principal getUserPrincipal() {
            return user::getName;
        }
    }
}
