package com.f1j.util;

import java.util.Iterator;

/**
 * Finds the elements of a container that are in use: indexing clears every mark, each use hits
 * its element, and compact then removes the elements no use has hit.
 */
public class SparseIndexer extends Indexer
{
    /** It holds no state, so one instance serves every container. */
    private static final SparseIndexer s_instance = new SparseIndexer();

    private SparseIndexer()
    {
    }

    public static SparseIndexer getInstance()
    {
        return s_instance;
    }

    @Override
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void startIndexing(C container)
    {
        for (E e : container.getIndexedCollection())
            e.getIndexableManipulator().setCookie(0);
    }

    @Override
    protected boolean hit(AbstractIndexable element)
    {
        return element.getIndexableManipulator().setCookie(1) == 1;
    }

    /**
     * Removes from the container the elements that were not hit since indexing started.
     */
    public <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void compact(C container)
    {
        assert container.getIndexer() == this;
        for (Iterator<E> it = container.getIndexedCollection().iterator(); it.hasNext(); )
        {
            E e = it.next();
            if (e.getIndexableManipulator().getCookie() == 0)
            {
                it.remove();
                e.getIndexableManipulator().setOwner(null);
            }
        }
    }
}
