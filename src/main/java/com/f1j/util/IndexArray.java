/*
 * Keeps an array of Indexed objects in which equal values share one slot, and maps the objects of
 * one such array into another during copying. makeNewIndex and makeCopy scan for an equal entry
 * before adding one, so callers get back a stable slot; makeCopy also stamps the source object
 * with the slot it landed in, and getCopy and getCopyIndex reuse that stamp. Before a copy the
 * source entries are reset through prepareForCopy, and the index flags set by prepareNewIndex or
 * setNewUsedIndexes decide what compact keeps. Sharing and copy-on-demand of whole arrays go
 * through SharedHelper, which calls back into this class through the static callbacks.
 */
package com.f1j.util;

import com.obvivio.util.IndirectValue;

public class IndexArray<T extends Indexed> extends Array<T> implements Shared, AbstractSharedContainer
{
    /**
     * Per-instance sharing state used by every SharedHelper call made here; the callbacks reach it
     * through getHelper.
     */
    private SharedHelper m_helper = new SharedHelper();

    static private SharedCallback s_deepCallback = new SharedCallback( true );
    static private SharedCallback s_shallowCallback = new SharedCallback( false );

    /**
     * Stateless adapter that lets SharedHelper reach this class's protected hooks; the deep flag
     * is passed on as the recursive argument of precopy and sharedCopy, so one deep and one
     * shallow instance serve all arrays.
     */
    static private class SharedCallback extends SharedHelper.Callback
    {
    	SharedCallback( boolean bDeep ) { m_bDeep = bDeep; }
        public SharedHelper getHelper( Shared s ) { return ((IndexArray)s).m_helper; }
        public void precopy( Const s, Shared sDst, CopyInfo info ) { ((IndexArray)sDst)._precopyImpl( s, info, m_bDeep ); }
		public void sharedCopy( Const s, Shared sDst, CopyInfo info ) { ((IndexArray)sDst)._sharedCopyImpl( s, info, m_bDeep ); }
		public void sharedDispose( SharedConst s ) { ((IndexArray)s).sharedDispose(); }
        public boolean hasDstCopyOnDemand( SharedConst s, CopyInfo info) { return ((IndexArray)s).hasDstCopyOnDemand( info ); }
        public Shared makeDstCopy( SharedConst s, CopyInfo info ) { return ((IndexArray)s).makeDstCopy( info ); }
		public Mutable sharedNewInstance( SharedConst s, CopyInfo info ) { return ((IndexArray)s).sharedNewInstance( info ); }
        public void onSetDstCopy( SharedConst thisS, Shared dstS, CopyInfo info, boolean bCreate ) { ((IndexArray)thisS).onSetDstCopy( dstS, info, bCreate ); }
        public SharedConst getBorrowingClient( SharedConst s ) { return ((IndexArray)s).getBorrowingClient(); }

		private boolean m_bDeep;
    }

	///////////////////////////////////////////////////////////////////////////

    public final void setDstCopy( SharedConst dst, CopyInfo info )
    {
        setDstCopy( dst, info, true );
    }

    /**
     * Preparation runs only on the first call for a given copy hint: for a distinct destination
     * with no existing copy, outside undo, every entry is reset via prepareForCopy so makeCopy
     * later finds it unused; storing the hint skips this on repeated calls within the same copy.
     */
    public final void setDstCopy( SharedConst dst, CopyInfo info, boolean bCreate )
    {
        // An optimized array is its own copy, so it may only be registered against itself.
        assert !isOptimized( info ) || dst == this;
        IndexArray dstIA = (IndexArray) dst;
        if (info != null && m_nHint != info.getHint()) {
            if (dst != this && !hasDstCopy( info ) && !info.isUndo())
                prepareForCopy( info );
            m_nHint = info.getHint();
        }
        m_helper.setDstCopy( this, dstIA, info, bCreate, s_deepCallback );
    }

    protected void onSetDstCopy( SharedConst dst, CopyInfo info, boolean bCreate )
    {
    }

    public final boolean hasDstCopy( CopyInfo info )
    {
        return m_helper.hasDstCopy( this, info, s_deepCallback );
    }

    public SharedConst getDstCopy( CopyInfo info )
    {
        return m_helper.getDstCopy( this, info, s_deepCallback );
    }

    protected boolean isOptimized( CopyInfo info )
    {
        return false;
    }

    public final Mutable newInstance( CopyInfo info )
    {
        // An optimized array is reused as its own new instance; otherwise SharedHelper creates
        // one, with sharedNewInstance available through the callback.
        return isOptimized( info ) ? this : m_helper.newInstance( this, info, s_deepCallback );
    }

    /**
     * Hint of the last copy seen by setDstCopy, so entries are prepared once per hint.
     */
    private int m_nHint;

    protected final Const _clone( CopyInfo info )
    {
        return super._clone( info );
    }

    /**
     * Creates the copy through the protected constructor, which registers it with setDstCopy
     * passing false for bCreate.
     */
    protected Mutable sharedNewInstance( CopyInfo info )
    {
        return new IndexArray( this, info );
    }

    protected void _precopyImpl( Const z, CopyInfo copyInfo,
                                 boolean bRecursive )
    {
    }

    /**
     * When the source is optimized it already is the destination, so nothing is copied; otherwise
     * SharedHelper drives the copy, and its sharedCopy callback runs the superclass copy through
     * _sharedCopyImpl.
     */
    protected final void _copyImpl( Const zParent, CopyInfo info,
                                    boolean bRecursive )
    {
        IndexArray z = (IndexArray) zParent;

        if (z.isOptimized( info ))
            return;

        m_helper.copy( z, this, z.m_helper, info,
            bRecursive ? s_deepCallback : s_shallowCallback );
    }

    protected void _sharedCopyImpl( Const z, CopyInfo copyInfo, boolean bRecursive )
    {
    	super._copyImpl( z, copyInfo, bRecursive );
    }

    protected void sharedDispose()
    {
    	super.dispose();
    }

    /**
     * Disposal goes through SharedHelper, whose sharedDispose callback runs the superclass
     * dispose.
     */
    public final void dispose()
    {
        m_helper.dispose( this, s_deepCallback );
    }

    /**
     * Resets an entry's index state with no destination array and no copy info.
     */
    protected void prepareForDispose( Const z )
    {
        ((Indexed) z).prepareForCopy( null, null );
    }

    protected boolean hasDstCopyOnDemand( CopyInfo info )
    {
        return false;
    }

    protected Shared makeDstCopy( CopyInfo info )
    {
        return null;
    }

    /**
     * Asks the strategy, which must be an IndexArray.Strategy, about the object together with the
     * slot find reports for it.
     */
    boolean isDisposable( Indexed z )
    {
        Strategy strategy = (Strategy) getStrategy();
        return strategy.isDisposable( z, find( z ) );
    }

    public interface Strategy
        extends Array.Strategy
    {
        public boolean isUndoCopy();
    }

    /**
     * Registers this array as z's destination copy before the superclass preallocates, so z's
     * entries are prepared for the current hint first.
     */
    public void preallocateForCopy( Const z, CopyInfo info )
    {
        ((IndexArray) z).setDstCopy( this, info );
        super.preallocateForCopy( z, info );
    }

    /**
     * Entries below nIndex stay put; from nIndex on, each slot is cleared and the non-null entries
     * not flagged unused are moved down in order, then shrink runs. For example, from 0 with A, B
     * (unused), C the array becomes A, C, null before shrinking.
     */
    public void compact( int nIndex )
    {
        // Really expensive, as it now has to find out, which objects
        // are unused. Can be fixed, but it is not performance critical
        // anyway.

        int nDstIndex = nIndex;
        int nCount = getSize();
        for (int i = nIndex; i < nCount; i++) {
            Indexed z = m_objects[i];
            m_objects[i] = null;
            if (z != null && !z.isUnusedIndexFlag())
                m_objects[nDstIndex++] = z;
        }

        shrink();
    }

    /**
     * Returns the slot already recorded on the entry at nIndex of this array, or copies it through
     * makeCopyIndex to obtain one.
     */
    public int getCopyIndex( IndexArray aDst, int nIndex, CopyInfo info )
    {
        Indexed z = m_objects[nIndex];
        return z.isCopyIndex() ? z.getCopyIndex() : makeCopyIndex( z, info );
    }

    /**
     * If z carries a copy index, the entry at that slot of this array is returned; otherwise
     * makeCopy finds or adds one.
     */
    public T getCopy( IndexArray aDst, Indexed z, CopyInfo info )
    {
        return z.isCopyIndex() ? (T) m_objects[z.getCopyIndex()] : makeCopy( z, info );
    }

    /**
     * Copies the source's contents through the superclass, then registers this array as src's
     * destination copy for info without requesting creation.
     */
    protected IndexArray( IndexArray<? extends T> src, CopyInfo info )
    {
        super( src, info );
        src.setDstCopy( this, info, false );
    }

    public IndexArray( Class<? extends T> c, int nSize )
    {
        super( c, nSize );
    }

    public IndexArray( Class<? extends T> c, int nSize, boolean bRefCounted )
    {
        super( c, nSize, bRefCounted );
    }

    public IndexArray( Class<? extends T> c, int nSize, Strategy strategy )
    {
        super( c, nSize, strategy );
    }

    public IndexArray( Class<? extends T> c, Strategy strategy )
    {
        super( c, strategy );
    }

    public IndexArray( Class<? extends T> c )
    {
        super( c );
    }

    public int makeCopyIndex( Indexed z, CopyInfo info )
    {
        makeCopy( z, info );
        return z.getCopyIndex();
    }

    /**
     * Scans from the last slot down and reuses the first entry equal to z under info, recording
     * that slot on z, so among duplicates the highest slot wins. With no match, z must already be
     * reset to unused, a slot is reserved with add(null), the slot is recorded on z, and a clone
     * of z fills it.
     */
    public T makeCopy( Indexed z, CopyInfo info )
    {
        assert !((Strategy) getStrategy()).isUndoCopy(); // make sure that this is
                                                      // not an undo copy

        Indexed dst = null;
        int i = getSize();
        while (i-- > 0) {
            Indexed dst1 = m_objects[i];
            if (dst1 == null || !dst1.equals( z, info ))
                continue;
            z.setCopyIndex( i, dst1, info );
            return (T) dst1;
        }

        assert z.isUnusedIndexFlag(); // make sure that the caller didn't forget
                                   // to prepare the old objects

        i = add( null );
        z.setCopyIndex( i, info );
        dst = (T) z.clone( info );
        m_objects[i] = (T) dst;
        return (T) dst;
    }

    /**
     * Scans from the last slot down: an equal entry returns its slot at once, while each empty
     * slot overwrites nEmpty, so it ends at the lowest empty slot seen. For example, with A, null,
     * B, null and no match, z goes into slot 1; with no empty slot it is appended by add.
     */
    public int makeNewIndex( Indexed z )
    {
        assert !((Strategy) getStrategy()).isUndoCopy(); // make sure that this is
                                                      // not an undo copy

        int nEmpty = -1;
        int i = getSize();
        while (i-- > 0) {
            Mutable dst = m_objects[i];
            if (isObjectEmpty( dst ))
                nEmpty = i;
            else if (dst.equals( z ))
                return i;
        }

        if (nEmpty == -1) {
            i = add( z );
        } else {
            i = nEmpty;
            m_objects[i] = z;
        }

        return i;
    }

    public T makeNew( Indexed z )
    {
        int nIndex = makeNewIndex( z );
        return (T) m_objects[nIndex];
    }

    /**
     * Assigns new indexes as a side effect and reports whether fewer slots would remain than the
     * current size, that is, whether some entry from nStartIndex on is null or flagged unused.
     */
    public boolean needsCompacting( int nStartIndex )
    {
        return setNewUsedIndexes( nStartIndex ) < getSize();
    }

    protected void prepareForCopy( CopyInfo info )
    {
        prepareForCopy( 0, getSize(), info );
    }

    private void prepareForCopy( int nIndex, int nLimit, CopyInfo info )
    {
        int i = nIndex;
        while (i < nLimit) {
            Indexed dst = m_objects[i++];
            if (dst != null) {
                dst.prepareForCopy( this, info );
            }
        }
    }

    /**
     * Slots below nDstSize keep their own position as new index; the rest are flagged unused.
     */
    public void prepareNewIndex( int nDstSize )
    {
        setNewIndexToIdentity( 0, nDstSize );
        setNewIndexToUnused( nDstSize, getSize() );
    }

    public void setNewIndexToIdentity()
    {
        setNewIndexToIdentity( 0, getSize() );
    }

    /**
     * Every slot is dereferenced, so the array must hold no null entries here.
     */
    public void setNewIndexToUninitialized()
    {
        int i = getSize();
        while (i-- > 0)
            m_objects[i].setUninitializedIndexFlag();
    }

    public void setNewIndexToUnused()
    {
        setNewIndexToUnused( 0, getSize() );
    }

    /**
     * Entries below nDstIndex keep their slot as new index and must be non-null; later non-null
     * entries not flagged unused get consecutive indexes from nDstIndex. For example, nDstIndex 2
     * over A, B, C (unused), D gives A 0, B 1, D 2 and returns 3, the size after compaction.
     */
    public int setNewUsedIndexes( int nDstIndex )
    {
        int i = 0;
        // i is incremented before the argument is evaluated, so i - 1 is the slot being visited.
        while (i < nDstIndex)
            m_objects[i++].setLegacyNewIndex( i - 1 );
        i = nDstIndex;
        int nCount = getSize();
        while (i < nCount) {
            Indexed z = m_objects[i++];
            if (z != null && !z.isUnusedIndexFlag())
                z.setLegacyNewIndex( nDstIndex++ );
        }
        return nDstIndex;
    }

    protected boolean isObjectEmpty( Mutable dst )
    {
        return dst == null;
    }

    private void setNewIndexToUnused( int nIndex, int nLimit )
    {
        int i = nIndex;
        while (i < nLimit) {
            Indexed dst = m_objects[i++];
            if (dst != null)
                dst.setUnusedIndexFlag();
        }
    }

    private void setNewIndexToIdentity( int nIndex, int nLimit )
    {
        int i = nIndex;
        while (i < nLimit) {
            Indexed dst = m_objects[i];
            if (dst != null)
                dst.setLegacyNewIndex( i );
            ++i;
        }
    }

    /**
     * An undo copy must keep its size unchanged.
     */
    public void setSize( int nSize, boolean bExact )
    {
        assert !((Strategy) getStrategy()).isUndoCopy() || nSize == getSize();
        super.setSize( nSize, bExact );
    }

    /**
     * The slot listing is built inside an assert statement, so it is added only when assertions
     * are enabled; otherwise the superclass text is returned.
     */
    public String toString()
    {
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        assert new com.obvivio.util.Debug.AssertBlock() {
            protected void run() {
                String str = "IndexArray size=" + getSize() + "\r\n";
                for ( int i=0; i<getSize(); ++i )
                {
                    Indexed e = m_objects[i];
                    if ( e != null )
                        str += e.toString() + "\r\n";
                    else
                        str += "null";
                }
                result.set( result.get() + "  " + str);
            }
        }.result();
        return result.get();
    }

    protected Indexed[] m_objects;

    /**
     * m_objects is a typed alias of the array handed to the superclass and is kept in step with it
     * here.
     */
    protected void setObjects( Object[] objects )
    {
        super.setObjects( objects );
        m_objects = (Indexed[]) objects;
    }

    protected boolean assertValidImpl()
    {
        assert super.assertValidImpl();
        assert Validator.assertImpl( getClass(), "sharedNewInstance", SharedHelper.s_sharedNewInstanceArgs );
        assert Validator.assertImpl( getClass(), "makeDstCopy", SharedHelper.s_makeDstCopyArgs, IndexArray.class );
        return true;
    }

    /**
     * Borrowing is unsupported, so reaching this trips the assertion.
     */
    protected SharedConst getBorrowingClient()
    {
        // does not support borrow, so can never be borrowed
        assert false;
        return null;
    }

    public final SharedConst makeDstCopyForClient( SharedConst client, CopyInfo info )
    {
        return m_helper.makeDstCopyForClient( this, client, info, s_deepCallback );
    }

}
