// Stand-in for Confluence's API: the site licence (injected, no method is called).
package com.atlassian.confluence.license;

public interface LicenseService {
}
