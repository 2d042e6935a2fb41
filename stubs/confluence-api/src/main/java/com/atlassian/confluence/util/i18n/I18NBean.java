// Stand-in for Confluence's API: looks up translated texts by key.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
    /** The text for the key, or the key itself when there is none. */
    String getText(String key);

    /** The text for the key with {0}, {1}, ... replaced by the arguments, or the key itself. */
    String getText(String key, Object[] args);
}
