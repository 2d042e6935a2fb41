// Stand-in for Confluence's API: the application's time zones.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {

    TimeZone getDefaultTimeZone();
}
