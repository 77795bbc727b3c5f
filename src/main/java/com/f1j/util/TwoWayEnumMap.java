package com.f1j.util;

/**
 * A two-way map whose keys are the constants of an enum.
 */
public class TwoWayEnumMap<E extends Enum<E>, V> extends TwoWayMap<E, V>
{
    /** the enum of the keys */
    protected final Class<E> m_enumClass;

    /**
     * An empty map for the constants of the enum, to be filled with add.
     */
    public TwoWayEnumMap(Class<E> enumClass)
    {
        m_enumClass = enumClass;
    }

    /**
     * A map of keys[i] to values[i].
     */
    @SuppressWarnings("unchecked")
    public TwoWayEnumMap(E[] keys, V[] values)
    {
        super(keys, values);
        m_enumClass = (Class<E>) keys.getClass().getComponentType();
    }

    @Override
    public TwoWayEnumMap<E, V> add(E key, V value)
    {
        super.add(key, value);
        return this;
    }

    @Override
    public TwoWayEnumMap<E, V> add(E[] keys, V value)
    {
        super.add(keys, value);
        return this;
    }

    @Override
    public TwoWayEnumMap<E, V> add(E key, V[] values)
    {
        super.add(key, values);
        return this;
    }
}
