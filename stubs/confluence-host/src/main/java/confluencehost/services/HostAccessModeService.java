// Stand-in for Confluence (the host): the site's access mode (always read-write).
package confluencehost.services;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;

import javax.inject.Named;

@Named("accessModeService")
public class HostAccessModeService implements AccessModeService {
    @Override
    public AccessMode getAccessMode() {
        return AccessMode.READ_WRITE;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}
