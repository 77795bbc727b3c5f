package com.f1j.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds a value for each instance of an owner, as ThreadLocal does for each thread. Each
 * InstanceLocal is made as an anonymous subclass, and that class is the key: every InstanceLocal
 * of the same class and owner sees the same value, so a method can keep state in one across its
 * calls. With a group, the values are kept with the group and go away with it.
 */
public abstract class InstanceLocal
{
    /** values by holder (the group, or else the owner), then by class and owner */
    private static final Map<Object, Map<Key, Object>> s_values = new WeakHashMap<Object, Map<Key, Object>>();

    private final Object m_holder;
    private final Key m_key;
    private final Object m_initialValue;

    /**
     * An InstanceLocal of owner, whose value is initialValue until it is set.
     */
    protected InstanceLocal(Object owner, Object initialValue)
    {
        this(null, owner, initialValue);
    }

    /**
     * An InstanceLocal of owner kept with group, whose value is initialValue until it is set.
     */
    protected InstanceLocal(Group group, Object owner, Object initialValue)
    {
        m_holder = group != null ? group : owner;
        m_key = new Key(getClass(), owner);
        m_initialValue = initialValue;
    }

    public Object get()
    {
        synchronized (s_values)
        {
            Map<Key, Object> values = s_values.get(m_holder);
            return values == null || !values.containsKey(m_key) ? m_initialValue : values.get(m_key);
        }
    }

    public void set(Object value)
    {
        synchronized (s_values)
        {
            Map<Key, Object> values = s_values.get(m_holder);
            if (values == null)
                s_values.put(m_holder, values = new HashMap<Key, Object>());
            values.put(m_key, value);
        }
    }

    /**
     * The class of an InstanceLocal with its owner, compared by identity.
     */
    private static final class Key
    {
        private final Class m_class;
        private final Object m_owner;

        Key(Class c, Object owner)
        {
            m_class = c;
            m_owner = owner;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Key && ((Key) o).m_class == m_class && ((Key) o).m_owner == m_owner;
        }

        @Override
        public int hashCode()
        {
            return m_class.hashCode() ^ System.identityHashCode(m_owner);
        }
    }
}
