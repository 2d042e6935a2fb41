// Stand-in for Confluence's API: a user as SAL shows it.
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {

    UserKey getUserKey();

    String getUsername();

    /** The URI of the user's picture, or null. */
    URI getProfilePictureUri();
}
