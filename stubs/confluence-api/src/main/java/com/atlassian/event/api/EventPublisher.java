// Stand-in for Confluence's API: the event bus; listeners register and get their @EventListener methods called.
package com.atlassian.event.api;

public interface EventPublisher {

    void register(Object listener);

    void unregister(Object listener);
}
