package com.belribex.lolicam;

/**
 * Base of the app's small maps whose entries are Nodes.
 */
public abstract class BaseMap<K, V> {
}
