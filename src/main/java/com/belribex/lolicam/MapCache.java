/*
 * Adds a key-membership check to BaseMap, answered by lookup in its own HashMap of Node entries.
 */
package com.belribex.lolicam;

import java.util.HashMap;

public final class MapCache<K, V> extends BaseMap<K, V> {
    private HashMap<K, Node<K, V>> entries = new HashMap<>();

    public final boolean contains(K key) {
        return entries.containsKey(key);
    }
}
