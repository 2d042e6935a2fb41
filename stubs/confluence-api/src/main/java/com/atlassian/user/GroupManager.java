// Stand-in for Confluence's API: the groups of the user store.
package com.atlassian.user;

public interface GroupManager {

    /** The group of that name, or null. */
    Group getGroup(String groupName) throws EntityException;
}
