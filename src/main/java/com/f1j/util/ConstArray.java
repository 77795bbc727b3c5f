package com.f1j.util;

/**
 * An array of Const elements. It copies shallowly: a copy holds the same elements, or their
 * destination copies where the element strategy says so.
 */
public class ConstArray<T> extends ObjectArray<T>
{
    /**
     * The copy strategy of arrays of Const elements.
     */
    public static interface Strategy extends ObjectArray.Strategy
    {
    }

    public ConstArray(Class<? extends T> componentClass)
    {
        super(componentClass);
    }
}
