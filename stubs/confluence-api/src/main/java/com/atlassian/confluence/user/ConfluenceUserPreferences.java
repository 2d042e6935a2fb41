// Stand-in for Confluence's API: a user's preferences (only the time zone is read).
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;

public class ConfluenceUserPreferences {
    private final TimeZone timeZone;

    public ConfluenceUserPreferences(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
