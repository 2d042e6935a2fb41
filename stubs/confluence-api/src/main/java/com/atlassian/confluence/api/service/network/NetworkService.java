// Stand-in for Confluence's API: the users a user follows.
package com.atlassian.confluence.api.service.network;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.sal.api.user.UserKey;

public interface NetworkService {
    PageResponse<User> getFollowing(UserKey user, SimplePageRequest request);
}
