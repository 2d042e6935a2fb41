// Stand-in for Confluence's API: users and the user of the current request.
package com.atlassian.sal.api.user;

public interface UserManager {

    /** The logged-in user of the current request, or null. */
    UserProfile getRemoteUser();

    UserKey getRemoteUserKey();

    String getRemoteUsername();

    /** The user of that key, or null. */
    UserProfile getUserProfile(UserKey userKey);

    /** The user of that username, or null. */
    UserProfile getUserProfile(String username);

    boolean isUserInGroup(UserKey userKey, String group);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
