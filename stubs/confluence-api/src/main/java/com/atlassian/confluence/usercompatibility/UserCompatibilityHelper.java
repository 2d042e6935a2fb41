// Stand-in for Confluence's API: maps usernames to user keys.
package com.atlassian.confluence.usercompatibility;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.usercompatibility.UserKey;

/** The host sets the UserAccessor with {@link #setUserAccessor(UserAccessor)}. */
public class UserCompatibilityHelper {
    private static volatile UserAccessor userAccessor;

    /** The key of the user with this name, or null when there is no such user. */
    public static UserKey getKeyForUsername(String username) {
        ConfluenceUser user = username == null || userAccessor == null ? null : userAccessor.getUserByName(username);
        return user == null || user.getKey() == null ? null : new UserKey(user.getKey().getStringValue());
    }

    public static void setUserAccessor(UserAccessor accessor) {
        userAccessor = accessor;
    }
}
