package com.f1j.util;

import java.text.Normalizer;

/**
 * The weights of characters, by which strings are parsed, compared and sorted.
 *
 * A parse weight identifies a character for the parsers: the character itself, with the full
 * width forms of ASCII taken as ASCII. A compare weight orders it: bits 0 to 16 hold the primary
 * weight, the base letter without accent or case, 0 for characters that only modify the one
 * before; bits 17 to 25 the secondary weight, the accent; bits 26 to 30 the tertiary weight, the
 * case and width. Bit 31 marks an entry that starts a multi-character sequence or compression.
 *
 * A subclass gives, in initAllWeightData, the ranges of characters its tables cover. The weight
 * data that a range may carry is not read: the weights are made from the Unicode properties of
 * the characters.
 */
public abstract class WeightTableBase extends LocaleObj
{
    /** the secondary weight of a character without accent */
    private static final int kNoAccent = 0x400000;
    /** the tertiary weight of every character; the case and width bits are added to it */
    private static final int kTertiary = 0x8000000;
    private static final int kUpperCase = 0x4000000;
    private static final int kFullWidth = 0x10000000;

    /** the weights made so far, by character; 0 where none is made yet */
    private static final int[] s_weights = new int[0x10000];

    /** the object type of the weight tables */
    private static final int s_nObjType = getNextObjType();

    /** the class group of the localized weight tables, such as WeightTable_da */
    protected static final Locale.ClassGroup s_classGroup = new Locale.ClassGroup(true, false, true, false);

    /** 1 when accents are compared from the end of the string, as French does; else 0 */
    public int m_eCollationType;
    /** the compare weights of characters 0 to 255 */
    public int[] m_latin1SortTable = new int[256];
    /** the compare weights of characters m_chLocalTableMin to m_chLocalTableMax */
    public int[] m_localSortTable = new int[0];
    public char m_chLocalTableMin = (char) 0xFFFF;
    public char m_chLocalTableMax = 0;
    /** the compare weights of the blocks of 1024 characters the table covers, by ch >>> 10 */
    public int[][] m_sortTable = new int[64][];
    /** the weights of the multi-character sequences and of the compressions */
    public int[] m_sortSequences = new int[0];
    public int[] m_compressions = new int[0];

    protected WeightTableBase()
    {
        super(s_nObjType, 0, 0);
    }

    public static int getObjType()
    {
        return s_nObjType;
    }

    /**
     * Gives the ranges of characters the table covers, through addWeightData, setSortSequences
     * and setCompressions.
     */
    protected abstract void initAllWeightData();

    /**
     * Makes the table for the locale.
     */
    public void init(int lcid)
    {
        m_lcidFormat = lcid;
        m_lcidUI = lcid;
        m_eCollationType = "fr".equals(Locale.getLanguage(lcid)) ? 1 : 0;
        initAllWeightData();
        for (char ch = 0; ch < 256; ch++)
            m_latin1SortTable[ch] = makeWeight(ch);
    }

    /**
     * Makes the table cover the characters from chFirst to chLast.
     */
    protected void addWeightData(char chFirst, char chLast, String data)
    {
        for (int ch = chFirst; ch <= chLast; ch++)
        {
            int[] block = m_sortTable[ch >>> 10];
            if (block == null)
            {
                block = m_sortTable[ch >>> 10] = new int[1024];
                int base = ch & ~0x3ff;
                for (int i = 0; i < 1024; i++)
                    block[i] = defaultWeight((char) (base + i));
            }
            block[ch & 0x3ff] = makeWeight((char) ch);
        }
    }

    /**
     * Sets the multi-character sequences. None are made from the Unicode properties.
     */
    protected void setSortSequences(String data)
    {
        m_sortSequences = new int[0];
    }

    /**
     * Sets the compressions, the pairs of characters that sort as one. None are made from the
     * Unicode properties.
     */
    protected void setCompressions(String data)
    {
        m_compressions = new int[0];
    }

    /**
     * The weight of a character the table does not cover: it sorts by its code after every
     * covered character.
     */
    private static int defaultWeight(char ch)
    {
        return ch | 0x10000 | kNoAccent | kTertiary;
    }

    /**
     * The weight of a covered character: its base letter, accent, case and width.
     */
    private static int makeWeight(char ch)
    {
        int w = s_weights[ch];
        if (w == 0)
            s_weights[ch] = w = computeWeight(ch);
        return w;
    }

    private static int computeWeight(char ch)
    {
        boolean bFullWidth = false;
        char c = ch;
        if (c >= 0xFF01 && c <= 0xFF5E)
        {
            c -= 0xFEE0;
            bFullWidth = true;
        }
        if (isMark(c))
            return kNoAccent + (accentOf(c) << 17) | kTertiary;
        String nfd = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        char base = nfd.charAt(0);
        int accent = nfd.length() > 1 && isMark(nfd.charAt(1)) ? accentOf(nfd.charAt(1)) : 0;
        int primary = Character.toLowerCase(base);
        return primary | (kNoAccent + (accent << 17)) | kTertiary
            | (Character.isUpperCase(base) ? kUpperCase : 0) | (bFullWidth ? kFullWidth : 0);
    }

    private static boolean isMark(char c)
    {
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
            || type == Character.COMBINING_SPACING_MARK;
    }

    /**
     * The accent of a combining mark, from 1 to 31.
     */
    private static int accentOf(char mark)
    {
        return ((mark - 0x300) & 0x1f) + 1 & 0x1f;
    }

    // -- COMPARE WEIGHTS --

    /**
     * Returns the compare weight of the character.
     */
    public int getCompareWeight(char ch)
    {
        if (ch < 256)
            return m_latin1SortTable[ch];
        if (ch >= m_chLocalTableMin && ch <= m_chLocalTableMax)
            return m_localSortTable[ch - m_chLocalTableMin];
        int[] block = m_sortTable[ch >>> 10];
        return block != null ? block[ch & 0x3ff] : defaultWeight(ch);
    }

    /**
     * Returns the mask of the compare weight bits that count: the primary and secondary weights
     * always, and of the tertiary weight the case unless bIgnoreCase and the width unless
     * bIgnoreWidth.
     */
    public static int getCompareMask(boolean bIgnoreCase, boolean bIgnoreWidth)
    {
        return 0x7fffffff & ~(bIgnoreCase ? kUpperCase : 0) & ~(bIgnoreWidth ? kFullWidth : 0);
    }

    /**
     * Returns a tertiary weight without its case and width.
     */
    public static int foldCaseAndWidth(int nTertiary)
    {
        return nTertiary & ~(kUpperCase | kFullWidth);
    }

    // -- PARSE WEIGHTS --

    /**
     * Returns the parse weight of the character: the character, with the full width forms of
     * ASCII and the ideographic space taken as ASCII.
     */
    public short getParseWeight(char ch)
    {
        if (ch >= 0xFF01 && ch <= 0xFF5E)
            return (short) (ch - 0xFEE0);
        if (ch == 0x3000)
            return ' ';
        return (short) ch;
    }

    public short[] getParseWeights(char[] chars)
    {
        if (chars == null)
            return null;
        short[] weights = new short[chars.length];
        for (int i = 0; i < chars.length; i++)
            weights[i] = getParseWeight(chars[i]);
        return weights;
    }

    public boolean isDigit(short w)
    {
        return Character.isDigit((char) w);
    }

    public boolean isLetter(short w)
    {
        return Character.isLetter((char) w);
    }

    public boolean isLetterOrDigit(short w)
    {
        return Character.isLetterOrDigit((char) w);
    }

    public boolean isCombiningChar(short w)
    {
        return isMark((char) w);
    }

    /**
     * Tells whether the weight is of a symbol: neither a letter, a digit, a space nor a mark.
     */
    public boolean isSymbol(short w)
    {
        char c = (char) w;
        return !Character.isLetterOrDigit(c) && !Character.isWhitespace(c) && !isMark(c);
    }

    /**
     * Tells whether two weights are of characters of the same case.
     */
    public boolean isSameCase(short w1, short w2)
    {
        return Character.isUpperCase((char) w1) == Character.isUpperCase((char) w2);
    }

    /**
     * Tells whether a name with this character must be quoted in a formula.
     */
    public boolean needsQuotes(short w)
    {
        return !(isLetterOrDigit(w) || w == '_' || w == '.' || isCombiningChar(w));
    }

    public boolean needsQuotes(String name)
    {
        return needsQuotes(name, false);
    }

    /**
     * Tells whether the name must be quoted in a formula: if it is empty, starts with a digit or
     * holds a character that must be quoted; a sheet name also if it reads as a cell reference.
     */
    public boolean needsQuotes(String name, boolean bSheetName)
    {
        if (name == null || name.length() == 0)
            return true;
        if (isDigit(getParseWeight(name.charAt(0))))
            return true;
        for (int i = 0; i < name.length(); i++)
        {
            if (needsQuotes(getParseWeight(name.charAt(i))))
                return true;
        }
        return bSheetName && name.matches("(?i)[a-z]{1,3}[0-9]+|r[0-9]*c[0-9]*");
    }

    public boolean needsQuotes(CharBuffer name)
    {
        return needsQuotes(name.toString());
    }
}
