/*
 * Keeps a set of ShareableSetElement objects in an OrderedMutableSet and keeps each element's
 * owner in step with its membership: add sets the owner to this set, and remove, clear and
 * iterator removal reset it. Deduplication scans linearly and compares hash codes first. makeCopy
 * then matches with equals under a CopyInfo, while addIfNew picks by getReplaceableRanking.
 * Copying follows the same two-phase pattern as ShareableMap, and contains(Object) treats being
 * owned by this set as membership.
 */
package com.f1j.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ShareableSet< E extends ShareableSetElement< E > > extends IndexedContainer< ShareableSet< E >, E > implements ShareableCollection< ShareableSet< E >, E >, CopyableSet< ShareableSet< E >, E > {

    /**
     * Scans every element, comparing hash codes before the costlier equals under info, and returns
     * the first match. Otherwise it clones el, makes this set the owner and adds the clone, so
     * repeated copies of equal elements share one destination.
     */
    @Override
    protected E makeCopy( final E el, final CopyInfo info ) {
        assert !isOwnerOf( el );
        assert el.getOwner().getDstCopy( info ) == this;

        final int hc = el.hashCode();

        for ( final E oldEl : m_collection ) {
            if ( hc == oldEl.hashCode() ) {
                if ( el.equals( oldEl, info ) ) {
                    return oldEl;
                }
            }
        }

        final E newEl = el.clone( info );
        newEl.getIndexableManipulator().setOwner( this );
        m_collection.add( newEl );

        return newEl;
    }

    /**
     * Returns the set itself, so indexed access goes through this class's ownership-aware methods.
     */
    @Override
    public Collection< E > getIndexedCollection() {
        return this;
    }

    /**
     * An element already owned here is returned as is. Otherwise a clone is passed to addIfNew, so
     * the argument itself never joins the set, and if a matching element exists the clone is
     * discarded. The pooled CopyInfo is released in finally even if clone or addIfNew throws.
     */
    public E addCloneIfNew( final E el ) {
        assert( el != null );
        if ( el.getOwner() != this ) {
            final CopyInfo info = CopyInfo.getCopyInfo();
            try {
                return addIfNew( el.clone( info ) );
            } finally {
                info.release();
            }
        }
        return el;
    }

    /**
     * Among elements with the same hash, a ranking of Integer.MAX_VALUE returns that element at
     * once. Otherwise the highest positive ranking wins, and a tie keeps the first one seen. For
     * example, rankings 2 and 5 return the element ranked 5. If all rankings are 0, el itself is
     * owned and added.
     */
    public E addIfNew( final E el ) {
        assert( el != null );
        if ( el.getOwner() != this ) {
            int maxAssignable = 0;
            E closest = null;

            final int hc = el.hashCode();
            for ( final E thisEl : m_collection ) {
                if ( hc == thisEl.hashCode() ) {
                    final int assignable = thisEl.getReplaceableRanking( el );
                    if ( assignable == Integer.MAX_VALUE ) {
                        return thisEl;
                    } else {
                        if ( assignable > maxAssignable ) {
                            maxAssignable = assignable;
                            closest = thisEl;
                        }
                    }
                }
            }
            if ( closest != null ) {
                return closest;
            }

            el.getIndexableManipulator().setOwner( this );
            m_collection.add( el );
        }
        return el;
    }

    /**
     * Nulls are skipped, and the owner is set only when the backing set reports the element as
     * new.
     */
    public void addAllNonNull( final Collection< ? extends E > collection ) {
        for ( final E e : collection ) {
            if ( e != null && m_collection.add( e ) ) {
                e.getIndexableManipulator().setOwner( this );
            }
        }
    }

    // pairs of (source element, preallocated destination element)
    private ArrayList< E > m_preallocation = null;

    /**
     * Same as the map version: register the destination, clear (which nulls the list), then record
     * source and newInstance pairs in iteration order.
     */
    @Override
    public void preallocateForCopy( final ShareableSet< E > src, final CopyInfo info ) {
        src.setDstCopy( this, info );
        clear();
        m_preallocation = new ArrayList< >( src.size() * 2 );
        for ( final E srcEl : src ) {
            m_preallocation.add( srcEl );
            m_preallocation.add( srcEl.newInstance( info ) );
        }
    }

    /**
     * Clones each source element when nothing is preallocated, otherwise fills the paired
     * destinations. An undo-save copy adds straight to m_collection without setting the owner.
     */
    @Override
    protected void sharedCopy( final ShareableSet< E > src, final CopyInfo info ) {
        if ( m_preallocation == null ) {
            clear();
            for ( final E srcEl : src ) {
            	final E dstEl = srcEl.clone( info );
                if ( info.isUndoSave() ) {
                    m_collection.add( dstEl );
                } else {
                    add( dstEl );
                }
            }
        } else {
            // The iterator is taken before clear nulls m_preallocation.
            final Iterator< E > preallocIter = m_preallocation.iterator();
            clear();
            while ( preallocIter.hasNext() ) {
                final E srcEl = preallocIter.next();
                final E dstEl = preallocIter.next();
                dstEl.copy( srcEl, info );
                if ( info.isUndoSave() ) {
                    m_collection.add( dstEl );
                } else {
                    add( dstEl );
                }
            }
        }
    }

    @Override
    public void shallowCopy( final ShareableSet< E > src, final CopyInfo info ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ShareableSet< E > shallowClone( final CopyInfo info ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Detaches every element before emptying the backing set, and drops any pending preallocation.
     */
    @Override
    public void clear() {
        super.clear();
        for ( final E el : m_collection ) {
            el.getIndexableManipulator().setOwner( null );
        }
        m_collection.clear();
        m_preallocation = null;
    }

    /**
     * Returns true so it can be used in an assert after validating the base, the backing set and
     * each element.
     */
    @Override
    public boolean assertValid() {
        assert super.assertValid();
        assert m_collection.assertValid();
        for ( final E el : this ) {
            assert( el.assertValid() );
        }

        return true;
    }

    private final OrderedMutableSet< E > m_collection = new OrderedMutableSet< >();

    public ShareableSet() {
    }

    protected ShareableSet( final ShareableSet< E > src, final CopyInfo info ) {
        super( src, info );
    }

    @Override
    protected ShareableSet< E > sharedNewInstance( final CopyInfo info ) {
        return new ShareableSet< E >( this, info );
    }

    @Override
    public ShareableSet< E > deepNewInstance( final CopyInfo info ) {
        return CollectionHelper.deepNewInstance( this, info );
    }

    @Override
    public void shrink() {
        super.shrink();
        CollectionHelper.shrink( m_collection );
    }

    @Override
    protected void sharedDispose() {
        super.sharedDispose();
        CollectionHelper.dispose( m_collection );
    }

    @Override
    public void directCopy( final ShareableSet< E > src, final CopyInfo info ) {
        CollectionHelper.directCopy( src, this, info );
    }

    @Override
    public ShareableSet< E > directClone( final CopyInfo info ) {
        return CollectionHelper.directClone( this, info );
    }

    /**
     * Resets every owner, then lets CollectionHelper deep-clear the backing set; unlike clear,
     * m_preallocation is kept.
     */
    @Override
    public void deepClear() {
        super.clear();
        for ( E e : m_collection ) {
            e.getIndexableManipulator().setOwner( null );
        }
        CollectionHelper.deepClear( m_collection );
    }

    /**
     * An element owned here counts as present at once; otherwise CollectionHelper compares
     * contents under info.
     */
    @Override
    public boolean contains( final E el, final CopyInfo info ) {
        assert( !isOwnerOf( el ) || containsRef( el ) ); // TODO: make test
        return isOwnerOf( el ) || CollectionHelper.contains( this, el, info );
    }

    @Override
    public int size() {
        return m_collection.size();
    }

    @Override
    public boolean isEmpty() {
        return m_collection.isEmpty();
    }

    @Override
    public boolean contains( final Object o ) {
        // WARNING: todo: fix
        // currently if contains is called with o such that ( ( ShareableSetElement )o ).getOwner() != this it will
        // not detect if o has a copy in the set
        assert( !( o instanceof ShareableSetElement ) || ( ( ShareableSetElement )o ).getOwner() != this || containsRef( ( E )( ShareableSetElement )o ) ); // TODO: make test
        // Anything that is not a ShareableSetElement gives false, and ownership by this set
        // short-circuits the backing lookup.
        return ( o instanceof ShareableSetElement ) && ( ( ( ShareableSetElement )o ).getOwner() == this || m_collection.contains( o ) );
    }

    /**
     * Wraps the backing iterator so that remove also resets the owner of the element last returned
     * by next.
     */
    @Override
    public Iterator< E > iterator() {
        final Iterator< E > iterator = m_collection.iterator();

        return new Iterator< E >() {
            private E m_lastElem = null;

            @Override
			public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
			public E next() {
                m_lastElem = iterator.next();
                return m_lastElem;
            }

            @Override
			public void remove() {
                iterator.remove();
                if ( m_lastElem != null ) {
                    assert( !containsRef( m_lastElem ) );
                    m_lastElem.getIndexableManipulator().setOwner( null );
                }
                // Nulling the last element means a later remove without a new next does not reset
                // any owner again.
                m_lastElem = null;
            }
        };
    }

    @Override
    public Object[] toArray() {
        return m_collection.toArray();
    }

    @Override
    public < T > T[] toArray( final T[] a ) {
        return m_collection.toArray( a );
    }

    /**
     * The owner is set only when the element is new to the backing set; a duplicate returns false
     * and leaves its owner as it was.
     */
    @Override
    public boolean add( final E e ) {
        assert( e != null );
        final boolean result = m_collection.add( e );
        if ( result ) {
            e.getIndexableManipulator().setOwner( this );
        }

        return result;
    }

    /**
     * Linear scan with equals(Object); only the first match is detached and removed.
     */
    @Override
    public boolean remove( final Object object ) {
        final Iterator< E > iter = m_collection.iterator();
        while ( iter.hasNext() ) {
            final E e = iter.next();
            if ( e.equals( object ) ) {
                e.getIndexableManipulator().setOwner( null );
                iter.remove();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsAll( final Collection< ? > c ) {
        return m_collection.containsAll( c );
    }

    /**
     * Adds element by element so each new one is owned; returns true if any add changed the set.
     */
    @Override
    public boolean addAll( final Collection< ? extends E > c ) {
        assert( !c.contains( null ) );
        boolean ret = false;
        for ( final E e : c ) {
            ret |= add( e );
        }
        return ret;
    }

    @Override
    public boolean removeAll( final Collection< ? > c ) {
        boolean result = false;
        for ( final Object o : c ) {
            result |= remove( o );
        }
        return result;
    }

    /**
     * Uses this set's iterator so each dropped element has its owner reset.
     */
    @Override
    public boolean retainAll( final Collection< ? > c ) {
        boolean result = false;
        for ( final Iterator< E > iterator = this.iterator(); iterator.hasNext(); ) {
            if ( !c.contains( iterator.next() ) ) {
                iterator.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean equals( final ShareableSet< E > otherCollection, final CopyInfo info ) {
        return CollectionHelper.equals( this, otherCollection, info );
    }

    @Override
    public int hashCode() {
        return m_collection.hashCode();
    }

    @Override
    public boolean containsRef( final E el ) {
        return CollectionHelper.containsRef( this, el );
    }
}
