/*
 * Stores settings objects as JSON strings in Confluence's Bandana storage, under keys prefixed
 * with "syratix.rate.". getValue reads a key and turns it into an instance of the requested class.
 * Values stored as plain objects are migrated to JSON by writing them back through setValue.
 * setValue always serializes with the shared Jackson mapper, so later reads take the string
 * branch.
 */
package io.syratix.confluence.addons.rate.bandana;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RateBandanaManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(RateBandanaManager.class);

    private final BandanaManager bandanaManager;
    private static final String SYRATIX_PREFIX = "syratix.";
    private final ConfluenceBandanaContext context;
    private static final String RATE_PREFIX = "rate.";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Inject
    public RateBandanaManager(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        // A default ConfluenceBandanaContext addresses global scope, so every key here is shared
        // across spaces.
        this.context = new ConfluenceBandanaContext();
    }

    public <T> T getValue(String key, Class<T> clazz) {
        Object possibleOldFormValue = bandanaManager.getValue(context, getKey(key));
        try {
            // A missing value yields a fresh instance from the class's no-argument constructor, so
            // callers get defaults instead of null. Without such a constructor, the call ends in a
            // RuntimeException.
            if (possibleOldFormValue == null) {
                return clazz.getDeclaredConstructor().newInstance();
            } else if (possibleOldFormValue instanceof String) {
                return MAPPER.readValue((String) possibleOldFormValue, clazz);
            } else {
                // Values not stored as JSON are converted and saved back in the JSON form.
                try {
                    String oldSettingsAsString = MAPPER.writeValueAsString(possibleOldFormValue);
                    T newSettings = MAPPER.readValue(oldSettingsAsString, clazz);
                    setValue(key, newSettings);
                    return newSettings;
                } catch (ClassCastException e) {
                    LOGGER.error("Please restart Confluence to clear classloader caches. Thank you.");
                    throw new RuntimeException("Please restart Confluence to clear classloader caches. Thank you.");
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException("Error getting form", e);
        }
    }

    public void setValue(String key, Object value) {
        try {
            bandanaManager.setValue(context, getKey(key), MAPPER.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("There was an error saving the form.", e);
        }
    }

    /**
     * Example: key "settings" becomes "syratix.rate.settings".
     */
    private String getKey(String key) {
        return SYRATIX_PREFIX + RATE_PREFIX + key;
    }
}
