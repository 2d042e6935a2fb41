// Stand-in for Confluence's API: the plugin's licence.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    /** The installed licence; the host answers none. */
    Option<PluginLicense> getLicense();
}
