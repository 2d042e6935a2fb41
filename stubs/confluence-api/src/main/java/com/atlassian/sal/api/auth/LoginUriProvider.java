// Stand-in for Confluence's API: where to send a caller to log in.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    /** The login page's URI, which returns to returnUri after login. */
    URI getLoginUri(URI returnUri);
}
