/*
 * Walks a char array from m_nNext up to the limit m_nLength and returns each character after the
 * folding chosen by m_eFoldOptions. Half-width folding maps full-width and other wide forms to
 * half-width ones, full-width folding maps the other way, and CZone folding changes only
 * characters above U+FF00. Every init overload loads the source and resets the position and any
 * pending voice mark, so one must run before reading. Folding uses static lookup tables, two of
 * which the static block builds by inverting others. A voiced character folded to half-width
 * yields two characters, and the second is held in m_cVoiceMark until the next call.
 */
package com.f1j.util;

/**
 * StringIterator iterates through a String using the
 * init, getNextChar, and getNextCharWithoutAdvance methods.
 */

public class StringIterator extends Obj {
    /**
     * The flags are distinct bits, but getNextChar switches on the whole value, so only
     * eFoldHalfWidth, eFoldFullWidth or eFoldCZone used alone selects a folding.
     */
    public static final short eFoldHalfWidth = 0x01;
    public static final short eFoldFullWidth = 0x02;
    public static final short eFoldCZone = 0x04;
    public static final short eFoldDigits = 0x08;
    public static final short eFoldPrecomposed = 0x10;
    public static final short eFoldComposite = 0x20;
    public static final short eFoldExpandLigatures = 0x40;
    /**
     * Each table is indexed by the character minus the first code point of the range in its name,
     * and several lookups treat a zero entry as no mapping.
     */
    protected static char[] m_lookupF2H309b_30fe = ""
            .toCharArray();
    protected static char[] m_lookupF2Hffe0_ffe6 = "".toCharArray();
    protected static char[] m_lookupF2H3001_300d = "".toCharArray();
    /**
     * The static block fills this table; its 52 slots cover U+3131 through U+3164 (0x3164 - 0x3131
     * + 1 = 52).
     */
    protected static char[] m_lookupF2H3131_3164;
    protected static char[] m_lookupH2Fff61_ff9f = ""
            .toCharArray();
    protected static char[] m_lookupH2Fffa0_ffdc = ""
            .toCharArray();
    /**
     * The static block fills this table; its 14 slots cover U+00A2 through U+00AF.
     */
    protected static char[] m_lookupH2F00a2_00af;
    protected static char[] m_lookupH2Fffe8_ffee = "".toCharArray();
    protected static char[] m_lookupF2HVoiceMark = ""
            .toCharArray();
    protected static char[] m_lookupH2FVoiceMark = ""
            .toCharArray();
    /**
     * init(char[], ...) stores the caller's array here without copying it.
     */
    public char[] m_chars;
    /**
     * This is an exclusive end index, not a count measured from m_nNext.
     */
    public int m_nLength;
    public int m_nNext;
    public int m_eFoldOptions;
    /**
     * Holds the second half of a split voiced character until the next getNextChar call returns
     * it.
     */
    public char m_cVoiceMark;
    public boolean m_bVoiceMark;

    static {
        // Static initializers run in textual order, so the tables initialized at their
        // declarations already hold their values when this block inverts them.
        m_lookupF2H3131_3164 = new char[52];
        for (int i = 0; i < m_lookupF2H3131_3164.length; i++) {
            m_lookupF2H3131_3164[i] = 0;
        }

        // Extract the reverse mapping from m_lookupH2Fffa0_ffdc
        for (int i = 0; i < m_lookupH2Fffa0_ffdc.length; i++) {
            char c = m_lookupH2Fffa0_ffdc[i];
            // Entry i of the half-width table came from U+FFA0+i, so if entry 1 holds U+3131, slot
            // 0 here receives U+FFA1; targets outside the range are skipped and their slots stay
            // 0.
            if (c > 0x3130 && c < 0x3165) {
                m_lookupF2H3131_3164[c - 0x3131] = (char) (0xFFA0 + i);
            }
        }

        m_lookupH2F00a2_00af = new char[14];
        for (int i = 0; i < m_lookupH2F00a2_00af.length; i++) {
            m_lookupH2F00a2_00af[i] = 0;
        }

        // Extract the reverse mapping from m_lookupF2Hffe0_ffe6
        for (int i = 0; i < m_lookupF2Hffe0_ffe6.length; i++) {
            char c = m_lookupF2Hffe0_ffe6[i];
            // Entry i came from U+FFE0+i, so an entry holding U+00A2 puts U+FFE0+i in slot 0.
            if (c > 0x00a1 && c < 0x00b0) {
                m_lookupH2F00a2_00af[c - 0x00a2] = (char) (0xFFE0 + i);
            }
        }
    }

    /**
     * The fold options are set before init, and init never touches them.
     */
    public StringIterator(String str, short eFoldOptions) {
        m_eFoldOptions = eFoldOptions;
        init(str);
    }

    /**
     * Leaves m_eFoldOptions at 0, which matches no case, so getNextChar returns 0 until the
     * options are set.
     */
    public StringIterator() {
    }

    /**
     * Looks only at the position, so it can report true while a voice mark is still pending.
     */
    public boolean atEnd() {
        return (m_nNext >= m_nLength);
    }


    /**
     * Resets this iterator to an empty state.
     */
    @Override
    public void clear() {
        // m_eFoldOptions is kept, so the iterator can be reused with a later init.
        m_chars = null;
        m_nLength = 0;
        m_nNext = 0;
        m_cVoiceMark = 0;
        m_bVoiceMark = false;
    }


    /**
     * Copies values of properties from another StringIterater object to
     * this one.
     */
    public void copy(StringIterator from) {
        // Shares the source array, and does not copy m_eFoldOptions.
        m_chars = from.m_chars;
        m_nNext = from.m_nNext;
        m_nLength = from.m_nLength;
        m_cVoiceMark = from.m_cVoiceMark;
        m_bVoiceMark = from.m_bVoiceMark;
    }


    //------ Begin iterators ------

    //--- getNextChar ---

    public char getNextChar(boolean bAdvance) {
        // 0 serves as the end marker, but a pending voice mark is still returned after the last
        // character.
        if (m_nNext >= m_nLength && !m_bVoiceMark)  // Out of chars
            return 0;

        switch (m_eFoldOptions) {
            case eFoldHalfWidth: {
                // A pending mark is returned before any character is read from m_chars.
                if (m_bVoiceMark) {   // Voice mark is pending m_cVoiceMark
                    m_bVoiceMark = false;
                    return m_cVoiceMark;
                }

                char c = m_chars[m_nNext];
                if (bAdvance)
                    m_nNext++;

                // Half-width = Uff61-Uff9f, Uffa0-Uffdc, Uffe8-Uffee.
                if (c > 0x2189) {
                    // U+218A through U+2193 shift by 56921 (0xDE59); for example U+2190 (8592)
                    // gives 65513, which is U+FFE9.
                    if (c < 0x2194) {
                        return (char) (c + 56921);
                    } else if (c > 0x2501) {
                        if (c < 0x25cc) {
                            // Three characters map to fixed code points, and every other character
                            // from U+2502 to U+25CB is returned unchanged.
                            switch (c) {
                                case 0x2502:
                                    return 0xFFE8;
                                case 0x25A0:
                                    return 0xFFED;
                                case 0x25CB:
                                    return 0xFFEE;
                                default:
                                    return c;
                            }
                        } else if (c > 0x3000) {
                            if (c < 0x300E) {
                                // The index runs from 0 to 12 for U+3001 through U+300D; a zero
                                // entry leaves the character unchanged.
                                char t = m_lookupF2H3001_300d[c - 0x3001];
                                return t == 0 ? c : t;
                            } else if (c > 0x309A) {
                                if (c < 0x30FF) {
                                    // t is the first half-width form and t2 the mark that follows
                                    // it; the mark is stored only when advancing, so a peek leaves
                                    // nothing pending. t itself is then looked up again in the
                                    // same table.
                                    char t = m_lookupF2H309b_30fe[c - 0x309b];
                                    if (t == 0) return c;
                                    char t2 = m_lookupF2HVoiceMark[c - 0x309b];
                                    if (t2 == 0) return t;

                                    if (bAdvance) {
                                        m_cVoiceMark = t2;
                                        m_bVoiceMark = true;   // Mark pending for next char
                                    }
                                    t2 = m_lookupF2H309b_30fe[t - 0x309b];
                                    return t2 == 0 ? t : t2;
                                } else if (c > 0x3130) {
                                    // The entry is returned directly, so an unmapped character in
                                    // this range comes back as 0.
                                    if (c < 0x3165)
                                        return m_lookupF2H3131_3164[c - 0x3131];
                                    else if (c > 0xFF00) {
                                        // Subtracting 65248 (0xFEE0) maps U+FF01 through U+FF5E to
                                        // U+0021 through U+007E; for example U+FF21 gives 'A'.
                                        if (c < 0xFF5F)
                                            return (char) (c - 65248);
                                        else if (c > 0xFFDF && c < 0xFFE7)
                                            return m_lookupF2Hffe0_ffe6[c - 65504];
                                    }
                                }
                            }
                        }
                    }
                }

                return c;
            }
            case eFoldFullWidth: {
                // Holds the index of the character after c, taken before advancing, for the
                // sound-mark look-ahead below.
                int iNext = m_nNext + 1;
                char c = m_chars[m_nNext];
                if (bAdvance)
                    m_nNext++;

                // Full-width = Uff00-Uff5e, Uffe0-Uffe6, as is.
                if (c > 0x0020 && c < 0x007f)
                    return (char) (c + 65248);
                else if (c > 0x00A1) {
                    // Uses the table that the static block inverted from m_lookupF2Hffe0_ffe6.
                    if (c < 0x00B0) {
                        char t = m_lookupH2F00a2_00af[c - 0x00a2];
                        return (t == 0) ? c : t;
                    } else if (c > 0xFF60 && c < 0xFFA0) {
                        // After converting c, the code looks at the next character and may merge a
                        // sound mark into t.
                        char t = m_lookupH2Fff61_ff9f[c - 0xFF61];
                        if (iNext < m_nLength) {
                            char c1 = m_chars[iNext];
                            // When U+FF9E follows, the value rises by 1 in the first range (U+30AB
                            // gives U+30AC), by 8 from U+30EF to U+30F2, and U+30A6 gives U+30F4;
                            // the mark is consumed only when advancing.
                            if (c1 == 0xFF9E && t > 0x30A5 && t < 0x30FE &&
                                    m_lookupH2FVoiceMark[t - 0x30A6] != 0) {
                                if ((t > 0x30AA && t < 0x30DC) || t == 0x30FD) {
                                    if (bAdvance) m_nNext++;
                                    return (char) (t + 1);
                                } else if (t > 0x30EE && t < 0x30F3) {
                                    if (bAdvance) m_nNext++;
                                    return (char) (t + 8);
                                } else if (t == 0x30A6) {
                                    if (bAdvance) m_nNext++;
                                    return (char) 0x30F4;
                                }
                            }
                            // When U+FF9F follows and t lies from U+30CF to U+30DB, the value
                            // rises by 2.
                            if (c1 == 0xFF9F && t > 0x30ce && t < 0x30dc
                                    && m_lookupH2FVoiceMark[t - 0x30A6] != 0) {
                                if (bAdvance) m_nNext++;
                                return (char) (t + 2);
                            }
                        }
                        return t;
                    } else if (c > 0xFF9F) {
                        if (c < 0xFFDD) {
                            // The index is c - 0xFFA0, and a zero entry leaves the character
                            // unchanged.
                            char t = m_lookupH2Fffa0_ffdc[c - 0xFFA0];
                            return (t == 0) ? c : t;
                        } else if (c > 0xFFE7 && c < 0xFFEF)
                            return m_lookupH2Fffe8_ffee[c - 65512];
                    }
                }

                return c;
            }
            case eFoldCZone: {
                // Only characters above U+FF00 are folded; the ranges and tables match the other
                // two modes.
                char c = m_chars[m_nNext];
                if (bAdvance)
                    m_nNext++;

                // CZone: fold Uff?? chars, all others as is.
                if (c > 0xFF00) {
                    // This uses the same 0xFEE0 shift as half-width mode, taking U+FF01 through
                    // U+FF5E down to ASCII.
                    if (c < 0xFF5F)
                        return (char) (c - 65248);
                    else if (c > 0xFF60) {
                        // 65377 is 0xFF61, so U+FF61 reads index 0.
                        if (c < 0xFFA0)
                            return m_lookupH2Fff61_ff9f[c - 65377];
                        else if (c > 0xFF9F) {
                            if (c < 0xFFDD) {
                                // 65440 is 0xFFA0, the start of this table's range.
                                char t = m_lookupH2Fffa0_ffdc[c - 65440];
                                return (t == 0) ? c : t;
                            } else if (c > 0xFFDF) {
                                // 65504 (0xFFE0) and 65512 (0xFFE8) are the base code points of
                                // the two tables.
                                if (c < 0xFFE7)
                                    return m_lookupF2Hffe0_ffe6[c - 65504];
                                else if (c > 0xFFE7 && c < 0xFFEF)
                                    return m_lookupH2Fffe8_ffee[c - 65512];
                            }
                        }
                    }
                }

                return c;
            }
            default:
                break; // Other alternatives not yet implemented
        }

        // This is reached only when m_eFoldOptions matches no case.
        return 0;
    }


    /**
     * getNextChar
     *
     * @return char
     */
    public char getNextChar() {
        return getNextChar(true);
    }


    /**
     * getNextCharWithoutAdvance
     *
     * @return char
     */
    public char getNextCharWithoutAdvance() {
        // Passing false keeps m_nNext in place and skips the look-ahead steps that consume a
        // following sound mark or store a pending voice mark.
        return getNextChar(false);
    }


    /**
     * init
     *
     * @param chars String
     */
    public void init(String chars) {
        // Copies the string into a new array and reads it from 0 to its length.
        init(chars.toCharArray(), 0, chars.length());
    }


    /**
     * Iterates through a CharBuffer.
     */
    public StringIterator init(CharBuffer from) {
        // The limit comes from from.length(), not from the size of the array.
        m_chars = from.getChars();
        m_nNext = 0;
        m_nLength = from.length();
        m_cVoiceMark = 0;
        m_bVoiceMark = false;
        return this;
    }

    /**
     * init
     *
     * @param chars CharBuffer
     * @param start int
     * @param limit int
     */
    public void init(CharBuffer chars, int start, int limit) {
        // start and limit are absolute indices into the buffer's array.
        m_chars = chars.getChars();
        m_nNext = start;
        m_nLength = limit;
        m_cVoiceMark = 0;
        m_bVoiceMark = false;
    }

    /**
     * init
     *
     * @param chars char[]
     * @param start int
     * @param limit int
     */
    public void init(char[] chars, int start, int limit) {
        m_chars = chars;
        m_nNext = start;
        m_nLength = limit;
        m_cVoiceMark = 0;
        m_bVoiceMark = false;
    }

    /**
     * Iterate through a byte array. All bytes are converted to chars
     * by treating them as unsigned low-order bytes.
     */
    public void init(byte[] buf, int start, int limit) {
        // Copies only the range into a new array starting at 0; for example start=4 and limit=10
        // give 6 chars at 0 through 5. The & 0x00FF mask keeps bytes unsigned, so -1 becomes
        // U+00FF.
        int needed_len = limit - start;
        m_chars = new char[needed_len];

        for (int i = 0; i < needed_len; i++) {
            m_chars[i] = (char) (buf[start + i] & 0x00FF);
        }

        m_nNext = 0;
        m_nLength = needed_len;
        m_cVoiceMark = 0;
        m_bVoiceMark = false;
    }


    //------ End iterators ------


    public void restart() {
        // Rewinds to index 0 whatever start was given to init, and leaves any pending voice mark
        // as it is.
        m_nNext = 0;
    }
}
