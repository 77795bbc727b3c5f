/*
 * Extends FormatBaseImpl with a 64-bit mask recording which format properties have changed; each
 * FormatBase.EProperty supplies its bit through getMask. init clears the mask, and useAll sets
 * every bit but the sign bit through setAllChanged. copy, equals and hashCode all take the mask
 * into account.
 */
package com.f1j.util;

/**
 * Format implementation which, on top of FormatBaseImpl, keeps a bit
 * field of the props which have changed.
 */



public abstract class OldFormatBaseImpl<T extends OldFormatBaseImpl<T,TAPI>,
                                        TAPI extends FormatBase>
        extends FormatBaseImpl<T,TAPI>
{
    /**
     * One bit per property, as given by that property's getMask.
     */
    private long m_iChangeFlags;

    protected OldFormatBaseImpl(T src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    public OldFormatBaseImpl(FormatHolder holder)
    {
        super(holder);
    }

    /** Resets the base state and clears all change flags.
     */
    public void init()
    {
        super.init();

        m_iChangeFlags = 0;
    }

    public void useAll()
    {
        super.useAll();
        // The base state is set up first, then every property is marked as changed.
        setAllChanged(true);
    }


    //-------------------------------------

    public boolean isChanged()
    {
        return m_iChangeFlags != 0L;
    }

    public boolean isChanged(FormatBase.EProperty prop)
    {
        try
            {
                // A property that validateProperty rejects is reported as unchanged; the exception
                // is logged only when assertions are on.
                validateProperty(prop);
                return isChangeProp(prop);
            }
        catch (InvalidArgumentException ex)
            {
                assert Debug.logExceptionAndAssert(ex);
                return false;
            }
    }

    public boolean isChangeProp(FormatBase.EProperty prop)
    {
        // Reads the bit with no validation, unlike isChanged(EProperty).
        return (m_iChangeFlags & prop.getMask()) != 0L;

    }

    public boolean isChangedAndDefined(FormatBase.EProperty prop)
    {
        return isChanged(prop) && isDefined(prop) ;
    }

    public void setChangeProp(FormatBase.EProperty prop, boolean bValue)
    {
        long m = prop.getMask();
        if (bValue)
            {
                m_iChangeFlags |= m;
            }

        else
            {
                m_iChangeFlags &= ~m;
            }
    }

    public void setAllChanged(boolean bValue)
    {
        if (bValue)
            {
                // Long.MAX_VALUE sets every bit but the sign bit.
                m_iChangeFlags = Long.MAX_VALUE;
            }
        else
            {
                m_iChangeFlags = 0;
            }
    }

    public void copy(T src, CopyInfo copyInfo)
    {
        // The mask is copied before the base state.
        m_iChangeFlags = ((OldFormatBaseImpl) src).m_iChangeFlags;
        super.copy(src, copyInfo);
    }

    public boolean equals(T oth, CopyInfo copyInfo)
    {
        // Two formats with equal base state but different change masks are not equal.
        return (super.equals(oth, copyInfo)
                && this.m_iChangeFlags ==
                ((OldFormatBaseImpl) oth).m_iChangeFlags);
    }

    public int hashCode()
    {
        // Folds the high and low 32 bits of the mask into the base hash, in keeping with equals,
        // which also compares the mask.
        return (super.hashCode()
                ^
                ((int) (m_iChangeFlags >>> 32) ^ (int) m_iChangeFlags));
    }

}
