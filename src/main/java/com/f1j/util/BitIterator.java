package com.f1j.util;

/**
 * Iterates over the bits set in a mask, from the lowest up, giving the position of each: 1 for
 * the lowest bit.
 */
public class BitIterator {

    private int m_nBits;

    public BitIterator(final int bits) {
        m_nBits = bits;
    }

    public boolean hasNext() {
        return m_nBits != 0;
    }

    public int next() {
        if (m_nBits == 0)
            throw new java.util.NoSuchElementException();
        final int nPos = Integer.numberOfTrailingZeros(m_nBits) + 1;
        m_nBits &= m_nBits - 1;
        return nPos;
    }
}
