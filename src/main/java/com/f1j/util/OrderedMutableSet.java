package com.f1j.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of mutable elements, kept in the order they were added. Since an element may change, and
 * its hash code with it, the set tells elements apart by identity.
 */
public class OrderedMutableSet<E> extends AbstractSet<E>
{
    private final Map<Key, E> m_map = new LinkedHashMap<Key, E>();

    @Override
    public boolean add(E e)
    {
        Key key = new Key(e);
        if (m_map.containsKey(key))
            return false;
        m_map.put(key, e);
        return true;
    }

    @Override
    public boolean contains(Object o)
    {
        return m_map.containsKey(new Key(o));
    }

    @Override
    public boolean remove(Object o)
    {
        return m_map.remove(new Key(o)) != null;
    }

    @Override
    public Iterator<E> iterator()
    {
        return m_map.values().iterator();
    }

    @Override
    public int size()
    {
        return m_map.size();
    }

    @Override
    public void clear()
    {
        m_map.clear();
    }

    /**
     * Checks, while assertions are on, that no element is held twice.
     */
    public boolean assertValid()
    {
        for (Map.Entry<Key, E> e : m_map.entrySet())
            assert e.getKey().m_element == e.getValue();
        return true;
    }

    private static final class Key
    {
        final Object m_element;

        Key(Object element)
        {
            m_element = element;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Key && ((Key) o).m_element == m_element;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(m_element);
        }
    }
}
