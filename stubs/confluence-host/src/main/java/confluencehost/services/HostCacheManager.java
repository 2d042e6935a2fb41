// Stand-in for Confluence (the host): named in-memory caches.
package confluencehost.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

/** A cache holds what its loader gave until removed (expiry is not kept). */
@Named("cacheManager")
public class HostCacheManager implements CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        // The settings argument is ignored, so no expiry or size limit applies, unlike Atlassian
        // Cache, which honours the CacheSettings it is given.
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MapCache<>(loader));
    }

    private static final class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, V> values = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        MapCache(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(K key) {
            V value = values.get(key);
            if (value == null) {
                value = loader.load(key);
                if (value != null) {
                    values.put(key, value);
                }
            }
            return value;
        }

        @Override
        public Collection<K> getKeys() {
            return new ArrayList<>(values.keySet());
        }

        @Override
        public void remove(K key) {
            values.remove(key);
        }

        @Override
        public void removeAll() {
            values.clear();
        }
    }
}
