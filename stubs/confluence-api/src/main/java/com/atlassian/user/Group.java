// Stand-in for Confluence's API: a group of the user store.
package com.atlassian.user;

public interface Group {
}
