// Stand-in for Confluence's API: base of log-in and log-out events.
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class SecurityEvent extends ConfluenceEvent {
    private final String username;

    protected SecurityEvent(Object source, String username) {
        super(source);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
