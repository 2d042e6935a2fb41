/*
 * Finds the key under which the current rater is recorded. A signed-in user gets their Confluence
 * user key unless the settings force anonymous rating for logged-in users. Anonymous raters, and
 * users under that setting, get a UUID kept in the HTTP session. The UUID is read from a cookie
 * when the session has none, or it is generated and sent back as a cookie with the configured
 * lifetime. Request and response come from thread-locals, so these calls only work on a thread
 * that is serving a request.
 */
package io.syratix.confluence.addons.rate.util;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class RatingUserHelper {

    private static final String KEY_ANONYMOUS_UUID = "io.syratix.confluence.addons.rate.anonymous.uuid";

    public static String getCurrentUserKey(Settings settings) {
        if (isAnonymous() || settings.isAnonymousRatingForLoggedInUser()) {
            // getSession(true) creates a session if none exists, so the attribute can always be
            // stored.
            final HttpSession session = ServletContextThreadLocal.getRequest().getSession(true);
            UUID anonymousUUID = (UUID) session.getAttribute(KEY_ANONYMOUS_UUID);
            // Cookies are read only once per session. Later calls reuse the UUID stored in the
            // session.
            if (anonymousUUID == null) {
                anonymousUUID = getAnonymousUUIDFromCookies(settings);
                session.setAttribute(KEY_ANONYMOUS_UUID, anonymousUUID);
            }
            return anonymousUUID.toString();
        } else {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // Returns null when no authenticated user is bound to the thread.
            return user != null ? user.getKey().toString() : null;
        }
    }

    public static boolean isAnonymous() {
        return AuthenticatedUserThreadLocal.isAnonymousUser();
    }

    private static UUID getAnonymousUUIDFromCookies(Settings settings) {
        UUID anonymousUUID = null;

        final Cookie[] cookies = ServletContextThreadLocal.getRequest().getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(KEY_ANONYMOUS_UUID)) {
                    // UUID.fromString throws IllegalArgumentException when the cookie value is not
                    // a valid UUID.
                    anonymousUUID = UUID.fromString(cookie.getValue());
                    break;
                }
            }
        }
        if (anonymousUUID == null) {
            anonymousUUID = UUID.randomUUID();
            Cookie cookie = new Cookie(KEY_ANONYMOUS_UUID, anonymousUUID.toString());
            // The cookie max age is in seconds. A negative value keeps the cookie only for the
            // browser session, and zero deletes it.
            cookie.setMaxAge(settings.getAnonymousSessionExpiration());
            cookie.setValue(anonymousUUID.toString());
            ServletContextThreadLocal.getResponse().addCookie(cookie);
        }

        return anonymousUUID;
    }
}
