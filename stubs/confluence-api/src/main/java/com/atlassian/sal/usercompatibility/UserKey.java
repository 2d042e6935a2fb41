// Stand-in for Confluence's API: the lasting key of a user (older API).
package com.atlassian.sal.usercompatibility;

public final class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }
}
