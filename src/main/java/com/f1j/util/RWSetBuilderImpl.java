package com.f1j.util;

import java.util.ArrayList;

/**
 * Base of the RWSetBuilders that keep the elements read in a list indexed as the file numbers
 * them. A subclass adds each element to its set.
 */
public abstract class RWSetBuilderImpl<T extends RWIndexedSetElement> implements RWSetBuilder<T>
{
    /** the elements by their index in the file; null where none was read */
    protected final ArrayList<T> m_list = new ArrayList<T>();

    /**
     * Adds the element to the set unless an equal one is there, and returns the one in the set.
     */
    protected abstract T addElementIfNew(T element);

    public T get(int index)
    {
        return index < m_list.size() ? m_list.get(index) : null;
    }

    public T set(int index, T element)
    {
        while (m_list.size() <= index)
            m_list.add(null);
        element = addElementIfNew(element);
        m_list.set(index, element);
        return element;
    }

    public T add(T element)
    {
        element = addElementIfNew(element);
        m_list.add(element);
        return element;
    }

    public T getForReplacement(int index)
    {
        return get(index);
    }

    public T replace(int index, T element)
    {
        return set(index, element);
    }

    public void finishedBuilding()
    {
    }
}
