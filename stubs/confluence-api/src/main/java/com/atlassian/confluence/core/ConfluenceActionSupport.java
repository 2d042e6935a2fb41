// Stand-in for Confluence's API: base of xwork actions; the host sets the services through the setters.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";

    protected PermissionManager permissionManager;

    public String execute() throws Exception {
        return SUCCESS;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }
}
