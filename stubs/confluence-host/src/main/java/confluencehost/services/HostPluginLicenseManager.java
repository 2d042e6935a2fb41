// Stand-in for Confluence (the host): the licence server, which never has a licence for a plugin.
package confluencehost.services;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Named;

@Named("pluginLicenseManager")
public class HostPluginLicenseManager implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
