// Stand-in for Confluence's API: key-value settings store.
package com.atlassian.bandana;

public interface BandanaManager {

    void setValue(BandanaContext context, String key, Object value);

    /** The stored value, or null when the key has none. */
    Object getValue(BandanaContext context, String key);
}
