// Stand-in for Confluence (the host): who follows whom, held in memory.
package confluencehost.content;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import confluencehost.services.HostUserAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@Named("apiNetworkService")
public class HostNetworkService implements NetworkService {
    private final HostUserAccessor users;
    /** Follower to the users they follow. */
    private final Map<UserKey, Set<UserKey>> following = new LinkedHashMap<>();

    @Inject
    public HostNetworkService(HostUserAccessor users) {
        this.users = users;
    }

    /** The users that user follows, in the order they were followed. */
    @Override
    public synchronized PageResponse<User> getFollowing(UserKey user, SimplePageRequest request) {
        List<User> page = new ArrayList<>();
        following.getOrDefault(user, Set.of()).stream().skip(request.getStart()).limit(request.getLimit())
                .forEach(key -> page.add(new User(users.getUserByKey(key).getName(), key)));
        return page::iterator;
    }

    /** False if the follower already follows the followee. */
    public synchronized boolean follow(ConfluenceUser follower, ConfluenceUser followee) {
        return following.computeIfAbsent(follower.getKey(), key -> new LinkedHashSet<>()).add(followee.getKey());
    }
}
