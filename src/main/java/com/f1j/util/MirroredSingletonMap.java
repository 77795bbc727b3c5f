package com.f1j.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * One shared map of singletons, read through mirrors. Each user reads its own mirror without
 * locking; an entry it lacks is taken from the shared map, or made by createValue, under the
 * mutex, and kept in the mirror from then on. What is put into a mirror goes into the shared map
 * too, so every mirror sees the same singleton.
 */
public abstract class MirroredSingletonMap<K, V>
{
    private final Object m_mutex = new Object();
    private Map<K, V> m_singletons;

    /**
     * Makes an empty map of the kind that the shared map and the mirrors use.
     */
    protected abstract Map<K, V> createMap();

    /**
     * Makes the singleton for a key that has none, or returns null to make none.
     */
    protected V createValue(K key)
    {
        return null;
    }

    /**
     * Returns the lock under which the shared map is read and changed.
     */
    public Object getMutex()
    {
        return m_mutex;
    }

    /**
     * Returns a new mirror of the shared map.
     */
    public Map<K, V> createMirror()
    {
        return new Mirror(createMap());
    }

    private Map<K, V> getSingletons()
    {
        if (m_singletons == null)
            m_singletons = createMap();
        return m_singletons;
    }

    /**
     * A mirror: a map of its own, filled from the shared map as it is read.
     */
    private final class Mirror extends AbstractMap<K, V>
    {
        private final Map<K, V> m_local;

        Mirror(Map<K, V> local)
        {
            m_local = local;
        }

        @Override
        @SuppressWarnings("unchecked")
        public V get(Object key)
        {
            V value = m_local.get(key);
            if (value == null && !m_local.containsKey(key))
            {
                synchronized (m_mutex)
                {
                    Map<K, V> singletons = getSingletons();
                    if (singletons.containsKey(key))
                        value = singletons.get(key);
                    else if ((value = createValue((K) key)) != null)
                        singletons.put((K) key, value);
                }
                if (value != null)
                    m_local.put((K) key, value);
            }
            return value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean containsKey(Object key)
        {
            if (m_local.containsKey(key))
                return true;
            synchronized (m_mutex)
            {
                Map<K, V> singletons = getSingletons();
                if (!singletons.containsKey(key))
                    return false;
                m_local.put((K) key, singletons.get(key));
                return true;
            }
        }

        @Override
        public V put(K key, V value)
        {
            synchronized (m_mutex)
            {
                getSingletons().put(key, value);
            }
            return m_local.put(key, value);
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet()
        {
            return m_local.entrySet();
        }
    }
}
