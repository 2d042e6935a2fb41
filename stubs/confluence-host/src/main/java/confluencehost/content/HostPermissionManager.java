// Stand-in for Confluence (the host): who may view, edit and administer content and spaces.
package confluencehost.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import confluencehost.services.HostUserAccessor;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Plain rules: anyone (anonymous too) views current content and spaces, logged-in users view
 * users and edit content and spaces, the creator of a space administers it. Trashed content
 * passes no check. Members of confluence-administrators pass every {@link #hasPermission} check.
 */
@Named("permissionManager")
public class HostPermissionManager implements PermissionManager {
    private final HostUserAccessor users;

    @Inject
    public HostPermissionManager(HostUserAccessor users) {
        this.users = users;
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        return (user != null && users.isAdministrator(users.getUserByName(user.getName())))
                || hasPermissionNoExemptions(user, permission, target);
    }

    @Override
    public boolean hasPermissionNoExemptions(User user, Permission permission, Object target) {
        if (target instanceof ContentEntityObject) {
            ContentEntityObject content = (ContentEntityObject) target;
            if (!content.isCurrent()) {
                return false;
            }
            Space space = spaceOf(content);
            return permission == Permission.ADMINISTER ? space != null && isCreator(user, space) : spacePermission(user, permission);
        }
        if (target instanceof Space) {
            return permission == Permission.ADMINISTER ? isCreator(user, (Space) target) : spacePermission(user, permission);
        }
        if (target instanceof User) {
            return user != null && (permission == Permission.VIEW || user.getName().equals(((User) target).getName()));
        }
        return false;
    }

    private static boolean spacePermission(User user, Permission permission) {
        return permission == Permission.VIEW || (permission == Permission.EDIT && user != null);
    }

    private static boolean isCreator(User user, Space space) {
        return user != null && space.getCreator() != null && space.getCreator().getName().equals(user.getName());
    }

    /** The space of the content, or of the content a comment or attachment belongs to. */
    static Space spaceOf(ContentEntityObject content) {
        if (content instanceof SpaceContentEntityObject) {
            return ((SpaceContentEntityObject) content).getSpace();
        }
        if (content instanceof Comment && ((Comment) content).getContainer() != null) {
            return spaceOf(((Comment) content).getContainer());
        }
        if (content instanceof Attachment && ((Attachment) content).getContainer() != null) {
            return spaceOf(((Attachment) content).getContainer());
        }
        return null;
    }
}
