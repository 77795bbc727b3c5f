package com.f1j.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps names to ints and ints back to names. Where several names share an int, the first name
 * put is the one read back.
 */
public abstract class String2IntMap
{
    private final Map<String, Integer> m_values = new HashMap<String, Integer>();
    private final Map<Integer, String> m_names = new HashMap<Integer, String>();

    /**
     * Returns the int that lookup gives for a name that is not mapped.
     */
    public abstract int invalidValue();

    /**
     * Tells whether names that differ only in case are different names.
     */
    public abstract boolean isCaseSensitive();

    public synchronized void put(String name, int value)
    {
        m_values.put(key(name), Integer.valueOf(value));
        if (!m_names.containsKey(Integer.valueOf(value)))
            m_names.put(Integer.valueOf(value), name);
    }

    /**
     * Returns the int of the name, or invalidValue().
     */
    public synchronized int lookup(String name)
    {
        Integer value = name == null ? null : m_values.get(key(name));
        return value == null ? invalidValue() : value.intValue();
    }

    /**
     * Returns the name of the int, or null.
     */
    public synchronized String lookup(int value)
    {
        return m_names.get(Integer.valueOf(value));
    }

    private String key(String name)
    {
        return isCaseSensitive() ? name : name.toUpperCase(java.util.Locale.ROOT);
    }
}
