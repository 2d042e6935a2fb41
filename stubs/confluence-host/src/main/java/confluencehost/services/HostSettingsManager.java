// Stand-in for Confluence (the host): the global site settings.
package confluencehost.services;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

import java.util.TimeZone;

import javax.inject.Named;

@Named("settingsManager")
public class HostSettingsManager implements SettingsManager {
    @Override
    public Settings getGlobalSettings() {
        // Made fresh on each call, unlike Confluence's saved admin settings.
        Settings settings = new Settings();
        settings.setDefaultTimezoneId(TimeZone.getDefault().getID());
        return settings;
    }
}
