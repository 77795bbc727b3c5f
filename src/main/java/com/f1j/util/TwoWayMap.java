package com.f1j.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that can be read both ways: from a key to its value and, through reverse(), from a value
 * back to its key. Where several keys share a value, or several values a key, the first one added
 * is the one read back. Entries are added with the chained add methods.
 */
public class TwoWayMap<K, V>
{
    private final Map<K, V> m_forward;
    private final Map<V, K> m_backward;
    private final TwoWayMap<V, K> m_reverse;

    public TwoWayMap()
    {
        m_forward = new HashMap<K, V>();
        m_backward = new HashMap<V, K>();
        m_reverse = new TwoWayMap<V, K>(m_backward, m_forward, this);
    }

    /**
     * A map of keys[i] to values[i].
     */
    public TwoWayMap(K[] keys, V[] values)
    {
        this();
        for (int i = 0; i < keys.length; i++)
            add(keys[i], values[i]);
    }

    private TwoWayMap(Map<K, V> forward, Map<V, K> backward, TwoWayMap<V, K> reverse)
    {
        m_forward = forward;
        m_backward = backward;
        m_reverse = reverse;
    }

    /**
     * Maps the key to the value and the value back to the key.
     */
    public TwoWayMap<K, V> add(K key, V value)
    {
        if (!m_forward.containsKey(key))
            m_forward.put(key, value);
        if (!m_backward.containsKey(value))
            m_backward.put(value, key);
        return this;
    }

    /**
     * Maps each of the keys to the value, and the value back to the first key.
     */
    public TwoWayMap<K, V> add(K[] keys, V value)
    {
        for (K key : keys)
            add(key, value);
        return this;
    }

    /**
     * Maps the key to the first of the values, and each value back to the key.
     */
    public TwoWayMap<K, V> add(K key, V[] values)
    {
        for (V value : values)
            add(key, value);
        return this;
    }

    /**
     * Returns the value of the key, or null.
     */
    public V get(K key)
    {
        return m_forward.get(key);
    }

    /**
     * Returns the map read the other way, from values to keys.
     */
    public TwoWayMap<V, K> reverse()
    {
        return m_reverse;
    }
}
