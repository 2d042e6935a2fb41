// Stand-in for Confluence (the host): the site licence (no member is called).
package confluencehost.services;

import com.atlassian.confluence.license.LicenseService;

import javax.inject.Named;

@Named("licenseService")
public class HostLicenseService implements LicenseService {
}
