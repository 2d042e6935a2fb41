// Stand-in for Confluence (the host): the locale of every user (English).
package confluencehost.services;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.user.User;

import java.util.Locale;

import javax.inject.Named;

@Named("localeManager")
public class HostLocaleManager implements LocaleManager {
    @Override
    public Locale getLocale(User user) {
        return Locale.ENGLISH;
    }
}
