// Stand-in for Confluence's API: an installed plugin licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    Option<LicenseError> getError();
}
