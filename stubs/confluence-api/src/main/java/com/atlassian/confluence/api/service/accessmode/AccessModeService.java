// Stand-in for Confluence's API: tells whether the site is read-only.
package com.atlassian.confluence.api.service.accessmode;

import com.atlassian.confluence.api.model.accessmode.AccessMode;

public interface AccessModeService {
    AccessMode getAccessMode();

    boolean isReadOnlyAccessModeEnabled();
}
