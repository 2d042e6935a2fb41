// Stand-in for Confluence's API: published when a user logs out.
package com.atlassian.confluence.event.events.security;

public class LogoutEvent extends SecurityEvent {
    public LogoutEvent(Object source, String username) {
        super(source, username);
    }
}
