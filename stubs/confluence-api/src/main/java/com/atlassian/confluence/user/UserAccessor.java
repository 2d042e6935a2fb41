// Stand-in for Confluence's API: looks up users and their profile data.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor {
    /** The user with this name, or null. */
    ConfluenceUser getUserByName(String name);

    /** The user with this key, or null. */
    ConfluenceUser getUserByKey(UserKey key);

    List<String> getUserNamesWithConfluenceAccess();

    ProfilePictureInfo getUserProfilePicture(User user);

    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
