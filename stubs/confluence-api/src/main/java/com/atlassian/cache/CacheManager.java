// Stand-in for Confluence's API: hands out named caches.
package com.atlassian.cache;

public interface CacheManager {

    /** The cache of that name, created with the loader and settings on first call. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
