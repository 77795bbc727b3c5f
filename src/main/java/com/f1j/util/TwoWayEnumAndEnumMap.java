package com.f1j.util;

/**
 * A two-way map between the constants of two enums.
 */
public class TwoWayEnumAndEnumMap<E1 extends Enum<E1>, E2 extends Enum<E2>> extends TwoWayEnumMap<E1, E2>
{
    /**
     * An empty map between the constants of the two enums, to be filled with add.
     */
    public TwoWayEnumAndEnumMap(Class<E1> enumClass1, Class<E2> enumClass2)
    {
        super(enumClass1);
    }

    /**
     * A map of keys[i] to values[i].
     */
    public TwoWayEnumAndEnumMap(E1[] keys, E2[] values)
    {
        super(keys, values);
    }

    /**
     * Returns the map between the constants of the two enums that have the same name.
     */
    public static <E1 extends Enum<E1>, E2 extends Enum<E2>> TwoWayEnumAndEnumMap<E1, E2> makeTwinMap(Class<E1> enumClass1, Class<E2> enumClass2)
    {
        TwoWayEnumAndEnumMap<E1, E2> map = new TwoWayEnumAndEnumMap<E1, E2>(enumClass1, enumClass2);
        for (E1 e1 : enumClass1.getEnumConstants())
        {
            for (E2 e2 : enumClass2.getEnumConstants())
            {
                if (e1.name().equals(e2.name()))
                    map.add(e1, e2);
            }
        }
        return map;
    }

    @Override
    public TwoWayEnumAndEnumMap<E1, E2> add(E1 key, E2 value)
    {
        super.add(key, value);
        return this;
    }

    @Override
    public TwoWayEnumAndEnumMap<E1, E2> add(E1[] keys, E2 value)
    {
        super.add(keys, value);
        return this;
    }

    @Override
    public TwoWayEnumAndEnumMap<E1, E2> add(E1 key, E2[] values)
    {
        super.add(key, values);
        return this;
    }
}
