/*
 * Holds one badge definition: a key, a type, the owning plugin key, a string parameter map and an
 * active flag. It derives message and setting keys from the key using fixed prefixes and suffixes.
 * BadgeModuleDescriptor fills it through the setters when a module is requested. Equality and
 * hashing go by key alone, so two descriptions with the same key count as one in sets and maps.
 */
package io.syratix.confluence.addons.awards.events;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class BadgeDescription {

    public static final String BADGE_PREFIX = "communardo.badge.";
    /**
     * These are the badge kinds; setType maps a string onto them by exact constant name.
     */
    public static enum Type {
        MAX, ITERATE, MOVING
    }
    /**
     * BadgeModuleDescriptor never sets this flag, so it stays false until setActive is called.
     */
    private boolean isActive;

    private Type type;
    private String key;
    private String pluginKey;
    private Map<String, String> parameters;
    
    public BadgeDescription() {
        // Starts with an empty map so getParameter works before setParameters is ever called.
        parameters = new HashMap<>();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    
    public void setType(String t){
        // Type.valueOf needs the exact constant name: "MAX" works, but "max" or an unknown string
        // throws IllegalArgumentException, and null throws NullPointerException.
        this.type = Type.valueOf(t);
    }
    
    public Type getType(){
        return this.type;
    }

    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Custom keys use their own roots without BADGE_PREFIX; key "k" gives "custombadgetitle.k".
     */
    public String getCustomBadgeTitleKey() {
        return "custombadgetitle." + key;
    }

    public String getCustomBadgeDetailMessageKey() {
        return "custombadgedescription." + key;
    }
    
    public String getCustomBadgeIconKey() {
        return "custombadgeicon." + key;
    }

    public String getBadgeTitleKey() {
        // Key "k" gives BADGE_PREFIX followed by "k.title".
        return BADGE_PREFIX + key + ".title";
    }

    public String getBadgeDetailMessageKey() {
        return BADGE_PREFIX + key + ".description";
    }
    
    public String getCustomParameterKey(String parameterName){
        // Key "k" with parameter "limit" gives "custombadgeparameter.k.limit".
        return "custombadgeparameter." + key + "." + parameterName;
    }

    public boolean equals(Object eventDescription) {
        if (eventDescription == null) {
            return false;
        }
        BadgeDescription description = (BadgeDescription) eventDescription;
        return getKey().equals(description.getKey());
    }

    public void setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public void setParameters(Map<String, String> parameters) {
        // Keeps the given map itself, so later changes the caller makes to it show through
        // getParameter and getParameters.
        this.parameters = parameters;
    }

    public String getParameter(String key){
        return this.parameters.get(key);
    }
    
    public Map<String, String> getParameters() {
        return parameters;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

}
