// Stand-in for Confluence's API: the info part of a plugin descriptor.
package com.atlassian.plugin;

public class PluginInformation {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
