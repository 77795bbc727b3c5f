package com.f1j.util;

import java.lang.reflect.Array;

/**
 * A two-way map from the constants of an enum to ints, which read back index an array of the
 * constants.
 */
public class TwoWayEnumAndArrayMap<E extends Enum<E>> extends TwoWayEnumMap<E, Integer>
{
    /** the constants by their int, or null until asked for after a change */
    private E[] m_array;

    public TwoWayEnumAndArrayMap(Class<E> enumClass)
    {
        super(enumClass);
    }

    /**
     * A map of keys[i] to values[i].
     */
    public TwoWayEnumAndArrayMap(E[] keys, Integer[] values)
    {
        super(keys, values);
    }

    /**
     * A map of each constant to its index in the array.
     */
    public TwoWayEnumAndArrayMap(E[] keys)
    {
        super(keys, indices(keys.length));
    }

    private static Integer[] indices(int n)
    {
        Integer[] values = new Integer[n];
        for (int i = 0; i < n; i++)
            values[i] = Integer.valueOf(i);
        return values;
    }

    @Override
    public TwoWayEnumAndArrayMap<E> add(E key, Integer value)
    {
        super.add(key, value);
        m_array = null;
        return this;
    }

    @Override
    public TwoWayEnumAndArrayMap<E> add(E[] keys, Integer value)
    {
        super.add(keys, value);
        m_array = null;
        return this;
    }

    @Override
    public TwoWayEnumAndArrayMap<E> add(E key, Integer[] values)
    {
        super.add(key, values);
        m_array = null;
        return this;
    }

    /**
     * Returns the constants indexed by their int: element i is the constant that i reads back
     * as, or null.
     */
    @SuppressWarnings("unchecked")
    public E[] reverseToArray()
    {
        if (m_array == null)
        {
            int n = 0;
            for (E e : m_enumClass.getEnumConstants())
            {
                Integer value = get(e);
                if (value != null && value.intValue() >= n)
                    n = value.intValue() + 1;
            }
            E[] array = (E[]) Array.newInstance(m_enumClass, n);
            for (int i = 0; i < n; i++)
                array[i] = reverse().get(Integer.valueOf(i));
            m_array = array;
        }
        return m_array;
    }
}
