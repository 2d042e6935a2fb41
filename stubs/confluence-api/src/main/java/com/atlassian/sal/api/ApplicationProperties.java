// Stand-in for Confluence's API: facts about the running application.
package com.atlassian.sal.api;

public interface ApplicationProperties {

    /** The base URL of the application, such as http://127.0.0.1:8090/confluence. */
    String getBaseUrl();
}
