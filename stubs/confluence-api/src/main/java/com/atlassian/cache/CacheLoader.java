// Stand-in for Confluence's API: loads a cache value on a miss.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
