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
     * Returns the map between the constants of two twin enums, which list their constants in the
     * same order under names of different spelling (a file format's "windowText" is WINDOW_TEXT):
     * each constant maps to the one at its place in the other enum.
     */
    public static <E1 extends Enum<E1>, E2 extends Enum<E2>> TwoWayEnumAndEnumMap<E1, E2> makeTwinMap(Class<E1> enumClass1, Class<E2> enumClass2)
    {
        return new TwoWayEnumAndEnumMap<E1, E2>(enumClass1.getEnumConstants(), enumClass2.getEnumConstants());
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
