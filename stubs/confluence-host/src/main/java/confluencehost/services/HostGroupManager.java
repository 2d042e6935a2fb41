// Stand-in for Confluence (the host): the groups named in users.properties.
package confluencehost.services;

import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import javax.inject.Inject;
import javax.inject.Named;

@Named("groupManager")
public class HostGroupManager implements GroupManager {
    private final HostUserAccessor users;

    @Inject
    public HostGroupManager(HostUserAccessor users) {
        this.users = users;
    }

    @Override
    public Group getGroup(String groupName) {
        if (!users.groupExists(groupName)) {
            return null;
        }
        return new Group() {
            @Override
            public String toString() {
                return groupName;
            }
        };
    }
}
