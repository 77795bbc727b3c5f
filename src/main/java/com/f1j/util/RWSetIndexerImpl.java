package com.f1j.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the RWSetIndexers. It is attached to its set as the set's indexer, so that what the
 * document uses hits it; buildIndexer then numbers the elements, through their cookies, and
 * lists them in m_iteratingList in the order they are written.
 */
public abstract class RWSetIndexerImpl<T extends RWIndexedSetElement> extends Indexer implements RWSetIndexer<T>
{
    /** the elements to write, in order */
    protected final ArrayList<T> m_iteratingList = new ArrayList<T>();

    /** the elements the document uses */
    private final Map<AbstractIndexable, Boolean> m_used = new IdentityHashMap<AbstractIndexable, Boolean>();

    public Iterator<T> iterator()
    {
        return m_iteratingList.iterator();
    }

    public int getSize()
    {
        return m_iteratingList.size();
    }

    /**
     * Marks the element as used by the document.
     */
    @Override
    protected boolean hit(AbstractIndexable element)
    {
        return m_used.put(element, Boolean.TRUE) != null;
    }

    /**
     * Numbers the used elements of the container from 0, in the container's order.
     */
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void indexSparsely(C container)
    {
        indexSparsely(container, 0);
    }

    /**
     * Numbers the used elements of the container that have no number yet, from nFirst, in the
     * container's order.
     */
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void indexSparsely(C container, int nFirst)
    {
        int n = nFirst;
        for (E e : container.getIndexedCollection())
        {
            if (m_used.containsKey(e) && getCookie(e) < 0)
                setCookie(e, n++);
        }
    }

    /**
     * Returns the numbered elements of the container, in the order of their numbers.
     */
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> Iterator<E> sparseIterator(C container)
    {
        List<E> elements = new ArrayList<E>();
        for (E e : container.getIndexedCollection())
        {
            if (getCookie(e) >= 0)
                elements.add(e);
        }
        Collections.sort(elements, new java.util.Comparator<E>()
        {
            public int compare(E e1, E e2)
            {
                return getCookie(e1) - getCookie(e2);
            }
        });
        return elements.iterator();
    }
}
