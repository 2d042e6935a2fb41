// Stand-in for Confluence's API: checks a user's permission on an object (content or space).
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** user is null for an anonymous user; a site admin passes every check. */
    boolean hasPermission(User user, Permission permission, Object target);

    /** As hasPermission, without the site admin exemption. */
    boolean hasPermissionNoExemptions(User user, Permission permission, Object target);
}
