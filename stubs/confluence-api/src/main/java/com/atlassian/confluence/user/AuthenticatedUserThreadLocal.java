// Stand-in for Confluence's API: the user of the current request, kept per thread.
package com.atlassian.confluence.user;

/** The host sets the user at the start of each request (and job run) and resets it at the end. */
public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    /** The current user, or null when anonymous. */
    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    public static void reset() {
        USER.remove();
    }

    /** The current user's name, or null when anonymous. */
    public static String getUsername() {
        ConfluenceUser user = get();
        return user == null ? null : user.getName();
    }

    public static boolean isAnonymousUser() {
        return get() == null;
    }
}
