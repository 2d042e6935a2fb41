// Stand-in for Confluence's API: translated texts of the plugin's i18n resources.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

public interface I18nResolver {

    /** The text of the key, or the key itself when it has none. */
    String getText(String key);

    /** The text of the key with {0}, {1}, ... replaced by the arguments (MessageFormat). */
    String getText(String key, Serializable... arguments);

    String getText(Locale locale, String key);
}
