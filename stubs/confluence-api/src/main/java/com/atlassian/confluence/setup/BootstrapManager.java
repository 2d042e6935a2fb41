// Stand-in for Confluence's API: the state of the installation.
package com.atlassian.confluence.setup;

public interface BootstrapManager {
    boolean isSetupComplete();

    /** The web application's context path, e.g. "/confluence". */
    String getWebAppContextPath();
}
