// Stand-in for Confluence's API: settings of a cache, made by CacheSettingsBuilder.
package com.atlassian.cache;

public final class CacheSettings {

    private final Long expireAfterAccessMillis;
    private final boolean local;

    CacheSettings(Long expireAfterAccessMillis, boolean local) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.local = local;
    }

    /** Milliseconds after the last access that an entry expires, or null for never. */
    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public boolean getLocal() {
        return local;
    }
}
