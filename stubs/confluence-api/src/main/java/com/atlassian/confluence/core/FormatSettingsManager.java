// Stand-in for Confluence's API: the site's date and time patterns.
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
    /** A java.text.SimpleDateFormat pattern, e.g. "MMM dd, yyyy HH:mm". */
    String getDateTimeFormat();
}
