/*
 * Gives a shareable object a back link to the indexed container that owns it, plus an int cookie
 * for that container's use. Through the owner link the object checks its membership, notifies the
 * container's indexer and, when the owner already has a destination copy, obtains its own copy by
 * asking that destination container to make one.
 */
package com.f1j.util;

public class IndexableImpl<T extends IndexableImpl<T>>
    extends ShareableImpl<T>
    implements AbstractIndexable<T>, IndexableManipulator<T>
{
    public boolean assertValid()
    {
        assert m_owner == null || m_owner.getIndexedCollection().contains( this );
        return true;
    }

    public String toString()
    {
        String str = "AbstractIndexable" +
            "(m_cookie=" + m_cookie +
            ", m_owner=" + Helpers.identityString( m_owner ) +
            ") : " +
            super.toString();
        return str;
    }

    public IndexedContainer<? extends IndexedContainer,T> getOwner()
    {
        return m_owner;
    }

    public void setOwner( IndexedContainer<? extends IndexedContainer,T> owner )
    {
        // The owner can be set from none, cleared, or set again to the same container, but never
        // switched directly to another.
        assert m_owner == null ||  owner ==null || m_owner == owner;
        assert owner == null || assertValid();
        m_owner = owner;
    }

    /**
     * False when there is no owner or the owner has no indexer.
     */
    public boolean hitIndexer()
    {
        return m_owner != null &&
                m_owner.getIndexer() != null &&
                m_owner.getIndexer().hit( this );
    }

    public int setCookie( int cookie )
    {
        int old = m_cookie;
        m_cookie = cookie;
        return old;
    }

    public int getCookie()      { return m_cookie; }

    /**
     * Requires an owner that has an indexer, since both are dereferenced.
     */
    public int getIndexerIndex(){ return ((IndexedContainer)m_owner).getIndexer().getIndex( this );     }

    public IndexableManipulator<T> getIndexableManipulator()
    {
        return this;
    }

    protected void sharedCopy(  T src, CopyInfo info )
    {
        // In an undo copy the owner becomes the destination copy of the source's owner.
        if (info != null && info.isUndo())
            m_owner = (IndexedContainer<? extends IndexedContainer,T>)Helpers.getDstCopy( ((IndexableImpl<T>) src).m_owner, info );

        super.sharedCopy( src, info );
    }

    protected boolean hasDstCopyOnDemand( CopyInfo info )
    {
        return m_owner != null && m_owner.hasDstCopy( info );
    }

    /**
     * Only valid after hasDstCopyOnDemand returned true, since m_owner and its destination copy
     * are dereferenced.
     */
    protected T makeDstCopy( CopyInfo info )
    {
        IndexedContainer<? extends IndexedContainer,T> dstOwner = (IndexedContainer<? extends IndexedContainer,T>) m_owner.getDstCopy( info );
        return  dstOwner.makeCopy( (T)this, info );
    }
    
    // Constructors /////////////////////////////////////////////////////

    public IndexableImpl(){}

    protected IndexableImpl( IndexableImpl src, CopyInfo info )
    {
        super( src, info );
    }

    /**
     * Starts at Integer.MIN_VALUE until a container sets it; setCookie hands back the previous
     * value.
     */
    private int m_cookie = Integer.MIN_VALUE;
    private IndexedContainer<? extends IndexedContainer, T> m_owner;


}
