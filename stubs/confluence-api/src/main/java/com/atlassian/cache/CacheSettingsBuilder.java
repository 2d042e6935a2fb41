// Stand-in for Confluence's API: builds CacheSettings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterAccessMillis;
    /**
     * Defaults to false, so a builder that never calls local() or remote() builds remote settings.
     * The library leaves this unset (null) instead.
     */
    private boolean local;

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterAccessMillis = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder local() {
        this.local = true;
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.local = false;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis, local);
    }
}
