// Stand-in for Confluence's API: the plain user the host creates.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.Objects;

/** Users with the same key are equal. */
public class ConfluenceUserImpl implements ConfluenceUser {
    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(UserKey key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUserImpl && Objects.equals(key, ((ConfluenceUserImpl) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
