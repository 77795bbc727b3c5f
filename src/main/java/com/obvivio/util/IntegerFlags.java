/*
 * Mutable int bit set; each method takes a mask, and equality and hashing use the whole int.
 */
package com.obvivio.util;

public class IntegerFlags {
    private int m_iFlags;

    public IntegerFlags() {
        this(0);
    }

    public IntegerFlags(int iFlags) {
        m_iFlags = iFlags;
    }

    public IntegerFlags(IntegerFlags integerFlags) {
        m_iFlags = integerFlags.getFlags();
    }

    public void setFlags(int iFlags) {
        m_iFlags = iFlags;
    }

    public void set(IntegerFlags integerFlags) {
        m_iFlags = integerFlags.getFlags();
    }

    public int getFlags() {
        return m_iFlags;
    }

    /**
     * Every bit in the mask is switched: flags 1111 with setFlag(0110, false) become 1001.
     */
    public void setFlag(int iFlag, boolean bOn) {
        if (bOn) {
            m_iFlags |= iFlag;
        } else {
            m_iFlags &= ~iFlag;
        }
    }

    public void setTrue(int iFlag) {
        setFlag(iFlag, true);
    }

    public void setFalse(int iFlag) {
        setFlag(iFlag, false);
    }

    /**
     * True when any bit of the mask is set: flags 0101 with mask 0110 gives true; isFalse is its
     * exact negation.
     */
    public boolean isTrue(int iFlag) {
        return (m_iFlags & iFlag) != 0;
    }

    public boolean isFalse(int iFlag) {
        return (m_iFlags & iFlag) == 0;
    }

    public boolean isFlagEqual(IntegerFlags integerFlags, int iFlag) {
        return isTrue(iFlag) == integerFlags.isTrue(iFlag);
    }

    /**
     * super.equals is identity, so the same object or any IntegerFlags with equal bits compares
     * equal, matching hashCode.
     */
    public boolean equals(Object object) {
        if (super.equals(object)) {
            return true;
        } else
            return (object instanceof IntegerFlags) ? ((IntegerFlags) object).m_iFlags == m_iFlags : false;
    }

    public int hashCode() {
        return m_iFlags;
    }

    /**
     * Returns a fresh instance with the same bits.
     */
    protected Object clone() {
        return new IntegerFlags(m_iFlags);
    }
}
