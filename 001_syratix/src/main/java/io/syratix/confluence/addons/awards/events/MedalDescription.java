/*
 * Describes one medal by key and plugin key, with an active flag, and builds its title,
 * description, custom title and custom icon keys from the key. Equality, hashing and ordering all
 * go by the key.
 */
package io.syratix.confluence.addons.awards.events;

@Deprecated
public class MedalDescription implements Comparable<MedalDescription> {

    private String key;
    private static final String MEDAL_TITLE_POSTFIX = ".title";
    private static final String MEDAL_PREFIX = "communardo.medal.";
    private String pluginKey;
    private boolean isActive;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitleKey() {
        // Builds the same string as getMedalTitleKey.
        return MEDAL_PREFIX + key + MEDAL_TITLE_POSTFIX;
    }

    public int hashCode() {
        return getKey().hashCode();
    }

    public boolean equals(Object medalDescription) {
        if (medalDescription == null) {
            return false;
        }
        MedalDescription description = (MedalDescription) medalDescription;
        return getKey().equals(description.getKey());
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getCustomMedalTitleKey() {
        return "custommedaltitle." + key;
    }
    
    public String getCustomMedalIconKey() {
        return "custommedalicon." + key;
    }

    public String getMedalTitleKey() {
        return MEDAL_PREFIX + key + MEDAL_TITLE_POSTFIX;
    }

    public String getMedalDetailMessageKey() {
        return MEDAL_PREFIX + key + ".description";
    }

    public int compareTo(MedalDescription o) {
        // Compares the other key against this one, which reverses natural string order; sorting
        // medals with keys "a" and "b" puts "b" first.
        return o.getKey().compareTo(key);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
