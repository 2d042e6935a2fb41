// Stand-in for Confluence (the host): the installation state (set up, at /confluence).
package confluencehost.services;

import com.atlassian.confluence.setup.BootstrapManager;

import confluencehost.HostConfig;

import javax.inject.Named;

@Named("bootstrapManager")
public class HostBootstrapManager implements BootstrapManager {
    @Override
    public boolean isSetupComplete() {
        return true;
    }

    @Override
    public String getWebAppContextPath() {
        return HostConfig.CONTEXT_PATH;
    }
}
