// Stand-in for Confluence's API: the REST model of a person.
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

public class User {
    private final String username;
    private final UserKey userKey;

    public User(String username, UserKey userKey) {
        this.username = username;
        this.userKey = userKey;
    }

    public String getUsername() {
        return username;
    }

    public Optional<UserKey> optionalUserKey() {
        return Optional.ofNullable(userKey);
    }
}
