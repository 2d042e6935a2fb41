// Stand-in for Confluence's API: the global site settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String defaultTimezoneId;

    public String getDefaultTimezoneId() {
        return defaultTimezoneId;
    }

    public void setDefaultTimezoneId(String defaultTimezoneId) {
        this.defaultTimezoneId = defaultTimezoneId;
    }
}
