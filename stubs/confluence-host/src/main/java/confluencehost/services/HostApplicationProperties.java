// Stand-in for Confluence (the host): SAL's facts about the running application.
package confluencehost.services;

import com.atlassian.sal.api.ApplicationProperties;

import confluencehost.HostConfig;

import javax.inject.Inject;
import javax.inject.Named;

@Named("applicationProperties")
public class HostApplicationProperties implements ApplicationProperties {
    private final HostConfig config;

    @Inject
    public HostApplicationProperties(HostConfig config) {
        this.config = config;
    }

    @Override
    public String getBaseUrl() {
        return config.getBaseUrl();
    }
}
