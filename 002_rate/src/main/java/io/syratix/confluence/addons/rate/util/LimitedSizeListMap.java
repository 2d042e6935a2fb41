/*
 * Map from keys to lists, backed by a HashMap that also serves all reads through entrySet. Each
 * stored list is cut to a limit. A negative limit is raised to zero, and zero or no limit keeps
 * lists whole. append adds a value only while the key's list is still below the limit.
 */
package io.syratix.confluence.addons.rate.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LimitedSizeListMap<K, V> extends AbstractMap<K, List<V>> {

    private final HashMap<K, List<V>> delegateMap = new HashMap<>();
    private Integer limit = null;

    public void setLimit(final int limit) {
        this.limit = Math.max(0, limit);
    }

    @Override
    public List<V> put(K key, List<V> value) {
        if (limit != null && limit > 0) {
            // subList is a view of the passed list, not a copy. For example, with limit 3 a
            // five-element list is stored as a view of its first three elements.
            return delegateMap.put(key, value.subList(0, Math.min(value.size(), limit)));
        } else {
            return delegateMap.put(key, value);
        }
    }

    @Override
    public Set<Map.Entry<K, List<V>>> entrySet() {
        return delegateMap.entrySet();
    }

    public List<V> append(K key, V value) {
        List<V> values = delegateMap.getOrDefault(key, new ArrayList<V>());

        if (limit != null && limit > 0) {
            if (values.size() < limit) {
                values.add(value);
            }
        } else {
            values.add(value);
        }

        return put(key, values);
    }
}
