// Stand-in for Confluence (the host): likes on content, held in memory.
package confluencehost.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.like.LikeCreatedEvent;
import com.atlassian.confluence.event.events.like.LikeRemovedEvent;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.user.User;

import confluencehost.services.HostEventPublisher;
import confluencehost.services.HostUserAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/** As in Confluence, adding a like publishes LikeCreatedEvent and removing one LikeRemovedEvent. */
@Named("likeManager")
public class HostLikeManager implements LikeManager {
    private final HostEventPublisher eventPublisher;
    private final HostUserAccessor users;
    /** Content id to (username to like). */
    private final Map<Long, Map<String, Like>> likes = new LinkedHashMap<>();

    @Inject
    public HostLikeManager(HostEventPublisher eventPublisher, HostUserAccessor users) {
        this.eventPublisher = eventPublisher;
        this.users = users;
    }

    @Override
    public Like addLike(ContentEntityObject content, User user) {
        Like like;
        synchronized (likes) {
            Map<String, Like> contentLikes = likes.computeIfAbsent(content.getId(), id -> new LinkedHashMap<>());
            if (contentLikes.containsKey(user.getName())) {
                return contentLikes.get(user.getName());
            }
            like = new Like(content.getId(), user.getName(), new Date());
            contentLikes.put(user.getName(), like);
        }
        eventPublisher.publish(new LikeCreatedEvent(this, users.getUserByName(user.getName()), content));
        return like;
    }

    @Override
    public void removeLike(ContentEntityObject content, User user) {
        synchronized (likes) {
            Map<String, Like> contentLikes = likes.get(content.getId());
            if (contentLikes == null || contentLikes.remove(user.getName()) == null) {
                return;
            }
        }
        eventPublisher.publish(new LikeRemovedEvent(this, users.getUserByName(user.getName()), content));
    }

    @Override
    public void removeAllLikesOn(ContentEntityObject content) {
        synchronized (likes) {
            likes.remove(content.getId());
        }
    }

    @Override
    public boolean hasLike(ContentEntityObject content, User user) {
        synchronized (likes) {
            return user != null && likes.getOrDefault(content.getId(), Map.of()).containsKey(user.getName());
        }
    }

    @Override
    public List<Like> getLikes(ContentEntityObject content) {
        synchronized (likes) {
            return new ArrayList<>(likes.getOrDefault(content.getId(), Map.of()).values());
        }
    }
}
