package com.ralnetra.navu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The insertion ordered cache of list entries that a {@link NavuList}
 * keeps. Its size can be limited with {@link #setMaxSize(int)}: when the
 * map holds more entries than the limit, the eldest entries are evicted
 * (they are read again from the data store when needed).
 *
 * @param <K> key type
 * @param <V> value type
 */
class NavuLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 2719566392812497231L;

    /** Maximum number of entries; 0 or less means no limit. */
    private int maxSize = 0;

    /**
     * Creates an empty map without size limit.
     */
    NavuLinkedHashMap() {
        super();
    }

    /**
     * Sets the maximum number of entries and evicts the eldest entries
     * beyond it.
     *
     * @param maxSize the limit; 0 or less removes the limit
     */
    void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        if (maxSize > 0) {
            // With the default constructor the map is in insertion order, so this trims from the
            // oldest end. For example, 5 entries with setMaxSize(3) drops the first two.
            Iterator<Map.Entry<K, V>> it = entrySet().iterator();
            while (size() > maxSize && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap calls this after each put, so at most one eldest entry goes per insertion.
        // setMaxSize handles any larger surplus.
        return maxSize > 0 && size() > maxSize;
    }
}
