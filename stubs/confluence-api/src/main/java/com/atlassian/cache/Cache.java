// Stand-in for Confluence's API: a named cache that fills itself through its loader.
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {

    /** The cached value, loaded through the cache's loader when absent. */
    V get(K key);

    Collection<K> getKeys();

    void remove(K key);

    void removeAll();
}
