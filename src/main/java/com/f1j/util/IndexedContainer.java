package com.f1j.util;

import java.util.Collection;

/**
 * A shareable container that owns its elements. While an Indexer is attached, the elements can
 * be numbered or marked; when the container is copied, each element gets its copy from the copy
 * of the container through makeCopy.
 */
public abstract class IndexedContainer<C extends IndexedContainer<C, E>, E extends AbstractIndexable<E>>
    extends ShareableImpl<C>
{
    /** the indexer attached, or null */
    private Indexer m_indexer;
    /** the indexer m_indexer was attached over, or null */
    private Indexer m_outerIndexer;

    protected IndexedContainer()
    {
    }

    protected IndexedContainer(IndexedContainer<C, E> that, CopyInfo ci)
    {
        super(that, ci);
    }

    /**
     * Returns the copy, owned by this container, of an element of the container's source.
     */
    protected abstract E makeCopy(E el, CopyInfo info);

    /**
     * Returns the elements.
     */
    public abstract Collection<E> getIndexedCollection();

    /**
     * Returns the indexer attached, or null.
     */
    public Indexer getIndexer()
    {
        return m_indexer;
    }

    /**
     * Attaches the indexer and lets it start. It may be attached over one other, as a cell
     * format's font change runs inside the format changer's; stopping it puts that one back.
     */
    @SuppressWarnings("unchecked")
    public void startIndexing(Indexer indexer)
    {
        assert m_outerIndexer == null;
        m_outerIndexer = m_indexer;
        m_indexer = indexer;
        indexer.startIndexing((C) this);
    }

    /**
     * Lets the indexer finish and detaches it.
     */
    @SuppressWarnings("unchecked")
    public void stopIndexing(Indexer indexer)
    {
        assert m_indexer == indexer;
        try
        {
            indexer.stopIndexing((C) this);
        }
        finally
        {
            m_indexer = m_outerIndexer;
            m_outerIndexer = null;
        }
    }

    /**
     * Tells whether this container owns el.
     */
    public boolean isOwnerOf(E el)
    {
        return el != null && el.getOwner() == this;
    }

    /**
     * Checks, while assertions are on, that every element is owned by this container.
     */
    public boolean assertValid()
    {
        for (E el : getIndexedCollection())
            assert el.getOwner() == this;
        return true;
    }

    public boolean isEmpty()
    {
        return getIndexedCollection().isEmpty();
    }

    /**
     * Gives back the storage the elements do not use.
     */
    public void shrink()
    {
    }
}
