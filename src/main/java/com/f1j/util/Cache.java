package com.f1j.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps objects for reuse. An object is its own key: get returns the cached object that equals
 * the key given, so a caller fills a reusable key object and looks it up. The objects used least
 * recently make room once the cache is full.
 */
public class Cache {

    /** The number of objects kept. */
    private static final int kCapacity = 512;

    private final Map<Object, Object> m_objects = new LinkedHashMap<Object, Object>(64, 0.75f, true) {
        protected boolean removeEldestEntry(final Map.Entry<Object, Object> eldest) {
            return size() > kCapacity;
        }
    };

    /**
     * Makes an empty cache for objects of group.
     */
    public Cache(final Group group) {
    }

    /**
     * Returns the cached object that equals key, or null.
     */
    public Object get(final Object key) {
        return m_objects.get(key);
    }

    public void add(final Object obj) {
        m_objects.put(obj, obj);
    }

    /**
     * Lets go of every cached object.
     */
    public void destroy() {
        m_objects.clear();
    }
}
