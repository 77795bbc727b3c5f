/*
 * Keeps a Map whose values carry their own keys, backed by an insertion-ordered LinkedHashMap, and
 * tracks which container owns each value. put makes this map the owner of the stored value, and
 * remove, clear and displacement by put set the old value's owner to null. The keySet, values and
 * entrySet views wrap the backing views so that removals through them or their iterators reset
 * ownership in the same way, while adding through them throws. Copying runs through CopyInfo in
 * two phases: preallocateForCopy pairs each source value with a blank destination, then sharedCopy
 * fills those pairs or clones afresh if nothing was preallocated.
 */
package com.f1j.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ShareableMap< K extends ShareableMapKey< K >, V extends ShareableMapValue< K, V > > extends IndexedContainer< ShareableMap< K, V >, V > implements Map< K, V >, ShareableContainer< ShareableMap< K, V > > {

    public ShareableMap() {
    }

    /**
     * Used by sharedNewInstance to build a copy target from src under info.
     */
    protected ShareableMap( final ShareableMap< K, V > src, final CopyInfo info ) {
        super( src, info );
    }

    @Override
    protected ShareableMap< K, V > sharedNewInstance( final CopyInfo info ) {
        return new ShareableMap< K, V >( this, info );
    }

    // pairs of (source value, preallocated destination value)
    private ArrayList< V > m_preallocation = null;

    /**
     * Registers this map as src's destination copy in info, then empties this map, then stores
     * each source value followed by its newInstance, so a source of 3 values gives a list of 6
     * entries in source order. clear must run before the list is built, because clear sets
     * m_preallocation to null.
     */
    @Override
    public void preallocateForCopy( final ShareableMap< K, V > src, final CopyInfo info ) {
        src.setDstCopy( this, info );
        clear();
        m_preallocation = new ArrayList< >( src.size() * 2 );
        for ( final V srcValue : src.m_map.values() ) {
            m_preallocation.add( srcValue );
            m_preallocation.add( srcValue.newInstance( info ) );
        }
    }

    /**
     * With no pending preallocation each source value is cloned; otherwise each preallocated
     * destination is filled from its paired source through copy. Either way m_preallocation ends
     * up null, so a second call clones.
     */
    @Override
    protected void sharedCopy( final ShareableMap< K, V > src, final CopyInfo info ) {
        if ( m_preallocation == null ) {
            clear();
            for ( final V srcValue : src.m_map.values() ) {
                final V dstValue = srcValue.clone( info );
                // An undo-save copy writes straight into m_map, skipping put's null checks, key
                // assertion and owner update.
                if ( info.isUndoSave() ) {
                    m_map.put( dstValue.getKey(), dstValue );
                } else {
                    put( dstValue.getKey(), dstValue );
                }
            }
        } else {
            // The iterator is taken before clear, which nulls m_preallocation; the iterator keeps
            // the list reachable.
            final Iterator< V > preallocIter = m_preallocation.iterator();
            clear();
            while ( preallocIter.hasNext() ) {
                final V srcValue = preallocIter.next();
                // Entries come in source/destination pairs, so each second next yields the
                // destination for the source just read.
                final V dstValue = preallocIter.next();
                dstValue.copy( srcValue, info );
                if ( info.isUndoSave() ) {
                    m_map.put( dstValue.getKey(), dstValue );
                } else {
                    put( dstValue.getKey(), dstValue );
                }
            }
        }
    }

    @Override
    public void shallowCopy( final ShareableMap< K, V > src, final CopyInfo info ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ShareableMap< K, V > shallowClone( final CopyInfo info ) {
        throw new UnsupportedOperationException();
    }

    /**
     * super.clear runs first, then every held value is detached before the backing map is emptied;
     * any pending preallocation is dropped too.
     */
    @Override
    public void clear() {
        super.clear();
        for ( final V v : m_map.values() ) {
            v.getIndexableManipulator().setOwner( null );
        }
        m_map.clear();
        m_preallocation = null;
    }

    /**
     * Returns the value already stored under el's key, or else clones el, makes this map its owner
     * and stores the clone. So two source values with equal keys map to one destination value. The
     * assertions require that el is not owned here and that its owner's destination copy under
     * info is this map.
     */
    @Override
    protected V makeCopy( final V el, final CopyInfo info ) {
        assert !isOwnerOf( el );
        assert el.getOwner().getDstCopy( info ) == this;

        V result = m_map.get( el.getKey() );
        if ( result == null ) {
            result = el.clone( info );
            result.getIndexableManipulator().setOwner( this );
            m_map.put( result.getKey(), result );
        }

        return result;
    }

    /**
     * Hands out the backing map's values view directly, not the Values wrapper returned by
     * values().
     */
    @Override
    public Collection< V > getIndexedCollection() {
        return m_map.values();
    }

    /**
     * Returns true so it can sit inside an assert; each held value is validated as well.
     */
    @Override
    public boolean assertValid() {
        assert super.assertValid();
        for ( final V v : getIndexedCollection() ) {
            assert v.assertValid();
        }

        return true;
    }

    @Override
    public ShareableMap< K, V > deepNewInstance( final CopyInfo info ) {
        return CollectionHelper.deepNewInstance( this, info );
    }

    /**
     * Disposes the base state first, then every held value.
     */
    @Override
    protected void sharedDispose() {
        super.sharedDispose();

        CollectionHelper.dispose( getIndexedCollection() );
    }

    @Override
    public void directCopy( final ShareableMap< K, V > src, final CopyInfo info ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ShareableMap< K, V > directClone( final CopyInfo info ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike clear, this clears each value's contents through v.clear() rather than resetting its
     * owner, and leaves m_preallocation unchanged.
     */
    @Override
    public void deepClear() {
        super.clear();
        for ( V v : m_map.values() ) {
            v.clear();
        }
        m_map.clear();
    }

    /**
     * Ensures a value for value's key exists and returns the instance now held. If the key is
     * absent, value is stored and owned. If another instance is held under that key, value's
     * contents are copied into it with a null CopyInfo and the held instance is returned. For
     * example, with A held under k, putValue(B) with key k copies B into A, returns A and leaves B
     * unowned. A null value or key throws.
     */
    public V putValue( final V value ) {
        if ( value == null || value.getKey() == null ) {
            throw new NullPointerException();
        }

        final K key = value.getKey();
        V curEntry = get( key );

        if ( curEntry != value ) {
            if ( curEntry == null ) {
                curEntry = value;
                put( key, curEntry );
            } else {
                curEntry.copy( value, null );
            }
        }
        return curEntry;
    }

    /**
     * Stores value only when its key is absent. Otherwise it returns the held value and leaves
     * both it and the argument untouched.
     */
    public V putIfNew( final V value ) {
        if ( value == null || value.getKey() == null ) {
            throw new NullPointerException();
        }

        final K key = value.getKey();
        V result = get( key );
        if ( result == null ) {
            result = value;
            put( key, result );
        }
        return result;
    }

    /**
     * Backing store; its insertion order is the iteration order of the views and of sharedCopy.
     */
    private Map< K, V > m_map = new LinkedHashMap< K, V >();

    @Override
    public int size() {
        return m_map.size();
    }

    @Override
    public boolean containsKey(final Object key) {
        return m_map.containsKey( key );
    }

    @Override
    public boolean containsValue(final Object value) {
        return m_map.containsValue( value );
    }

    @Override
    public V get( final Object key ) {
        return m_map.get( key );
    }

    /**
     * Ownership changes only when a different instance replaces the stored one: the displaced
     * value gets a null owner and the new one gets this map. Re-putting the same instance changes
     * nothing. Returns the previous value, or null if there was none.
     */
    @Override
    public V put( final K key, final V value ) {
        if ( key == null || value == null ) {
            throw new NullPointerException();
        }
        // the key of a value can't change, so it has to match already
        assert value.getKey().equals( key );

        final V oldValue = m_map.put( key, value );
        if ( oldValue != value ) {
            if ( oldValue != null ) {
                oldValue.getIndexableManipulator().setOwner( null );
            }

            value.getIndexableManipulator().setOwner( this );
        }

        return oldValue;
    }

    /**
     * An absent key returns null and changes nothing.
     */
    @Override
    public V remove( final Object key ) {
        final V removed = m_map.remove( key );
        if ( removed != null ) {
            removed.getIndexableManipulator().setOwner( null );
        }

        return removed;
    }

    @Override
    public void putAll( final Map< ? extends K, ? extends V > m ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Live view over the backing values. Membership checks delegate to the backing collection,
     * adds throw, and every removal path resets the removed value's owner.
     */
    private class Values< V extends ShareableMapValue<K, V> > implements Collection< V > {

        private final Collection< V > m_values;
        public Values( final Collection< V > values ) {
            m_values = values;
        }

        @Override
        public int size() {
            return m_values.size();
        }

        @Override
        public boolean isEmpty() {
            return m_values.isEmpty();
        }

        @Override
        public boolean contains( final Object o ) {
            return m_values.contains( o );
        }

        @Override
        public Iterator<V> iterator() {
            return new ValuesIterator<>( m_values.iterator() );
        }

        @Override
        public Object[] toArray() {
            return m_values.toArray();
        }

        @Override
        public <T> T[] toArray( final T[] ts ) {
            return m_values.toArray( ts );
        }

        @Override
        public boolean add( final V v ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove( final Object o ) {
            // The owner is reset on the argument o itself once the backing collection reports a
            // removal.
            final boolean remove = m_values.remove( o );
            if ( remove ) {
                ( ( ShareableMapValue< ?, ? > )o ).getIndexableManipulator().setOwner( null );
            }
            return remove;
        }

        @Override
        public boolean containsAll( final Collection<?> collection ) {
            return m_values.containsAll( collection );
        }

        @Override
        public boolean addAll( final Collection<? extends V> collection ) {
            throw new UnsupportedOperationException();
        }

        /**
         * Removes one element at a time through remove, so each hit is detached; returns true if
         * any call removed something.
         */
        @Override
        public boolean removeAll( final Collection<?> collection ) {
            boolean result = false;
            for ( final Object o : collection ) {
                result |= remove( o );
            }
            return result;
        }

        /**
         * Goes through ValuesIterator so that each dropped value is detached.
         */
        @Override
        public boolean retainAll( final Collection<?> collection ) {
            boolean result = false;
            for ( final Iterator< V > iterator = iterator(); iterator.hasNext(); ) {
                if ( !collection.contains( iterator.next() ) ) {
                    iterator.remove();
                    result = true;
                }
            }
            return result;
        }

        /**
         * Delegates to the map's clear, so owners are reset and any preallocation is dropped.
         */
        @Override
        public void clear() {
            ShareableMap.this.clear();
        }
    }

    /**
     * Remembers the value from the last next so remove can reset its owner after the backing
     * iterator deletes it.
     */
    private class ValuesIterator<V extends ShareableMapValue<K, V> > implements Iterator< V > {

        private final Iterator< V > m_iter;
        private V m_value;
        ValuesIterator( final Iterator< V > iter ) {
            m_value = null;
            m_iter = iter;
        }

        @Override
        public boolean hasNext() {
            return m_iter.hasNext();
        }

        @Override
        public V next() {
            m_value = m_iter.next();
            return m_value;
        }

        @Override
        public void remove() {
            m_iter.remove();
            m_value.getIndexableManipulator().setOwner( null );
        }
    }

    /**
     * Live key view; removal by key goes through ShareableMap.remove, so the value under that key
     * is detached.
     */
    private class KeySet implements Set< K > {
        private final Set< K > m_keySet;
        public KeySet( final Set< K > keySet ) {
            m_keySet = keySet;
        }

        @Override
        public int size() {
            return m_keySet.size();
        }

        @Override
        public boolean isEmpty() {
            return m_keySet.isEmpty();
        }

        @Override
        public boolean contains( final Object o ) {
            return m_keySet.contains( o );
        }

        @Override
        public Object[] toArray() {
            return m_keySet.toArray();
        }

        @Override
        public <T> T[] toArray( final T[] ts ) {
            return m_keySet.toArray( ts );
        }

        @Override
        public boolean add( final K t ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAll( final Collection<?> collection ) {
            return m_keySet.containsAll( collection );
        }

        @Override
        public boolean addAll( final Collection<? extends K> collection ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll( final Collection<?> collection ) {
            boolean result = false;
            for ( final Iterator< K > iterator = this.iterator(); iterator.hasNext(); ) {
                if ( !collection.contains( iterator.next() ) ) {
                    iterator.remove();
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean removeAll( final Collection<?> collection ) {
            boolean result = false;
            for ( final Object o : collection ) {
                result |= remove( o );
            }
            return result;
        }

        @Override
        public boolean remove( final Object o ) {
            return ShareableMap.this.remove( o ) != null;
        }

        @Override
        public Iterator< K > iterator() {
            return new KeySetIterator( m_keySet.iterator() );
        }

        @Override
        public void clear() {
            ShareableMap.this.clear();
        }
    }

    /**
     * Wraps the backing key iterator so a removal also detaches the value stored under the removed
     * key.
     */
    private class KeySetIterator implements Iterator< K > {

        private final Iterator< K > m_iter;
        private K m_key;

        public KeySetIterator( final Iterator< K > iter ) {
            m_key = null;
            m_iter = iter;
        }

        @Override
        public boolean hasNext() {
            return m_iter.hasNext();
        }

        @Override
        public K next() {
            m_key = m_iter.next();
            return m_key;
        }

        @Override
        public void remove() {
            // The value is looked up before the backing removal, because afterwards m_map no
            // longer holds it.
            final V v = m_map.get( m_key );
            m_iter.remove();
            v.getIndexableManipulator().setOwner( null );
        }
    }

    /**
     * Each call builds a new wrapper over the same live key set.
     */
    @Override
    public Set< K > keySet() {
        return new KeySet( m_map.keySet() );
    }

    @Override
    public Collection< V > values() {
        return new Values< >( m_map.values() );
    }

    /**
     * Same pattern as ValuesIterator, detaching the value of the last returned entry on remove.
     */
    private class EntrySetIterator implements Iterator< Map.Entry< K, V > > {

        private final Iterator< Map.Entry< K, V > > m_iter;
        private Map.Entry< K, V > m_entry;

        public EntrySetIterator( final Iterator< Entry< K, V > > iterator ) {
            m_entry = null;
            m_iter = iterator;
        }

        @Override
        public boolean hasNext() {
            return m_iter.hasNext();
        }

        @Override
        public Entry< K, V > next() {
            return m_entry = m_iter.next();
        }

        @Override
        public void remove() {
            m_iter.remove();
            m_entry.getValue().getIndexableManipulator().setOwner( null );
        }
    }

    private class EntrySet implements Set< Entry< K, V > > {
        private final Set< Entry< K, V > > m_entrySet;
        public EntrySet( final Set< Entry< K, V > > entrySet ) {
            m_entrySet = entrySet;
        }

        @Override
        public int size() {
            return m_entrySet.size();
        }

        @Override
        public boolean isEmpty() {
            return m_entrySet.isEmpty();
        }

        @Override
        public boolean contains( final Object o ) {
            return m_entrySet.contains( o );
        }

        @Override
        public Object[] toArray() {
            return m_entrySet.toArray();
        }

        @Override
        public < T > T[] toArray( final T[] ts ) {
            return m_entrySet.toArray( ts );
        }

        @Override
        public boolean add( final Entry< K, V > kvEntry ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsAll( final Collection< ? > collection ) {
            return m_entrySet.containsAll( collection );
        }

        @Override
        public boolean addAll( final Collection< ? extends Entry< K, V > > collection ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll( final Collection< ? > collection ) {
            boolean result = false;
            for ( final Iterator< Entry< K, V > > iterator = iterator(); iterator.hasNext(); ) {
                if ( !collection.contains( iterator.next() ) ) {
                    iterator.remove();
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean removeAll( final Collection< ? > collection ) {
            boolean result = false;
            for ( final Object o : collection ) {
                result |= remove( o );
            }
            return result;
        }

        /**
         * Removes by the entry's key alone, so passing (k, X) removes whatever value is stored
         * under k even if it is not X. A non-Entry argument returns false.
         */
        @Override
        public boolean remove( final Object o ) {
            return ( o instanceof Entry ) && ( ShareableMap.this.remove( ( ( Entry< ?, ? > )o ).getKey() ) != null );
        }

        @Override
        public Iterator< Entry< K, V > > iterator() {
            return new EntrySetIterator( m_entrySet.iterator() );
        }

        @Override
        public void clear() {
            ShareableMap.this.clear();
        }
    }

    @Override
    public Set< Entry< K, V > > entrySet() {
        return new EntrySet( m_map.entrySet() );
    }
}
