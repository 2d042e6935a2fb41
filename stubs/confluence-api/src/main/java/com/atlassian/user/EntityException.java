// Stand-in for Confluence's API: a failure of the user store.
package com.atlassian.user;

public class EntityException extends Exception {

    public EntityException(String message) {
        super(message);
    }
}
