/*
 * Describes one karma event: its key, the karma amount it grants, the owning plugin key, a
 * permission type and an active flag. The description and event-message keys are built from a
 * fixed prefix plus the key. Equality and hash code depend on the key alone, and equals returns
 * false for null.
 */
package io.syratix.confluence.addons.awards.events;

@Deprecated
public class KarmaEventDescription {

    private static final String KARMA_EVENT_PREFIX = "communardo.karmaevent.";
    /**
     * These are named permission types; setPermissionType stores any string without checking it
     * against them.
     */
    public static final String PERMISSIONTYPE_SPACE = "space";
    public static final String PERMISSIONTYPE_PAGE = "page";
    private String key;
    private int karma;
    private String pluginKey;
    private String permissionType;
    /**
     * KarmaEventModuleDescriptor never sets this flag, so it stays false until setActive is
     * called.
     */
    private boolean isActive;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getKarma() {
        return karma;
    }

    public void setKarma(int karma) {
        this.karma = karma;
    }

    public String getDescriptionKey() {
        // Key "k" gives the prefix followed by "k.description".
        return KARMA_EVENT_PREFIX + key + ".description";

    }

    public String getEventMessage() {
        return KARMA_EVENT_PREFIX + key + ".eventmessage";
    }

    public int hashCode() {
        return getKey().hashCode();
    }

    public boolean equals(Object eventDescription) {
        if (eventDescription == null) {
            return false;
        }
        KarmaEventDescription description = (KarmaEventDescription) eventDescription;
        return getKey().equals(description.getKey());
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(String permissionType) {
        this.permissionType = permissionType;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
