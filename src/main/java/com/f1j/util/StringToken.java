/*
 * Holds a character array with one collation weight per character, either computed by a weight
 * table or copied from a StringParser. Tokens are compared by weights alone, so different
 * characters with equal weights make equal tokens. The hash is computed once from the weights at
 * construction and is checked before the element-by-element comparison. Constructors taking a
 * Group fall back to WeightTable.getWeightTable(null) when the group is null.
 */
package com.f1j.util;

/**
 * StringToken is an internal class for holding a string and its weights.
 * Lexically equivalent strings have equal weights.
 *
 * @see WeightTable
 */

public final class StringToken extends ObjConst {
    public final char[] m_chars;
    public final short[] m_weights;
    protected final int m_nHashCode;

    /**
     * The copy shares the arrays with the source token; they are final and never written after
     * construction.
     */
    protected StringToken(StringToken from, CopyInfo ci) {
        super(from, ci);
        m_chars = from.m_chars;
        m_weights = from.m_weights;
        m_nHashCode = from.m_nHashCode;
    }

    public StringToken(Group group, String s) {
        this(group != null ? group.getWeightTable() : WeightTable.getWeightTable(null),
                s == null ? null : s.toCharArray());
    }

    public StringToken(Group group, int nEncodingIndex, String s) {
        this(WeightTable.getWeightTable(group, nEncodingIndex),
                s == null ? null : s.toCharArray());
    }

    public StringToken(WeightTableBase wt, String s) {
        this(wt, s == null ? null : s.toCharArray());
    }

    public StringToken(Group group, CharBuffer sb) {
        this(group != null ? group.getWeightTable() : WeightTable.getWeightTable(null),
                sb == null ? null : sb.toCharArray());
    }

    public StringToken(WeightTableBase wt, CharBuffer sb) {
        this(wt, sb == null ? null : sb.toCharArray());
    }

    public StringToken(WeightTableBase wt, char c) {
        m_chars = new char[1];
        m_weights = new short[1];
        m_chars[0] = c;
        m_weights[0] = wt.getParseWeight(c);
        m_nHashCode = calcHashCode(m_weights);
    }

    public StringToken(Group group, char[] chars) {
        this(group != null ? group.getWeightTable() : WeightTable.getWeightTable(null), chars);
    }

    public StringToken(WeightTableBase wt, char[] chars) {
        m_chars = chars;
        m_weights = wt.getParseWeights(m_chars);
        m_nHashCode = calcHashCode(m_weights);
    }

    /**
     * The text is trimmed after slicing, so " ab " with begin 0 and end 4 yields the token "ab".
     */
    public StringToken(WeightTableBase wt, String s, int begin, int end) {
        this(wt, s == null ? null : s.substring(begin, end).trim().toCharArray());
    }

    /**
     * Weights are copied from the parser rather than recomputed, and only positions begin through
     * end-1 are taken.
     */
    public StringToken(StringParser parser, int begin, int end) {
        int length = end - begin;
        m_chars = new char[length];
        m_weights = new short[length];

        for (int i = 0; i < length; i++) {
            m_chars[i] = parser.m_chars[begin + i];
            m_weights[i] = parser.m_weights[begin + i];
        }

        m_nHashCode = calcHashCode(m_weights);
    }

    public StringToken(StringParser parser) {
        // Takes the parser's unread rest, from its current position up to its limit.
        this(parser, parser.m_nNext, parser.m_nLength);
    }

    @Override
    public Const clone(CopyInfo ci) {
        return new StringToken(this, ci);
    }

    public boolean equalsWeights(short[] w) {
        if (m_weights.length != w.length) return false;

        for (int i = m_weights.length; i-- > 0; )
            if (m_weights[i] != w[i]) return false;

        return true;
    }

    /**
     * Compares weight[begin..end) with this token's weights starting at 0; for example begin=2 and
     * end=5 need exactly 3 weights.
     */
    public boolean equalsWeights(short[] weight, int begin, int end) {
        if (end - begin != m_weights.length) return false;

        for (int i = begin; i < end; i++)
            if (m_weights[i - begin] != weight[i]) return false;

        return true;
    }


    /**
     * Walks from the last weight to the first, rotating left by 4 and XORing in each weight as an
     * unsigned 16-bit value. For weights {1,2}, step i=1 gives 2 and step i=0 gives (2<<4)^1 = 33.
     * A null array hashes to 0.
     */
    private static int calcHashCode(short[] weight) {
        int hashcode = 0;
        if (weight != null) {
            for (int i = weight.length; i-- > 0; ) {
                // Rotate left 4 bits
                hashcode = (hashcode << 4 | hashcode >>> 28) ^ (0xFFFF & weight[i]);
            }
        }

        return hashcode;
    }

    @Override
    public int hashCode() {
        return m_nHashCode;
    }

    @Override
    public boolean equals(Object o) {
        // Equal weights always give equal hashes, so a hash mismatch rejects cheaply before the
        // full comparison.
        StringToken other = (StringToken) o;
        return other == this ||
                m_nHashCode == other.m_nHashCode &&
                        equalsWeights(other.m_weights);
    }

    @Override
    public boolean equals(Const other) {
        return other == this ||
                m_nHashCode == ((StringToken) other).m_nHashCode &&
                        equalsWeights(((StringToken) other).m_weights);
    }


    public int length() {
        return m_chars.length;
    }


    @Override
    public String toString() {
        return new String(m_chars);
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is judged by the weight count, not by the chars.
        return m_weights.length == 0;
    }
}
