// Stand-in for Confluence's API: formats dates in a user's time zone with the site's patterns.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public String formatDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat(),
                localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }
}
