// Stand-in for Confluence's API: published when a user follows another user.
package com.atlassian.confluence.event.events.follow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;

public class FollowEvent extends ConfluenceEvent {
    private final ConfluenceUser followerUser;
    private final ConfluenceUser followeeUser;

    public FollowEvent(Object source, ConfluenceUser followerUser, ConfluenceUser followeeUser) {
        super(source);
        this.followerUser = followerUser;
        this.followeeUser = followeeUser;
    }

    public ConfluenceUser getFollowerUser() {
        return followerUser;
    }

    public ConfluenceUser getFolloweeUser() {
        return followeeUser;
    }
}
