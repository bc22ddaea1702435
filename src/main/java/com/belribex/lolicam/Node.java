package com.belribex.lolicam;

/**
 * One key/value entry of a BaseMap.
 */
public class Node<K, V> {
    public final K key;
    public V value;

    public Node(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
