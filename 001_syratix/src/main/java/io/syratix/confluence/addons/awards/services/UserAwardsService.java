/*
 * Looks up the Confluence user behind a stored karma user, first by user key and then by username.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.KarmaUser;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class UserAwardsService {

    private final UserAccessor userAccessor;

    @Inject
    public UserAwardsService(@ComponentImport final UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * Returns null when neither the key nor the username matches a user.
     */
    public ConfluenceUser getUser(final KarmaUser karmaUserDao) {
        String userKey = karmaUserDao.getUserKey();
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));

        if (confluenceUser == null) { // fall back to the username if the user key is unknown
            confluenceUser = userAccessor.getUserByName(karmaUserDao.getUsername());
        }
        return confluenceUser;
    }

    /**
     * Goes through the profile's stored karma user; the ConfluenceUser found is returned as a
     * User.
     */
    public User getUser(final KarmaUserProfile karmaUserProfile) {
        return getUser(karmaUserProfile.getKarmaUserDao());
    }
}
