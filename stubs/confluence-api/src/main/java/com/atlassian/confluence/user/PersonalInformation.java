// Stand-in for Confluence's API: a user's profile as content (profile pictures are attached to it).
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;

public class PersonalInformation extends ContentEntityObject {
    public static final String CONTENT_TYPE = "userinfo";

    private ConfluenceUser user;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public void setUser(ConfluenceUser user) {
        this.user = user;
    }

    @Override
    public String getUrlPath() {
        return user == null ? super.getUrlPath() : "/display/~" + user.getName();
    }
}
