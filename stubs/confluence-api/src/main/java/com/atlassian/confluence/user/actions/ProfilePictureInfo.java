// Stand-in for Confluence's API: where a user's profile picture is downloaded.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String downloadPath;

    /** downloadPath is below the context path, e.g. "/images/icons/profilepics/default.png". */
    public ProfilePictureInfo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
