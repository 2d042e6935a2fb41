// Stand-in for Confluence (the host): the site's date and time pattern.
package confluencehost.services;

import com.atlassian.confluence.core.FormatSettingsManager;

import javax.inject.Named;

@Named("formatSettingsManager")
public class HostFormatSettingsManager implements FormatSettingsManager {
    @Override
    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }
}
