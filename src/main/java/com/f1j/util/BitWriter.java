package com.f1j.util;

/**
 * Packs bit fields into a word or double word for a file, lowest bits first: each put fills the
 * next fields' bits. A value that is not set (null) is written as 0.
 */
public class BitWriter {

    private int m_nBits;
    private int m_nPos;

    public BitWriter() {
    }

    /**
     * Puts the low nCount bits of value.
     */
    public void putInt(final int value, final int nCount) {
        assert nCount > 0 && nCount <= 32 && m_nPos + nCount <= 32;
        final int mask = nCount == 32 ? -1 : (1 << nCount) - 1;
        m_nBits |= (value & mask) << m_nPos;
        m_nPos += nCount;
    }

    public void putInt(final Integer value, final int nCount) {
        putInt(value == null ? 0 : value.intValue(), nCount);
    }

    public void putShort(final short value, final int nCount) {
        putInt(value, nCount);
    }

    public void putShort(final int value, final int nCount) {
        putInt(value, nCount);
    }

    public void putShort(final Short value, final int nCount) {
        putInt(value == null ? 0 : value.shortValue(), nCount);
    }

    public void putBoolean(final boolean value) {
        putInt(value ? 1 : 0, 1);
    }

    public void putBoolean(final Boolean value) {
        putBoolean(value != null && value.booleanValue());
    }

    /**
     * Puts value as 1 or 0 in a field of nCount bits.
     */
    public void putBoolean(final boolean value, final int nCount) {
        putInt(value ? 1 : 0, nCount);
    }

    public void skip(final int nCount) {
        m_nPos += nCount;
    }

    public int intValue() {
        return m_nBits;
    }

    public short shortValue() {
        return (short) m_nBits;
    }

    /**
     * Empties the writer for the next word.
     */
    public void reset() {
        m_nBits = 0;
        m_nPos = 0;
    }
}
