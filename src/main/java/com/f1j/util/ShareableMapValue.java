/*
 * Value type for ShareableMap; getKey gives the key it is stored under.
 */
package com.f1j.util;

public interface ShareableMapValue<K extends ShareableMapKey<K>, V extends ShareableMapValue<K, V>> extends AbstractIndexable<V>, Shareable<V, V, V>, CloneableShareableConst<V, V> {
    public K getKey();
}
