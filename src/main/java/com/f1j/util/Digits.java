package com.f1j.util;

/**
 * The digit placeholders of one part of a number format (the integer part, the decimals or the
 * exponent): how many there are, whether the part fills from the left, and whether it groups
 * thousands.
 */
public class Digits {

    public int m_nDigits;
    public boolean m_bLeftJustified;
    public boolean m_bCommas;

    public void clear() {
        m_nDigits = 0;
        m_bLeftJustified = false;
        m_bCommas = false;
    }

    public void copy(final Digits src) {
        m_nDigits = src.m_nDigits;
        m_bLeftJustified = src.m_bLeftJustified;
        m_bCommas = src.m_bCommas;
    }
}
