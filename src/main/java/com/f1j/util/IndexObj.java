/*
 * Packs an object's index state into one int: the low two bits tag the value as a copy, identity
 * or application index or as a flag, and the upper bits, read with an arithmetic shift, hold the
 * index. The three flags, used, unused and uninitialized, all carry tag 3, and a new object starts
 * uninitialized. These methods serve the protocol IndexArray drives: prepareForCopy marks an
 * object unused, makeCopy records the slot it was copied to, and compaction writes the legacy new
 * index.
 */
package com.f1j.util;

import com.obvivio.util.IndirectValue;

public class IndexObj
    extends AbstractIndexObj
{
    public final boolean isUsedIndexFlag()
    {
        return m_nIndex == kUsed;
    }

    public void setUsedIndexFlag()
    {
		if (m_nIndex == kUnused) // only clear kUnused index, leave kCopyIndex etc alone
        	m_nIndex = kUsed;
    }

    public void setUsed()
    {
        setUsedIndexFlag();
    }

    public final boolean isUnusedIndexFlag()
    {
        return m_nIndex == kUnused;
    }

    public void setUnusedIndexFlag()
    {
        m_nIndex = kUnused;
    }

    public final boolean isUninitializedIndexFlag()
    {
        return m_nIndex == kUninitialized;
    }

    public void setUninitializedIndexFlag()
    {
        m_nIndex = kUninitialized;
    }

    public boolean isCopyIndex()
    {
        return (m_nIndex & kSpecialMask) == kCopyIndex;
    }

    public int getCopyIndex()
    {
        assert (m_nIndex & kSpecialMask) == kCopyIndex;
        // For example, slot 5 is stored as (5 << 2) | 0 = 20 and read back as 20 >> 2 = 5; slots
        // must stay below 2^29 to survive the shift unchanged.
        return m_nIndex >> kIndexShift;
    }

    public void setCopyIndex( int nIndex, CopyInfo info )
    {
        assert nIndex >= 0;
        m_nIndex = (nIndex << kIndexShift) | kCopyIndex;
    }

    public void setCopyIndex( int nIndex, Const src, CopyInfo info )
    {
        setCopyIndex( nIndex, info );
    }

    /**
     * Resets to unused, the state makeCopy asserts before cloning into a new slot.
     */
    public final void prepareForCopy( IndexArray dstArray, CopyInfo info )
    {
        m_nIndex = kUnused;
    }

    public void prepareForCopy( IndexArray dstArray, int nIndex, CopyInfo info )
    {
        setCopyIndex( nIndex, info );
    }

    public boolean isApplicationIndex()
    {
        return (m_nIndex & kSpecialMask) == kApplicationIndex;
    }

    public int getApplicationIndex()
    {
        assert (m_nIndex & kSpecialMask) == kApplicationIndex;
        return m_nIndex >> kIndexShift;
    }

    public void setApplicationIndex( int nIndex )
    {
        // No range check here; a negative index keeps its sign on decoding because >> is
        // arithmetic.
        m_nIndex = (nIndex << kIndexShift) | kApplicationIndex;
    }

    public int getAnyIndex()
    {
        // Valid for any tagged index but not for a flag value.
        assert (m_nIndex & kSpecialMask) != kIndexFlag;
        return m_nIndex >> kIndexShift;
    }

    public boolean isLegacyNewIndexCompatible()
    {
        return (m_nIndex & kSpecialMask) == kCopyIndex;
    }

    public final boolean isLegacyNewIndexDefined()
    {
    	// A copy tag with a non-negative slot gives true; the flags decode to -1, -2 or -3, so
    	// they give false.
    	return getLegacyNewIndex() >= 0;
    }

    public int getLegacyNewIndex()
    {
        assert ((m_nIndex & kSpecialMask) == kCopyIndex)
            | ((m_nIndex & kSpecialMask) == kIndexFlag);
        return m_nIndex >> kIndexShift;
    }

    public void setLegacyNewIndex( int index )
    {
        assert (index >= 0) || (index == -2) || (index == -1) || (index == -3);
        // Non-negative indexes become copy indexes, while -1, -2 and -3 map back onto the flags:
        // (-1 << 2) | 3 = -1 is unused, (-2 << 2) | 3 = -5 is used, and (-3 << 2) | 3 = -9 is
        // uninitialized.
        m_nIndex = (index << kIndexShift) | (index >= 0 ? kCopyIndex : kIndexFlag);
    }

    public String toString()
    {
    	final IndirectValue<String> result = new IndirectValue<String>(super.toString());
    	// Detail is appended only when assertions are enabled, since it is built inside an assert
    	// statement.
    	assert new com.obvivio.util.Debug.AssertBlock() {
    		protected void run() {
    		int nIndex = m_nIndex >> kIndexShift;
    		String str = "IndexObj INVALID!";
    		switch (m_nIndex & kSpecialMask)
    		{
    			case kCopyIndex:        str = "IndexObj copyIndex=" + nIndex; break;
    			case kIdentityIndex:    str = "IndexObj identityIndex=" + nIndex; break;
    			case kApplicationIndex: str = "IndexObj applicationIndex=" + nIndex; break;
    			case kIndexFlag:
    				switch (m_nIndex)
    				{
    					case kUnused : str = "IndexObj UNUSED"; break;
    					case kUsed : str = "IndexObj USED"; break;
    					case kUninitialized : str = "IndexObj UNINITIALIZED"; break;
    				}
    				break;
    		}
    		result.set(result.get() + "  " + str);
    		}
    	}.result();
    	return result.get();
    }

    protected IndexObj( IndexObj src, CopyInfo info )
    {
        super( src, info );
    }

    public IndexObj()
    {
    }

    private static final int kIndexShift = 2;
    private static final int kSpecialMask = 3;
    private static final int kCopyIndex = 0;
    private static final int kIdentityIndex = 1;
    private static final int kApplicationIndex = 2;
    private static final int kIndexFlag = 3;
    /**
     * Each flag has low bits 3, so the tag test classifies it as a flag, and shifting by 2 decodes
     * used, unused and uninitialized to -2, -1 and -3.
     */
    private static final int kUsed = -5;
    private static final int kUnused = -1;
    private static final int kUninitialized = -9;

    private int m_nIndex = kUninitialized;

}
