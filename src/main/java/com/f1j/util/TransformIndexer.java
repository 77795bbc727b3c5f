package com.f1j.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Remembers, while a change runs over many cells, what each element of a set was changed into,
 * so that each distinct element is changed only once. The changed elements are added to the
 * set, where an equal element already there is used instead.
 */
public class TransformIndexer<T extends ShareableSetElement<T>> extends Indexer
{
    private ShareableSet<T> m_set;
    private final Map<T, T> m_newElements = new IdentityHashMap<T, T>();

    /**
     * Sets the set the elements belong to, and where the changed ones go.
     */
    public void setShareableSet(ShareableSet<T> set)
    {
        m_set = set;
    }

    /**
     * Returns what the element was changed into, or null if it was not changed yet.
     */
    public T getNew(T oldElement)
    {
        return m_newElements.get(oldElement);
    }

    /**
     * Adds the changed element to the set, unless an equal one is there, and remembers the one
     * in the set as what oldElement was changed into. Returns that one.
     */
    public T addAndSetNew(T oldElement, T newElement)
    {
        T element = m_set.addIfNew(newElement);
        m_newElements.put(oldElement, element);
        return element;
    }

    @Override
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void startIndexing(C container)
    {
        m_newElements.clear();
    }

    @Override
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void stopIndexing(C container)
    {
        m_newElements.clear();
    }

    @Override
    protected boolean hit(AbstractIndexable element)
    {
        throw new UnsupportedOperationException();
    }
}
