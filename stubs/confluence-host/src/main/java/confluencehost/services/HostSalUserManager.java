// Stand-in for Confluence (the host): SAL's view of the users and of the request's user.
package confluencehost.services;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

/** The remote user is the user of AuthenticatedUserThreadLocal, set by the host for each request. */
@Named("salUserManager")
public class HostSalUserManager implements UserManager {
    private final HostUserAccessor users;

    @Inject
    public HostSalUserManager(HostUserAccessor users) {
        this.users = users;
    }

    @Override
    public UserProfile getRemoteUser() {
        return profile(AuthenticatedUserThreadLocal.get());
    }

    @Override
    public UserKey getRemoteUserKey() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : user.getKey();
    }

    @Override
    public String getRemoteUsername() {
        return AuthenticatedUserThreadLocal.getUsername();
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return profile(users.getUserByKey(userKey));
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return profile(users.getUserByName(username));
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return users.isAdministrator(users.getUserByKey(userKey));
    }

    /** The administrators are also the system administrators here. */
    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return isAdmin(userKey);
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        ConfluenceUser user = users.getUserByKey(userKey);
        return user != null && users.hasMembership(group, user.getName());
    }

    private UserProfile profile(ConfluenceUser user) {
        if (user == null) {
            return null;
        }
        return new UserProfile() {
            @Override
            public UserKey getUserKey() {
                return user.getKey();
            }

            @Override
            public String getUsername() {
                return user.getName();
            }

            @Override
            public URI getProfilePictureUri() {
                return URI.create(users.getUserProfilePicture(user).getDownloadPath());
            }
        };
    }
}
