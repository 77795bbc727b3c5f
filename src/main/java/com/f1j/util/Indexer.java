package com.f1j.util;

/**
 * Numbers or marks the elements of an IndexedContainer while the container is being indexed,
 * for instance to give each element its index in a file being written. The number of an element
 * is kept in its cookie.
 */
public abstract class Indexer
{
    /** whether the elements have been numbered */
    private boolean m_bIndexed;

    protected Indexer()
    {
    }

    /**
     * Starts indexing the container. Every element starts with the cookie -1, which means it has
     * no index yet.
     */
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void startIndexing(C container)
    {
        for (E e : container.getIndexedCollection())
            e.getIndexableManipulator().setCookie(-1);
    }

    /**
     * Ends the indexing of the container.
     */
    protected <C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>> void stopIndexing(C container)
    {
    }

    /**
     * Records whether the elements of the container, which this indexer is attached to, have
     * been numbered.
     */
    protected void setIndexed(IndexedContainer container, boolean bIndexed)
    {
        assert container.getIndexer() == this;
        m_bIndexed = bIndexed;
    }

    /**
     * Marks the element as in use. Returns true if it was marked already.
     */
    protected abstract boolean hit(AbstractIndexable element);

    /**
     * Returns the index the element was given.
     */
    public int getIndex(AbstractIndexable element)
    {
        return element.getIndexableManipulator().getCookie();
    }

    protected static int getCookie(AbstractIndexable element)
    {
        return element.getIndexableManipulator().getCookie();
    }

    protected static int setCookie(AbstractIndexable element, int cookie)
    {
        return element.getIndexableManipulator().setCookie(cookie);
    }
}
