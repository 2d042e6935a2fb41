// Stand-in for Confluence's API: general static helpers (version, build number, i18n).
package com.atlassian.confluence.util;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.text.MessageFormat;

/**
 * Static holders the host may set: {@link #setI18n(I18NBean)} (all plugins' texts; without it the key
 * is returned, with {0}-style arguments formatted), {@link #setVersionNumber} and {@link #setBuildNumber}.
 */
public class GeneralUtil {
    private static volatile String versionNumber = "7.19.0";
    private static volatile String buildNumber = "8804";
    private static volatile I18NBean i18n = new I18NBean() {
        @Override
        public String getText(String key) {
            return key;
        }

        @Override
        public String getText(String key, Object[] args) {
            return args == null || args.length == 0 ? key : MessageFormat.format(key, args);
        }
    };

    public static String getVersionNumber() {
        return versionNumber;
    }

    public static void setVersionNumber(String versionNumber) {
        GeneralUtil.versionNumber = versionNumber;
    }

    /** A numeric string, compared as text and as a number by callers. */
    public static String getBuildNumber() {
        return buildNumber;
    }

    public static void setBuildNumber(String buildNumber) {
        GeneralUtil.buildNumber = buildNumber;
    }

    public static I18NBean getI18n() {
        return i18n;
    }

    public static void setI18n(I18NBean i18n) {
        GeneralUtil.i18n = i18n;
    }
}
