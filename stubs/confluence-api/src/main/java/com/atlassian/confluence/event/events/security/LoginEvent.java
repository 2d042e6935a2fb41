// Stand-in for Confluence's API: published when a user logs in.
package com.atlassian.confluence.event.events.security;

public class LoginEvent extends SecurityEvent {
    public LoginEvent(Object source, String username) {
        super(source, username);
    }
}
