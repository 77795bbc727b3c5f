package com.f1j.util;

import java.util.Comparator;

/** Compares strings (character arrays) by a multi-pass sort over primary, secondary and tertiary (case and width) weights. */
public class StringComparator extends LocaleObj implements WeightConstants {
    /**
     * Weight layout: bits 0-16 hold the primary weight, bits 17-25 the secondary and bits 26-30
     * the tertiary. Bit 31 marks a compression (bit 30 clear) or a multi-pass sequence (bit 30
     * set).
     */
    public WeightTable    m_wt;
    public Info           m_info0;
    public Info           m_info1;
    public PreparsedInfo  m_preparsedInfo;
    public int []         m_latin1Table;
    public int []         m_localTable;
    public char           m_chLocalTableMin;
    public char           m_chLocalTableMax;


    protected StringComparator(int nObjType, Group group, int nLCIDFormat, int nLCIDUI) {
        super(nObjType, nLCIDFormat, nLCIDUI);
        init(group, nLCIDFormat, nLCIDUI);
    }

    protected StringComparator(Group group, int nLCIDFormat, int nLCIDUI) {
        this(s_nObjType, group, nLCIDFormat, nLCIDUI);
    }
    protected StringComparator() {
        this(s_nObjType, null, 0, 0);
    }
    public void init(Group group, int nLCIDFormat, int nLCIDUI) {
        m_lcidFormat   = nLCIDFormat;
        m_lcidUI       = nLCIDUI;
        // With nLCIDFormat 0 no tables are loaded, so m_wt and the Info objects stay null and
        // every compare fails. The no-argument constructor leaves the object in this state.
        if (nLCIDFormat != 0) {
            m_wt           = WeightTable.getWeightTable(group, nLCIDFormat);
            m_info0        = new Info();
            m_info1        = new Info();
            m_preparsedInfo= new PreparsedInfo();
            m_latin1Table  = m_wt.m_latin1SortTable;
            m_localTable   = m_wt.m_localSortTable;
            m_chLocalTableMin   = m_wt.m_chLocalTableMin;
            m_chLocalTableMax   = m_wt.m_chLocalTableMax;
        }
    }

    public static StringComparator getStringComparator(Group group, int nLCIDFormat, int nLCIDUI) {
        // The constructor already ran init with zero ids, which only stores them. This call loads
        // the tables.
        StringComparator sc = new StringComparator();
        sc.init(group, nLCIDFormat, nLCIDUI);
        return sc;
    }

    public static int getObjType() {
        return s_nObjType;
    }

    /** Parses text and stores the parsed sort sequence in a preparsed info object. */
    public final boolean preparse(char [] chText, int nLength, boolean checkWildcard) {
        return preparse(chText, 0, nLength, checkWildcard);
    }

    /** Parses text and stores the parsed sort sequence in a preparsed info object. */
    public boolean preparse(char [] chText, int nStart, int nLength, boolean checkWildcard) {
        // The pattern is loaded into m_info0. PreparsedInfo.init copies its weights out before
        // m_info0 is reused.
        m_info0.init(chText, nStart, nLength);
        return m_preparsedInfo.init(this, checkWildcard);
    }

    /** Compares the given text to the text stored in the preparsed info object. */
    public final int compareToPreparsed(char [] chText, int nLength, boolean ignoreCase) {
        return compareToPreparsed(chText, 0, nLength, ignoreCase);
    }

    /** Compares the given text to the text stored in the preparsed info object. */
    public int compareToPreparsed(char [] chText, int nStart, int nLength, boolean ignoreCase) {
        // This overwrites whatever text is loaded in m_info0. The pattern survives because its
        // weights were copied into m_preparsedInfo. All calls share this instance state, so one
        // comparator must not serve two threads at once.
        m_info0.init(chText, nStart, nLength);
        m_info0.start();
        m_preparsedInfo.start();

        // Only the sign of the result is meaningful. Differences of masked weights are returned,
        // and these fit in an int.
        while (_nextWeight(m_info0)) {
            // Keep only the primary weight. Zero means positionless, and it is skipped on both
            // sides so it cannot shift the alignment of primaries.
            m_info0.m_nNextWeight &= 0x1ffff;

            if (m_info0.m_nNextWeight == 0) continue;

            // get next weight from preparsed expression info, skipping any that are positionless
            do {
                // The text still has a primary but the pattern has run out, so the text sorts
                // after it.
                if (_nextWeight(m_preparsedInfo) == false)
                    return 1;
            } while ((m_preparsedInfo.m_nNextWeight &= 0x1ffff) == 0);

            // compare primary weights
            if (m_info0.m_nNextWeight != m_preparsedInfo.m_nNextWeight)
                return m_info0.m_nNextWeight - m_preparsedInfo.m_nNextWeight;
        }

        // skip all positionless weights and primary zero weights
        while (_nextWeight(m_preparsedInfo))
            if ((m_preparsedInfo.m_nNextWeight & 0x1ffff) != 0)
                return -1;

        // Compare second pass - Different for French vs. rest of world.
        // French collation uses diacritics starting at the right hand rather than left hand of characters
        if (m_wt.m_eCollationType == 1) {
            // start from the end backwards
            m_info0.startBackwards();
            m_preparsedInfo.startBackwards();

            int wStr, wPattern;
            while ((wStr = nextSecondaryFrench(m_info0)) != 0)
                if ((wPattern = nextSecondaryFrench(m_preparsedInfo)) != wStr)
                    return wStr - wPattern;

            // The pattern still has secondaries left, so the text sorts first.
            if ((nextSecondaryFrench(m_preparsedInfo)) != 0)
                return -1;
        } else { // for all non-french languages, compare second pass forward from the start of the string
            m_info0.start();
            m_preparsedInfo.start();

            int wStr, wPattern;
            while ((wStr = nextSecondary(m_info0)) != 0)
                if ((wPattern = nextSecondary(m_preparsedInfo)) != wStr)
                    return wStr - wPattern;

            // compare for pattern remainder
            if ((nextSecondary(m_preparsedInfo)) != 0)
                return -1;
        }

        // third pass - case and width considerations
        if (ignoreCase) {
            m_info0.start();
            m_preparsedInfo.start();

            int wStr, wPattern;
            while ((wStr = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info0))) != 0)
                if ((wPattern = WeightTableBase.foldCaseAndWidth(nextTertiary(m_preparsedInfo))) != wStr)
                    return wStr - wPattern;

            if ((WeightTableBase.foldCaseAndWidth(nextTertiary(m_preparsedInfo))) != 0)
                    return -1;
        } else { // distinguish case and width
            m_info0.start();
            m_preparsedInfo.start();

            int wStr, wPattern;
            // Tertiary values reach 0x7c000000, and the difference of two such values still fits
            // in an int, so the subtraction keeps its sign.
            while ((wStr = nextTertiary(m_info0)) != 0)
                if ((wPattern = nextTertiary(m_preparsedInfo)) != wStr)
                    return wStr - wPattern;

            if ((nextTertiary(m_preparsedInfo)) != 0)
                    return -1;
        }
        // The result is 0 only when all three passes match.
        return 0;
    }

    /** Compares chText0 with chText1. */
    public final int compare(char [] chText0, int nLength0, char [] chText1, int nLength1, boolean ignoreCase) {
        return compare(chText0, 0, nLength0, chText1, 0, nLength1, ignoreCase);
    }

    // CRC16 lookup table, indexed by nibble
    protected static int [] s_CRCTable = {
            0x0000,0xcc01,0xd801,0x1400,0xf001,0x3c00,0x2800,0xe401,
            0xa001,0x6c00,0x7800,0xb401,0x5000,0x9c01,0x8801,0x4400
        };

    // CRC16 calculated over the primary weights, with the string length in the upper bits
    // note that this function is NOT collation independent, so not valid when the locale has changed
    public int hashCode(char [] chText, int nLength) {
        // Each weight's primary is fed in as four bytes, high byte first. Because the primary fits
        // in 17 bits, the first byte is always 0 and the second is at most 1.
        int nHashCode = 0;
        m_info0.init(chText, 0, nLength);
        m_info0.start();
        while (_nextWeight(m_info0)) 
            for (int i = 0; i < 4; i++) {
                // For example, primary 0x14E00 gives the bytes 0x00, 0x01, 0x4E and 0x00.
                int w = (m_info0.m_nNextWeight & 0x1ffff) >>> (8*(3-i)) & 255;
                // Each byte is folded in as two nibbles, low then high, which keeps the running
                // value within 16 bits.
                int crc = ((nHashCode >> 4) & 0xfff) ^ s_CRCTable[nHashCode & 0x0f] ^ s_CRCTable[w & 0x0f];        // low nibble
                nHashCode = ((crc >> 4) & 0xfff) ^ s_CRCTable[crc & 0x0f] ^ s_CRCTable[(w >> 4) & 0x0f];          // high nibble
            }
        // The CRC takes bits 0-15, so the length goes in bits 24-31. Only the low 8 bits of the
        // length survive: length 5 gives 0x05000000, and length 261 gives the same top byte. A
        // length of 128 or more sets the sign bit.
        return nHashCode | (nLength << 24);
    }

    /** Compares chText0 with chText1. */
    public int compare(char [] chText0, int nStart0, int nLength0, char [] chText1, int nStart1, int nLength1, boolean ignoreCase) {
        m_info0.init(chText0, nStart0, nLength0);
        m_info1.init(chText1, nStart1, nLength1);
        m_info0.start();
        m_info1.start();

        while (_nextWeight(m_info0)) {
            if ( (m_info0.m_nNextWeight &= 0x1ffff) == 0) continue;

            // get next weight from the second text, skipping any that are positionless
            do {
                if (_nextWeight(m_info1) == false)
                    return 1;
            } while ((m_info1.m_nNextWeight &= 0x1ffff) == 0);

            // compare primary weights
            if (m_info0.m_nNextWeight != m_info1.m_nNextWeight)
                return m_info0.m_nNextWeight - m_info1.m_nNextWeight;
        }

        // skip all positionless weights and primary zero weights
        while (_nextWeight(m_info1))
            if ((m_info1.m_nNextWeight & 0x1ffff) != 0)
                return -1;

        // Compare second pass - Different for French vs. rest of world.
        // French collation uses diacritics starting at the right hand rather than left hand of characters
        if (m_wt.m_eCollationType == 1) {
            // start from the end backwards
            m_info0.startBackwards();
            m_info1.startBackwards();

            int wStr, wPattern;
            while ((wStr = nextSecondaryFrench(m_info0)) != 0)
                if ((wPattern = nextSecondaryFrench(m_info1)) != wStr)
                    return wStr - wPattern;

            if ((nextSecondaryFrench(m_info1)) != 0)
                return -1;
        } else { // for all non-french languages, compare second pass forward from the start of the string
            m_info0.start();
            m_info1.start();

            int wStr, wPattern;
            while ((wStr = nextSecondary(m_info0)) != 0)
                if ((wPattern = nextSecondary(m_info1)) != wStr)
                    return wStr - wPattern;

            // compare for pattern remainder
            if ((nextSecondary(m_info1)) != 0)
                return -1;
        }

        // third pass - case and width considerations
        if (ignoreCase) {
            m_info0.start();
            m_info1.start();

            int wStr, wPattern;
            while ((wStr = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info0))) != 0)
                if ((wPattern = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1))) != wStr)
                    return wStr - wPattern;

            if ((WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1))) != 0)
                return -1;
        } else { // distinguish case and width
            m_info0.start();
            m_info1.start();

            int wStr, wPattern;
            while ((wStr = nextTertiary(m_info0)) != 0)
                if ((wPattern = nextTertiary(m_info1)) != wStr)
                    return wStr - wPattern;

            if ((nextTertiary(m_info1)) != 0)
                return -1;
        }
        return 0;
    }

    /** Performs a single pass comparison. nPass values are 0 (primary), 1 (secondary) and
     * 2 (tertiary). */
    public final int multiPassCompare(int nPass, char [] chText0, int nLength0, char [] chText1, int nLength1, boolean ignoreCase) {
        return multiPassCompare(nPass, chText0, 0, nLength0, chText1, 0, nLength1, ignoreCase);
    }

    /** Performs a single pass comparison. nPass values are 0 (primary), 1 (secondary) and
     * 2 (tertiary). */
    public int multiPassCompare(int nPass, char [] chText0, int nStart0, int nLength0, char [] chText1, int nStart1, int nLength1, boolean ignoreCase) {
        // The assert runs only when assertions are enabled. Other nPass values reach the default
        // case and return 0.
        assert(nPass >= 0 && nPass <= 2);

        m_info0.init(chText0, nStart0, nLength0);
        m_info1.init(chText1, nStart1, nLength1);

        // Each pass runs alone and does not check earlier passes. A full ordering needs passes 0,
        // 1 and 2 in turn, stopping at the first nonzero result.
        switch(nPass) {
            case 0 : { // primary
                m_info0.start();
                m_info1.start();

                while (_nextWeight(m_info0)) {
                    if ( (m_info0.m_nNextWeight &= 0x1ffff) == 0) continue;

                    // get next weight from the second text, skipping any that are positionless
                    do {
                        if (_nextWeight(m_info1) == false)
                            return 1;
                    } while ((m_info1.m_nNextWeight &= 0x1ffff) == 0);

                    if (m_info0.m_nNextWeight != m_info1.m_nNextWeight)
                        return m_info0.m_nNextWeight - m_info1.m_nNextWeight;
                }
                while (_nextWeight(m_info1))
                    if ((m_info1.m_nNextWeight & 0x1ffff) != 0)
                        return -1;
                }
                break;

            case 1 : // secondary
                // Compare second pass - Different for French vs. rest of world.
                // French collation uses diacritics starting at the right hand rather than left hand of characters
                if (m_wt.m_eCollationType == 1) {
                    // start from the end backwards
                    m_info0.startBackwards();
                    m_info1.startBackwards();

                    int wStr, wPattern;
                    while ((wStr = nextSecondaryFrench(m_info0)) != 0)
                        if ((wPattern = nextSecondaryFrench(m_info1)) != wStr)
                            return wStr - wPattern;

                    if ((nextSecondaryFrench(m_info1)) != 0)
                        return -1;
                } else { // for all non-french languages, compare second pass forward from the start of the string
                    m_info0.start();
                    m_info1.start();

                    int wStr, wPattern;
                    while ((wStr = nextSecondary(m_info0)) != 0)
                        if ((wPattern = nextSecondary(m_info1)) != wStr)
                            return wStr - wPattern;

                    // compare for pattern remainder
                    if ((nextSecondary(m_info1)) != 0)
                        return -1;
                }
                break;

            case 2 : // tertiary
                if (ignoreCase) { // ignore case?
                    m_info0.start();
                    m_info1.start();

                    int wStr, wPattern;
                    while ((wStr = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info0))) != 0)
                        if ((wPattern = WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1))) != wStr)
                            return wStr - wPattern;

                    if ((WeightTableBase.foldCaseAndWidth(nextTertiary(m_info1))) != 0)
                        return -1;
                } else { // distinguish case and width
                    m_info0.start();
                    m_info1.start();

                    int wStr, wPattern;
                    while ((wStr = nextTertiary(m_info0)) != 0)
                        if ((wPattern = nextTertiary(m_info1)) != wStr)
                            return wStr - wPattern;

                    if ((nextTertiary(m_info1)) != 0)
                        return -1;
                }
                break;

            default:
                break;
        }
        return 0;
    }

    /** Get next secondary - used for the second pass of the collation algorithm
     * Use for NON-French collation */
    public int nextSecondary(Info info) {
        // Between calls, info.m_nNextWeight holds one weight of lookahead. Zero means nothing is
        // buffered, which is also the state start() leaves.
        int w = 0;

        while (true) {
            // if no more w's in the expression, or we reached EOS
            if (info.m_nNextWeight == 0)
                if (_nextWeight(info)) continue;
                else return 0;

            w = info.m_nNextWeight & 0x3fe0000; // grab the secondary w
            if (_nextWeight(info) && ((info.m_nNextWeight & 0x1ffff) == 0)) {
                // handle embedded conditionals with positionless w's
                if ((w == 0x400000) && ((info.m_nNextWeight & 0x3fe0000) != 0)) {
                    w = info.m_nNextWeight & 0x3fe0000;
                    _nextWeight(info);
                }
            }

            // Zero secondaries are skipped, so 0 is returned only at the end of the text. The
            // comparison loops rely on 0 as their terminator.
            if (w != 0)
                return w;
        }
    }

    // same as above, for preparsed text
    public int nextSecondary(PreparsedInfo info) {
        int w = 0;

        while (true) {
            // if no more w's in the expression, or we reached EOS
            if (info.m_nNextWeight == 0)
                if (_nextWeight(info)) continue;
                else return 0;

            w = info.m_nNextWeight & 0x3fe0000; // grab the secondary w

            if (_nextWeight(info) && ((info.m_nNextWeight & 0x1ffff) == 0)) {
                // handle embedded conditionals with positionless w's
                if ((w == 0x400000) && ((info.m_nNextWeight & 0x3fe0000) != 0)) {
                    w = info.m_nNextWeight & 0x3fe0000;
                    _nextWeight(info);
                }
            }

            if (w != 0)
                return w;
        }
    }

    // Get next secondary in french
    public int nextSecondaryFrench(Info info) {
        int w = 0;

        while (true) {
            // if no more w's in the expression, or we reached EOS
            if (info.m_nNextWeight == 0)
                if (_nextWeightBackwards(info)) continue;
                else return 0;

            w = info.m_nNextWeight;
            // Walking backwards, the positionless weight is met before the weight it follows. If
            // the preceding weight has secondary 0x400000, that weight is skipped, so the pair
            // yields the positionless secondary once, as in nextSecondary.
            if (_nextWeightBackwards(info) && ((w & 0x1ffff) == 0)) {
                // handle embedded conditionals with positionless w's
                if (((w &= 0x3fe0000) != 0) && ((info.m_nNextWeight & 0x3fe0000) == 0x400000))
                    _nextWeightBackwards(info);
            }

            w &= 0x3fe0000;
            if (w != 0)
                return w;
        }
    }

    // Get next secondary in french
    public int nextSecondaryFrench(PreparsedInfo info) {
        int w = 0;

        while (true) {
            // if no more w's in the expression, or we reached EOS
            if (info.m_nNextWeight == 0)
                if (_nextWeightBackwards(info)) continue;
                else return 0;

            w = info.m_nNextWeight;
            if (_nextWeightBackwards(info) && ((w & 0x1ffff) == 0)) {
            // handle embedded conditionals with positionless w's
                if (((w &= 0x3fe0000) != 0) && ((info.m_nNextWeight & 0x3fe0000) == 0x400000))
                    _nextWeightBackwards(info);
            }

            w &= 0x3fe0000;
            if (w != 0)
                return w;
        }
    }

    /** Get next tertiary - used for the third pass of the collation algorithm */
    public int nextTertiary(Info info) {
        // This uses the same lookahead and pairing as nextSecondary. When a pair is merged, the
        // positionless weight is consumed but the first weight's tertiary is kept.
        int w = 0;

        while (true) {
            // if no more w's in the expression, or we reached EOS
            if (info.m_nNextWeight == 0)
                if (_nextWeight(info)) continue;
                else return 0;

            w = info.m_nNextWeight;
            if (_nextWeight(info) && ((info.m_nNextWeight & 0x1ffff) == 0)) {
                // handle embedded conditionals with positionless w's
                if (((w & 0x3fe0000) == 0x400000) && ((info.m_nNextWeight & 0x3fe0000) != 0))
                    _nextWeight(info);
            }

            w &= 0x7c000000;
            if (w != 0)
                return w;
        }
    }

    // same as above, for preparsed text
    public int nextTertiary(PreparsedInfo info) {
        int w = 0;

        while (true) {
            // if no more w's in the expression, or we reached EOS
            if (info.m_nNextWeight == 0)
                if (_nextWeight(info)) continue;
                else return 0;

            w = info.m_nNextWeight;
            if (_nextWeight(info) && ((info.m_nNextWeight & 0x1ffff) == 0)) {
                // handle embedded conditionals with positionless w's
                if (((w & 0x3fe0000) == 0x400000) && ((info.m_nNextWeight & 0x3fe0000) != 0))
                    _nextWeight(info);
            }

            w &= 0x7c000000;
            if (w != 0)
                return w;
        }
    }

    /** Gets the next weight from a string, expanding multi-pass sequences and compressions.
     * Returns false at end of string. */
    public boolean _nextWeight(Info info) {
        // still within a multipass sequence?
        if (info.m_nSequencePos < info.m_nSequenceEnd) {
            // Sequence entries are returned as stored, without checking bit 31.
            info.m_nNextWeight = m_wt.m_sortSequences[info.m_nSequencePos++];
            return true;
        }

        // Empty text (nLength 0) returns false on the first call.
        if (info.m_nPos >= info.m_nEnd) {
            info.m_nNextWeight = 0;
            return false;
        } // end of string

        char ch;
        int [] weights;
        // look up the weight of the next character
        ch = info.m_chars[info.m_nPos++];
        if (ch < 256) {
            info.m_nNextWeight = m_latin1Table[ch];
        } else if (ch <= m_chLocalTableMax && ch >= m_chLocalTableMin) {
            info.m_nNextWeight = m_localTable[ch - m_chLocalTableMin];
        } else {
            // The 16-bit character range splits into 64 blocks of 1024 characters, selected by ch
            // >>> 10.
            weights = m_wt.m_sortTable[ch >>> 10];
            // A character with no table block gets a made-up weight whose primary is ch | 0x10000.
            // Such characters therefore sort by code point, above every primary below 0x10000. For
            // example, 0x4E00 gives 0x8414E00, with primary 0x14E00.
            info.m_nNextWeight = (weights != null) ? weights[ch & 0x3ff] : ch | 0x10000 | 0x400000 | 0x8000000;
        }

        // see if this means we're entering a multi-pass sequence or compression
        if ((info.m_nNextWeight & 0x80000000) != 0) {

            // a compression: check if the following characters complete it
            if ((info.m_nNextWeight & 0x40000000) == 0) {
                assert (info.m_nNextWeight & 0x20000000) != 0;
                // At the end of the text the following character reads as 0 for matching.
                char chNext0 = (info.m_nPos >= info.m_nEnd) ? (char)0 : info.m_chars[info.m_nPos];
                // The value 0xFFFF marks the second following character as not yet read. It is
                // fetched only for two-character candidates.
                char chNext1 = (char)0xFFFF;
                int nCompression = info.m_nNextWeight & 0xFFFF;
                do {
                    // The value 0xFFFF0000 ends the candidate list with no match. The entry after
                    // the terminator holds the character's own weight.
                    if ((info.m_nNextWeight = m_wt.m_compressions[nCompression]) == 0xFFFF0000)
                        break;
                    else if ((info.m_nNextWeight & 0xFFFF) == 0xFFFF) {
                        nCompression++;
                        if ((m_wt.m_compressions[nCompression] & 0xFFFF) == chNext0) {
                            if (chNext1 == 0xFFFF)
                                chNext1 = (info.m_nPos + 1 >= info.m_nEnd) ? 0 : info.m_chars[info.m_nPos + 1];
                            if ((m_wt.m_compressions[nCompression] >>> 16) == chNext1) {
                                info.m_nPos += 2;
                                break;
                            }
                        }
                    } else if ((info.m_nNextWeight & 0xFFFF) == chNext0) {
                        info.m_nPos++;
                        break;
                    }
                    // The high 16 bits of a candidate entry link to the next candidate to try.
                    nCompression = info.m_nNextWeight >>> 16;
                }
                while (true);

                // skip to the relative weights for the character represented by this compression
                nCompression++;
                // The entry after the matched candidate, or after the terminator, is returned as
                // is. It is not expanded further even if its bit 31 is set.
                info.m_nNextWeight = m_wt.m_compressions[nCompression];
                return true;
            }

            // start dealing out the weights in the multi-pass sequence
            info.m_nSequencePos = info.m_nNextWeight & 0xFFFF;
            // Bits 16-20 give the sequence length (0 to 31). For example, 0xC0030010 starts at
            // index 0x10 with end 0x13, and returns entries 0x10, 0x11 and 0x12 over three calls.
            info.m_nSequenceEnd = info.m_nSequencePos + ((info.m_nNextWeight & 0x1F0000) >>> 16);
            // The first weight of the sequence is returned now. The rest come from the branch at
            // the top while m_nSequencePos is below m_nSequenceEnd.
            info.m_nNextWeight = m_wt.m_sortSequences[info.m_nSequencePos++];
        }
        return true;

    }

    /** Gets the next stored weight of the preparsed text. Returns false at the end. */
    public boolean _nextWeight(PreparsedInfo info) {
        // The preparsed weights are already expanded, so no table lookup is needed.
        if (info.m_nPos >= info.m_nEnd) {
            info.m_nNextWeight = 0;
            return false;
        }
        else {
            info.m_nNextWeight = info.m_weights[info.m_nPos++];
            return true;
        }
    }

    /** Gets the next weight from a string going backwards, expanding multi-pass sequences and compressions.
     * Returns false at the start of the string. */
    public boolean _nextWeightBackwards(Info info) {
        // still within a multipass sequence?
        if (info.m_nSequencePos > info.m_nSequenceEnd) {
            info.m_nNextWeight = m_wt.m_sortSequences[info.m_nSequencePos--];
            return true;
        }

        // start of string reached?
        if (info.m_nPos < info.m_nStart) {
            info.m_nNextWeight = 0;
            return false;
        }

        char ch;
        int [] weights;

        // look up the weight of the previous character
        ch  = info.m_chars[info.m_nPos--];
        if (ch < 256) {
            info.m_nNextWeight = m_latin1Table[ch];
        }
        else if (ch <= m_chLocalTableMax && ch >= m_chLocalTableMin) {
            info.m_nNextWeight = m_localTable[ch - m_chLocalTableMin];
        } else {
            weights = m_wt.m_sortTable[ch >>> 10];
            info.m_nNextWeight = (weights != null) ? weights[ch & 0x3ff] : ch | 0x10000 | 0x400000 | 0x8000000;
        }

        // see if this means we're entering a multi-pass sequence or compression
        if ((info.m_nNextWeight & 0x80000000) != 0) {
            // a compression: check if the neighbouring characters complete it
            if ((info.m_nNextWeight & 0x40000000) == 0) {
                assert (info.m_nNextWeight & 0x20000000) != 0;
                // Here the neighbouring character is the one before the current position.
                char chNext0 = (info.m_nPos < info.m_nStart) ? (char)0 : info.m_chars[info.m_nPos];
                char chNext1 = (char)0xFFFF;
                int nCompression = info.m_nNextWeight & 0xFFFF;

                do {
                    if ((info.m_nNextWeight = m_wt.m_compressions[nCompression]) == 0xFFFF0000)
                        break;
                    else if ((info.m_nNextWeight & 0xFFFF) == 0xFFFF) {
                        nCompression++;
                        if ((m_wt.m_compressions[nCompression] & 0xFFFF) == chNext0) {
                            if (chNext1 == 0xFFFF)
                                chNext1 = (info.m_nPos - 1 < info.m_nStart) ? 0 : info.m_chars[info.m_nPos - 1];
                            if ((m_wt.m_compressions[nCompression] >>> 16) == chNext1) {
                                info.m_nPos -= 2;
                                break;
                            }
                        }
                    }
                    else if ((info.m_nNextWeight & 0xFFFF) == chNext0) {
                        info.m_nPos--;
                        break;
                    }
                    nCompression = info.m_nNextWeight >>> 16;
                } while (true);

                // skip to the relative weights for the character represented by this compression
                nCompression++;
                info.m_nNextWeight = m_wt.m_compressions[nCompression];
                return true;
            }

            // start dealing out the weights in the multi-pass sequence, last one first
            info.m_nSequenceEnd = (info.m_nNextWeight & 0xFFFF) - 1;
            info.m_nSequencePos = info.m_nSequenceEnd + ((info.m_nNextWeight & 0x1F0000) >>> 16);
            info.m_nNextWeight = m_wt.m_sortSequences[info.m_nSequencePos--];
        }

        return true;
    }

    /** Gets the previous stored weight of the preparsed text. Returns false at the start. */
    public boolean _nextWeightBackwards(PreparsedInfo info) {
        if (info.m_nPos < 0) {
            info.m_nNextWeight = 0;
            return false;
        }
        else {
            info.m_nNextWeight = info.m_weights[info.m_nPos--];
            return true;
        }
    }

    public Comparator<CharBuffer> getCharBufferComparator(final boolean ignoreCase) {
        // Each comparison goes through the comparator's shared m_info0 and m_info1.
        Comparator<CharBuffer> cmp = new Comparator<CharBuffer>() {
            @Override
            public int compare(CharBuffer cb0, CharBuffer cb1) {
                return StringComparator.this.compare(cb0.getChars(), 0, cb0.length(), cb1.getChars(), 0, cb1.length(), ignoreCase);
            }
        };
        return cmp;
    }

    public Comparator<String> getJavaStringComparator(final boolean ignoreCase) {
        Comparator<String> cmp = new Comparator<String>() {
            @Override
            public int compare(String s0, String s1) {
                // Both strings are copied to char arrays on every comparison.
                return StringComparator.this.compare(s0.toCharArray(), 0, s0.length(), s1.toCharArray(), 0, s1.length(), ignoreCase);
            }
        };
        return cmp;
    }

    public static class Info {
        public char [] m_chars;
        public int m_nPos; public int m_nStart; public int m_nEnd;
        public int m_nSequencePos; public int m_nSequenceEnd; public int m_nNextWeight;

        public void init(char [] chars, int nStart, int nLength) {
            m_chars = chars;
            m_nStart = nStart;
            m_nEnd = nStart + nLength;
        }

        public void start() {
            // A zero sequence position and end mean no sequence is active.
            m_nSequencePos = 0;
            m_nSequenceEnd = 0;
            m_nPos         = m_nStart;
            m_nNextWeight  = 0;
        }

        public void startBackwards() {
            m_nSequencePos = 0;
            m_nSequenceEnd = 0;
            // For empty text starting at index 0, this gives -1, so the first backward read
            // returns false.
            m_nPos         = m_nEnd - 1;
            m_nNextWeight  = 0;
        }
    }

    public static class PreparsedInfo {
        public int [] m_weights;
        public int m_nPos;
        public int m_nEnd;
        public int m_nNextWeight;

        public boolean init(StringComparator sc, boolean bCheckWildcard) {
            // The wildcard weights are masked to 0x3ffffff, which is the primary and secondary
            // only, so tertiary bits are ignored when matching them.
            final int QUESTION = sc.m_latin1Table['?'] & 0x3ffffff;
            final int STAR     = sc.m_latin1Table['*'] & 0x3ffffff;

            Info info = sc.m_info0;
            // The array is sized from the end index, not the length, at twice that size. It is
            // reused across calls while large enough.
            if (m_weights == null || m_weights.length < info.m_nEnd)
                m_weights = new int[info.m_nEnd * 2];

            m_nEnd = 0;
            info.start();
            while(sc._nextWeight(info)) {
                if (bCheckWildcard) {
                    int nW = info.m_nNextWeight & 0x3ffffff;
                    // On finding a wildcard this returns true at once. m_weights and m_nEnd then
                    // hold only the weights before it.
                    if (nW == QUESTION || nW == STAR)
                        return true;
                }
                // Sequences can yield more weights than there are characters, so the array grows
                // by info.m_nEnd whenever it fills.
                if (m_nEnd >= m_weights.length) {
                    int [] newWeights = new int[m_nEnd + info.m_nEnd];
                    System.arraycopy(m_weights, 0, newWeights, 0, m_nEnd);
                    m_weights = newWeights;
                }
                m_weights[m_nEnd++] = info.m_nNextWeight;
            }
            return false;
        }

        public void start() {
            m_nPos        = 0;
            m_nNextWeight = 0;
        }

        public void startBackwards() {
            // For an empty pattern this gives -1, so the first backward read returns false.
            m_nPos = m_nEnd - 1;
            m_nNextWeight = 0;
        }
    }
    private static int s_nObjType = LocaleObj.getNextObjType();
}
