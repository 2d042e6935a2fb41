// Stand-in for Confluence's API: a user of the user store.
package com.atlassian.user;

public interface User {

    /** The username. */
    String getName();

    String getFullName();

    String getEmail();
}
