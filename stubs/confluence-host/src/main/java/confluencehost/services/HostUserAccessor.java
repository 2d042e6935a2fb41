// Stand-in for Confluence (the host): the users and groups of users.properties.
package confluencehost.services;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.inject.Named;

/**
 * Each line of users.properties: {@code username = password|full name|email|group,group}. A
 * user's key is a fixed 32-hex-digit value made from the username, so it differs from the name
 * and stays the same across starts.
 */
@Named("userAccessor")
public class HostUserAccessor implements UserAccessor {
    public static final String ADMINISTRATORS = "confluence-administrators";
    /** The session attribute holding the username of a user logged in by a login form. */
    public static final String SESSION_USERNAME = "confluencehost.username";

    private final Map<String, Entry> byName = new LinkedHashMap<>();
    private final Map<UserKey, Entry> byKey = new LinkedHashMap<>();

    public HostUserAccessor() {
        Properties properties = new Properties();
        try (InputStream in = HostUserAccessor.class.getResourceAsStream("/users.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            String[] fields = properties.getProperty(name).split("\\|", -1);
            UserKey key = new UserKey(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
            Set<String> groups = new LinkedHashSet<>(Arrays.asList(fields[3].split(",")));
            Entry entry = new Entry(new ConfluenceUserImpl(key, name, fields[1], fields[2]), fields[0], groups);
            byName.put(name, entry);
            byKey.put(key, entry);
        }
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        Entry entry = name == null ? null : byName.get(name);
        return entry == null ? null : entry.user;
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        Entry entry = key == null ? null : byKey.get(key);
        return entry == null ? null : entry.user;
    }

    @Override
    public List<String> getUserNamesWithConfluenceAccess() {
        // Every listed user, with no licence or use-permission check; Confluence leaves out users
        // who lack the global can-use permission.
        return new ArrayList<>(byName.keySet());
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        // Every user gets the same default picture here; Confluence gives the user's own uploaded
        // picture when there is one.
        return new ProfilePictureInfo("/images/icons/profilepics/default.png");
    }

    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        // The same preferences for every user, whatever the argument; Confluence loads each user's
        // saved preferences, such as their time zone.
        return new ConfluenceUserPreferences(TimeZone.getInstance(null));
    }

    /** All users, in username order. */
    public List<ConfluenceUser> getUsers() {
        List<ConfluenceUser> users = new ArrayList<>();
        byName.values().forEach(entry -> users.add(entry.user));
        return users;
    }

    /** The user if the password is theirs, else null. */
    public ConfluenceUser authenticate(String name, String password) {
        Entry entry = name == null ? null : byName.get(name);
        return entry != null && entry.password.equals(password) ? entry.user : null;
    }

    public Collection<String> getGroupNames(String username) {
        Entry entry = byName.get(username);
        return entry == null ? List.of() : entry.groups;
    }

    public boolean hasMembership(String groupName, String username) {
        return getGroupNames(username).contains(groupName);
    }

    public boolean groupExists(String groupName) {
        return byName.values().stream().anyMatch(entry -> entry.groups.contains(groupName));
    }

    public boolean isAdministrator(ConfluenceUser user) {
        return user != null && hasMembership(ADMINISTRATORS, user.getName());
    }

    private static final class Entry {
        final ConfluenceUser user;
        final String password;
        final Set<String> groups;

        Entry(ConfluenceUser user, String password, Set<String> groups) {
            this.user = user;
            this.password = password;
            this.groups = groups;
        }
    }
}
