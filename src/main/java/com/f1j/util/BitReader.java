package com.f1j.util;

/**
 * Reads the bit fields of a word or double word from a file, lowest bits first: each get takes
 * the next fields' bits.
 */
public class BitReader {

    private final int m_nBits;
    private int m_nPos;

    public BitReader(final int bits) {
        m_nBits = bits;
    }

    public BitReader(final short bits) {
        m_nBits = bits & 0xFFFF;
    }

    /**
     * Returns the next nCount bits, 1 to 32, as an unsigned number.
     */
    public int getUInt(final int nCount) {
        assert nCount > 0 && nCount <= 32 && m_nPos + nCount <= 32;
        final int value = m_nBits >>> m_nPos;
        m_nPos += nCount;
        return nCount == 32 ? value : value & ((1 << nCount) - 1);
    }

    public short getUShort(final int nCount) {
        assert nCount <= 16;
        return (short) getUInt(nCount);
    }

    public short getShort(final int nCount) {
        return getUShort(nCount);
    }

    public boolean getBoolean() {
        return getUInt(1) != 0;
    }

    public void skip(final int nCount) {
        m_nPos += nCount;
    }
}
