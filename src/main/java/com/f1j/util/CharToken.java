package com.f1j.util;

/**
 * CharToken is an internal class for holding a character and its weight, the one-character
 * counterpart of StringToken. Lexically equivalent characters have equal weights.
 *
 * @see WeightTable
 */
public final class CharToken {
    public final char m_ch;
    public final short m_nWeight;

    public CharToken(Group group, char c) {
        this(group != null ? group.getWeightTable() : WeightTable.getWeightTable(null), c);
    }

    public CharToken(Group group, int nEncodingIndex, char c) {
        this(WeightTable.getWeightTable(group, nEncodingIndex), c);
    }

    public CharToken(WeightTableBase wt, char c) {
        m_ch = c;
        m_nWeight = wt.getParseWeight(c);
    }
}
