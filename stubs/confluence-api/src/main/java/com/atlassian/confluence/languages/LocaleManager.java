// Stand-in for Confluence's API: the locale of a user.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {
    /** The user's locale, or the site's for a null (anonymous) user. */
    Locale getLocale(User user);
}
