// Stand-in for Confluence (the host): SAL's time zones (the JVM's default zone).
package confluencehost.services;

import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.TimeZone;

import javax.inject.Named;

@Named("timeZoneManager")
public class HostTimeZoneManager implements TimeZoneManager {
    @Override
    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }
}
