/*
 * Keeps each indexed item's flags as bits of the int cookie held by its manipulator, and lets an
 * indexing pass mark items by setting or clearing one chosen hit bit. startIndexing zeroes the
 * cookie of every item in the container. hit then applies the masks prepared by setHitFlag to each
 * item it is given. The single-item and Iterable setters, the clearers and the MaskLogic tests all
 * read and write that same cookie. So flags left over from an earlier pass are gone once a new
 * pass starts.
 */
package com.f1j.util;

import java.util.Iterator;

public final class FlagIndexer extends Indexer
{
    public FlagIndexer()
    {
	// With no arguments, a hit sets bit 0.
	this( 0, true );
    }

    public FlagIndexer( int iFlagPos, boolean bHits )
    {
        // A position of 32 or more would wrap, because Java masks an int shift count to its low
        // five bits, so 1 << 32 equals 1 and would alias bit 0.
        assert( iFlagPos >= 0 && iFlagPos < 32 );

	setHitFlag( iFlagPos, bHits );
    }

    public void setHitFlag( int iFlagPos, boolean bHits )
    {
	// For position 3 with bHits true, the OR mask is 8 and the AND mask is ~0, which is -1, so bit
	// 3 ends up set. With bHits false, the OR mask is 0 and the AND mask is ~8, so only bit 3 is
	// cleared.
	m_hitOrMask = (bHits ? 1 << iFlagPos : 0);
	m_hitAndMask = ~(bHits ? 0 : 1 << iFlagPos);
    }

    /**
     * AND is true when all the masked bits are set, OR when any of them is, and XOR when exactly
     * one is; a zero mask breaks the assertion in each.
     */
    public static enum MaskLogic
    {
	AND
	{
	    @Override boolean isSetMask( AbstractIndexable ai, int mask ) 
	    {
                assert( mask != 0 );
		// With mask 0b0110, a cookie of 0b0111 passes, but a cookie of 0b0100 fails because bit 1
		// is missing.
		return (ai.getIndexableManipulator().getCookie() & mask) == mask;
	    }
	},
	OR
	{
	    @Override boolean isSetMask( AbstractIndexable ai, int mask ) 
	    { 
                assert( mask != 0 );
		return (ai.getIndexableManipulator().getCookie() & mask) != 0;
	    }
	},
	XOR
	{
	    @Override boolean isSetMask( AbstractIndexable ai, int mask ) 
	    { 
                assert( mask != 0 );
		// c & (c-1) clears the lowest set bit, so this is true when exactly one masked bit is set.
		// For example, 0b0100 passes, while 0 and 0b0110 do not.
		int c = ai.getIndexableManipulator().getCookie() & mask;
		return c != 0 && (c & (c-1)) == 0;
	    }
	};
	
	abstract boolean isSetMask( AbstractIndexable ai, int bitmask );
    }

    public void setFlag( AbstractIndexable ai, int iFlagPos, boolean bSet )
    {
	if( bSet ) setFlag( ai, iFlagPos );
	else clearFlag( ai, iFlagPos );
    }

    public void setFlag( AbstractIndexable ai, int iFlagPos )
    {
	// The shift count is not range-checked here, so positions of 32 or more wrap as in the
	// constructor.
	setMask( ai, 1 << iFlagPos );
    }

    public void clearFlag( AbstractIndexable ai, int iFlagPos )
    {
	clearMask( ai, 1 << iFlagPos );
    }

    public void setMask( AbstractIndexable ai, int iBitMask )
    {
	assert( ai.getOwner().getIndexer() == this );
	IndexableManipulator im = ai.getIndexableManipulator();
	// Only the bits in iBitMask are turned on, and every other bit keeps its value.
	im.setCookie( im.getCookie() | iBitMask );
    }

    public void clearMask( AbstractIndexable ai, int iBitMask )
    {
	assert( ai.getOwner().getIndexer() == this );
	IndexableManipulator im = ai.getIndexableManipulator();
	im.setCookie( im.getCookie() & ~iBitMask );
    }

    public boolean isSetFlag( AbstractIndexable ai, int iFlagPos )
    {
	assert( ai.getOwner().getIndexer() == this );
	// Shift binds tighter than &, so this tests the cookie against 1 << iFlagPos.
	return (ai.getIndexableManipulator().getCookie() & 1 << iFlagPos) != 0;
    }

    public boolean isSetMask( AbstractIndexable ai, int iBitMask, MaskLogic lm )
    {
	assert( ai.getOwner().getIndexer() == this );
	// The owner check is done here and not inside the enum constants, so calling MaskLogic
	// directly skips it.
	return lm.isSetMask( ai, iBitMask );
    }

    public void setFlag( Iterable<? extends AbstractIndexable> icAIS, 
                         int iFlagPos, boolean bSet )
    {
	// These are the same OR and AND masks that setHitFlag builds, applied to every item in icAIS.
	maskFlags( icAIS, 
	           bSet ? 1 << iFlagPos : 0, ~(bSet ? 0 : 1 << iFlagPos) );
    }

    public void setFlag( Iterable<? extends AbstractIndexable> icAIS, 
                         int iFlagPos )
    {
	// An AND mask of -1 keeps all bits, so only the OR mask has any effect.
	maskFlags( icAIS, 1 << iFlagPos, -1 );
    }

    public void clearFlag( Iterable<? extends AbstractIndexable> icAIS, 
                           int iFlagPos )
    {
	maskFlags( icAIS, 0, ~(1 << iFlagPos) );
    }

    public void setMask( Iterable<? extends AbstractIndexable> icAIS, 
                         int iBitMask )
    {
	maskFlags( icAIS, iBitMask, -1 );
    }

    public void clearMask( Iterable<? extends AbstractIndexable> icAIS, 
                           int iBitMask )
    {
	maskFlags( icAIS, 0, ~iBitMask );
    }

    // sets the bits of iOrMask, then keeps only the bits of iAndMask
    private void maskFlags( Iterable<? extends AbstractIndexable> icAIS, 
			    int iOrMask, int iAndMask )
    {
	// The OR is applied before the AND, so a bit present in both masks ends up cleared. An empty
	// iterable changes nothing.
	for( AbstractIndexable ai : icAIS )
	{
            assert( ai.getOwner().getIndexer() == this );
	    IndexableManipulator im = ai.getIndexableManipulator();
	    im.setCookie( (im.getCookie() | iOrMask) & iAndMask );
	}
    }

    @Override protected <C extends IndexedContainer<C,E>, E extends AbstractIndexable<E>> 
    void startIndexing( C cAll )
    {
        // The base class starts first. Then every cookie is reset to 0, so a later hit sees only
        // the bits set during this pass.
        super.startIndexing( cAll );
        assert( cAll.getIndexer() == this );

        for( Iterator it = cAll.getIndexedCollection().iterator(); it.hasNext(); )
        {
            AbstractIndexable ai = (AbstractIndexable) it.next();
            ai.getIndexableManipulator().setCookie( 0 );
        }
    }

    @Override protected boolean hit( AbstractIndexable ai )
    {
        assert( ai.getOwner().getIndexer() == this );
	int oldCookie = ai.getIndexableManipulator().getCookie();
	int newCookie = (oldCookie | m_hitOrMask) & m_hitAndMask;
	// The result compares what setCookie returns with the new cookie value.
	return ai.getIndexableManipulator().setCookie( newCookie ) == newCookie;
    }

    /**
     * Set only by setHitFlag, which the constructors call, so both masks are valid before any hit.
     */
    private int m_hitOrMask, m_hitAndMask;
}
