// Stand-in for Confluence's API: likes on content.
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.List;

public interface LikeManager {
    Like addLike(ContentEntityObject content, User user);

    void removeLike(ContentEntityObject content, User user);

    void removeAllLikesOn(ContentEntityObject content);

    boolean hasLike(ContentEntityObject content, User user);

    List<Like> getLikes(ContentEntityObject content);
}
