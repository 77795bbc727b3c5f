/*
 * Scans a character range with a cursor and matches numbers, hex and decimal integers, literal
 * strings and tokens by comparing per-character parse weights instead of raw characters. Each init
 * variant points m_chars at a range running from m_nNext to m_nLength and calls rebuildWeights.
 * rebuildWeights fills m_weights from the end back to the cursor and stores a zero weight at
 * m_nLength, so forward scans stop there. The clip methods test the text at m_nNext and, on a
 * match, advance past it and return true; most failures leave m_nNext where it was. Results go to
 * m_nInt, m_nShort, m_nDouble or m_nCount, and the match start goes to m_nFound for unclipToken;
 * the m_bMy flags record whether the arrays are owned or borrowed from another parser.
 */
package com.f1j.util;

public class StringParser
    implements ParseConstants
{
    public char[] m_chars;
    /**
     * Parse weight of each character, plus a zero weight at m_nLength; only the entries from
     * m_nStartWeight up to m_nLength are filled.
     */
    public short[] m_weights;
    public double m_nDouble;
    public StringParser m_next;
    /**
     * Start index of the last successful clipString, clipToken or clipTokenBeforeDigits match;
     * unclipToken returns the cursor here.
     */
    public int m_nFound;
    public int m_nInt;
    public boolean m_bFoundDecimal;
    public boolean m_bFoundThousands;
    public boolean m_bFoundExponent;
    /**
     * Exclusive end of the range being parsed; it can sit below m_chars.length when a sub-range or
     * sub-parse is active.
     */
    public int m_nLength;
    public int m_nNext;
    /**
     * Lowest index whose weight has been computed; weights are filled from the end downward, so
     * moving the cursor below this index needs checkWeights first.
     */
    public int m_nStartWeight;
    public short m_nShort;
    /**
     * Length of the run matched by the last clipRepeatingChar.
     */
    public int m_nCount;
    public WeightTableBase m_wt;
    /**
     * Weight array this parser allocated, kept so that it can be restored after m_weights has
     * borrowed another parser's array.
     */
    short[] m_myWeights;
    /**
     * True when m_chars was allocated here and may be overwritten by a later init; false when it
     * points at a caller's buffer.
     */
    boolean m_bMyChars;
    /**
     * True when m_weights is m_myWeights; false after copy or a shared rebuildWeights, so writes
     * would land in another parser's array.
     */
    boolean m_bMyWeights;
    
    /**
     * Sets only the weight table; init must supply characters before any clip or get call, since
     * m_weights is still null.
     */
    public StringParser(final WeightTableBase m_wt) {
        this.m_wt = m_wt;
    }
    
    public StringParser(final WeightTableBase m_wt, final CharBuffer charBuffer) {
        this.m_wt = m_wt;
        this.init(charBuffer);
    }
    
    public final void advance() {
        ++this.m_nNext;
    }
    
    public final boolean atEnd() {
        return this.m_nNext >= this.m_nLength;
    }
    
    public final void backup() {
        --this.m_nNext;
    }
    
    /**
     * Fills weights from m_nStartWeight down to the cursor after the cursor has moved below the
     * filled range, as restart does. Characters below 'a' are stored directly as their code; at
     * the first character at or above 'a', it steps back one place and hands all the remaining
     * positions to _checkWeights2.
     */
    public final void checkWeights() {
        while (this.m_nStartWeight > this.m_nNext) {
            final char c;
            if ((c = this.m_chars[--this.m_nStartWeight]) >= 'a') {
                ++this.m_nStartWeight;
                this._checkWeights2();
                break;
            }
            this.m_weights[this.m_nStartWeight] = (short)c;
        }
    }
    
    /**
     * Looks up every unfilled weight below m_nStartWeight in the weight table, down to the cursor.
     */
    protected final void _checkWeights2() {
        while (this.m_nStartWeight > this.m_nNext) {
            --this.m_nStartWeight;
            this.m_weights[this.m_nStartWeight] = this.m_wt.getParseWeight(this.m_chars[this.m_nStartWeight]);
        }
    }
    
    /**
     * Linear scan from the last element; an empty array never matches.
     */
    private boolean arrayContains(final short[] array, short n) {
        int i = array.length;
        while (i-- > 0) {
            if (array[i] == n) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads an identifier-like run: the first weight must be a letter or appear in the first
     * array, and later weights must be letters, digits or appear in the second array. For example,
     * if the second array holds a dot's weight, "ab.c1+" yields a token over "ab.c1" and stops
     * before '+'. At the end of the range it returns null without moving.
     */
    public StringToken clipStringToken(final short[] array, final short[] array2) {
        if (this.m_nNext >= this.m_nLength) {
            return null;
        }
        final int nStart = this.m_nNext;
        final short n = this.m_weights[this.m_nNext];
        if (this.m_wt.isLetter(n) || this.arrayContains(array, n)) {
            while (++this.m_nNext < this.m_nLength) {
                final short n2 = this.m_weights[this.m_nNext];
                if (!this.m_wt.isLetterOrDigit(n2) && !this.arrayContains(array2, n2)) {
                    break;
                }
            }
            // Token spans from nStart inclusive to the new cursor exclusive.
            return new StringToken(this, nStart, this.m_nNext);
        }
        this.m_nNext = nStart;
        return null;
    }
    
    /**
     * Drops the characters and resets the cursor and range, and takes back the parser's own weight
     * array so that no borrowed array stays referenced.
     */
    public final void clear() {
        this.m_chars = null;
        this.m_nStartWeight = 0;
        this.m_nLength = 0;
        this.m_nNext = 0;
        this.m_bMyChars = false;
        if (!this.m_bMyWeights) {
            this.m_weights = this.m_myWeights;
            this.m_bMyWeights = true;
        }
    }
    
    /**
     * No bounds check: at m_nLength it compares against the zero end weight.
     */
    public final boolean clipChar(final CharToken charToken) {
        if (this.m_weights[this.m_nNext] == charToken.m_nWeight) {
            ++this.m_nNext;
            return true;
        }
        return false;
    }
    
    public final boolean clipChar(final short n) {
        if (this.m_weights[this.m_nNext] == n) {
            ++this.m_nNext;
            return true;
        }
        return false;
    }
    
    /**
     * Consumes one or more digit weights; the scan relies on the end weight at m_nLength not being
     * a digit in the table.
     */
    public final boolean clipDigits() {
        if (this.m_wt.isDigit(this.m_weights[this.m_nNext])) {
            while (this.m_wt.isDigit(this.m_weights[++this.m_nNext])) {}
            return true;
        }
        return false;
    }
    
    /**
     * Indexed by weight minus 50 for weights 50 to 90; a -1 entry is not a digit and ends the
     * digit run.
     */
    static final long[] s_base32Digits;
    
    static {
        s_base32Digits = new long[] { 26L, 27L, 28L, 29L, 30L, 31L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L, 22L, 23L, 24L, 25L };
    }
    
    /**
     * Reads up to 14 weights, shifting 5 bits per digit into a long. It succeeds only when a -1
     * entry hit is weight 61 with at least one digit before it; it then reinterprets the bits as a
     * double and leaves the cursor just past that weight. Any other stop, including reaching 14
     * weights with no terminator, restores the cursor.
     */
    public final boolean clipBase32EncodedDouble() {
        final int nStart = this.m_nNext;
        final int n = nStart + 14;
        long n2 = 0L;
        while (this.m_nNext < n) {
            final short n3 = this.m_weights[this.m_nNext++];
            if (n3 < 50 || n3 > 90) {
                break;
            }
            final long n4 = StringParser.s_base32Digits[n3 - 50];
            if (n4 >= 0L) {
                n2 = (n2 << 5 | n4);
            }
            else {
                // m_nNext already points past the current weight, so m_nNext <= nStart + 1 means
                // no digit came before it.
                if (n3 != 61 || this.m_nNext <= nStart + 1) {
                    break;
                }
                this.m_nDouble = Double.longBitsToDouble(n2);
                return true;
            }
        }
        this.m_nNext = nStart;
        return false;
    }
    
    /**
     * The single-weight overloads pass 48 as the thousands separator; 48 is also the zero digit
     * weight, so no separator can ever match.
     */
    public final boolean clipDouble(final CharToken charToken) {
        return this.clipDouble((short)48, charToken.m_nWeight);
    }
    
    public final boolean clipDouble(final CharToken charToken, final CharToken charToken2) {
        return this.clipDouble(charToken.m_nWeight, charToken2.m_nWeight);
    }
    
    public final boolean clipDouble(final short n) {
        return this.clipDouble((short)48, n);
    }
    
    public final boolean clipDouble(final short n, final short n2) {
        return this.clipDouble(n, n2, false);
    }
    
    /**
     * n is the thousands separator weight, n2 the decimal separator weight, and b allows a letter
     * to follow the number. The cursor moves only on success, so every early return leaves it
     * unchanged. The scan needs no bounds checks because the zero end weight stops each loop.
     * Example with ',' and '.': "1,234.50E2" gives mantissa 12345 and decimal exponent i = -1 + 2
     * = 1, and the cursor ends just past the '2'.
     */
    public final boolean clipDouble(final short n, final short n2, final boolean b) {
        // At most 17 significant digits go into the long mantissa; each further integer digit only
        // raises the decimal exponent i.
        final int n3 = 17;
        this.m_bFoundExponent = false;
        this.m_bFoundDecimal = false;
        this.m_bFoundThousands = false;
        int nPos = this.m_nNext;
        short n4 = this.m_weights[nPos];
        if (n4 > 57 || n4 < 48) {
            // getChar returns '\0' past the end, which stops this skip.
            for (char char1 = this.getChar(nPos); char1 == ' ' || char1 == '\t' || char1 == '\u3000'; char1 = this.getChar(nPos)) {
                ++nPos;
            }
            n4 = this.m_weights[nPos];
        }
        final boolean b2 = n4 == 45;
        if (b2 || n4 == 43) {
            n4 = this.m_weights[++nPos];
        }
        // A number must start with a digit, or with the decimal separator followed by a digit, as
        // in ".5".
        if ((n4 > 57 || n4 < 48) && (n4 != n2 || !this.m_wt.isDigit(this.m_weights[nPos + 1]))) {
            return false;
        }
        int n5 = 0;
        int i = 0;
        long n6;
        // Leading zeros add nothing to the mantissa or the digit count, so "007" reads like "7".
        while (n4 == 48) {
            n4 = this.m_weights[++nPos];
        }
        if (n4 <= 57 && n4 >= 48) {
            ++n5;
            n6 = n4 - 48;
            while (true) {
                n4 = this.m_weights[++nPos];
                if (n4 <= 57 && n4 >= 48) {
                    if (++n5 <= n3) {
                        n6 = n6 * 10L + (n4 - 48);
                    }
                    else {
                        ++i;
                    }
                    continue;
                }
                // a thousands separator must follow a digit (or the previous separator by four places) and precede three digits
                if (n4 != n || (this.m_bFoundThousands ? (nPos < this.m_nNext + 4 || this.m_weights[nPos - 4] != n) : (nPos <= this.m_nNext || !this.m_wt.isDigit(this.m_weights[nPos - 1]))) || !this.m_wt.isDigit(this.m_weights[nPos + 1]) || !this.m_wt.isDigit(this.m_weights[nPos + 2]) || !this.m_wt.isDigit(this.m_weights[nPos + 3])) {
                    break;
                }
                this.m_bFoundThousands = true;
            }
        }
        else {
            n6 = 0L;
        }
        if (n4 == n2) {
            this.m_bFoundDecimal = true;
            // n7 is the first fraction digit; the scan first finds the end of the fraction, then
            // drops trailing zeros so that "2.500" adds only one fraction digit.
            int n7 = nPos + 1;
            do {
                n4 = this.m_weights[++nPos];
            } while (n4 <= 57 && n4 >= 48);
            int n8;
            for (n8 = nPos - 1; n8 >= n7 && this.m_weights[n8] == 48; --n8) {}
            // Each fraction digit lowers i by one. Zeros before any significant digit leave the
            // mantissa at zero but still lower i, so "0.005" gives mantissa 5 and i = -3.
            while (n7 <= n8 && n5 < n3) {
                n4 = this.m_weights[n7++];
                if (n4 == 48) {
                    if (n5 != 0) {
                        n6 *= 10L;
                        ++n5;
                    }
                }
                else {
                    n6 = n6 * 10L + (n4 - 48);
                    ++n5;
                }
                --i;
            }
        }
        // Weight 69 starts an exponent; the exponent must hold at least one digit, or the whole
        // number fails rather than stopping before it.
        if ((n4 = this.m_weights[nPos]) == 69) {
            this.m_bFoundExponent = true;
            n4 = this.m_weights[++nPos];
            final boolean b3 = n4 == 45;
            if (b3 || n4 == 43) {
                n4 = this.m_weights[++nPos];
            }
            if (n4 > 57 || n4 < 48) {
                return false;
            }
            int n9 = n4 - 48;
            while ((n4 = this.m_weights[++nPos]) <= 57 && n4 >= 48) {
                n9 = n9 * 10 + (n4 - 48);
            }
            if (b3) {
                n9 = -n9;
            }
            i += n9;
        }
        // The number is rejected if it runs straight into a letter (unless b is set), a second
        // decimal separator, weight 33, 58 or 95, or a combining character, so that such text is
        // not read as a number followed by something else.
        if (this.m_wt.isLetter(n4) && !b) {
            return false;
        }
        if (n4 == n2) {
            return false;
        }
        if (n4 == 33) {
            return false;
        }
        if (n4 == 58) {
            return false;
        }
        if (n4 == 95) {
            return false;
        }
        if (this.m_wt.isCombiningChar(n4)) {
            return false;
        }
        // The sign is applied to the mantissa, and the result is rejected if isValidNumber fails.
        this.m_nDouble = (b2 ? com.f1j.math.Math.pow10(-n6, i) : com.f1j.math.Math.pow10(n6, i));
        if (!com.f1j.math.Math.isValidNumber(this.m_nDouble)) {
            return false;
        }
        this.m_nNext = nPos;
        return true;
    }
    
    /**
     * Accepts a hex run only when its value lies in the inclusive range from n to n2; otherwise
     * the cursor is restored.
     */
    public final boolean clipHex(final int n, final int n2) {
        final int nStart = this.m_nNext;
        if (this._clipHex(-1) && this.m_nInt >= n && this.m_nInt <= n2) {
            return true;
        }
        this.m_nNext = nStart;
        return false;
    }
    
    /**
     * With a negative n it reads any number of hex digits and needs at least one; otherwise it
     * needs exactly n digits. Weights 48 to 57 give 0 to 9 and 65 to 70 give 10 to 15, so "1F"
     * yields 1 * 16 + 15 = 31.
     */
    protected final boolean _clipHex(final int n) {
        final int n2 = (n < 0) ? 1 : 0;
        final int n3 = (n2 != 0) ? Integer.MAX_VALUE : n;
        final int nStart = this.m_nNext;
        this.m_nInt = 0;
        short nInt;
        int n4;
        for (nInt = 0, n4 = 0; n2 != 0 || n4 < n3; ++n4) {
            // Post-increment reads one weight past the last digit in unbounded mode, which the
            // step back at the end undoes; fixed-count mode stops after n reads and needs no step
            // back.
            nInt = this.m_weights[this.m_nNext++];
            if (nInt <= 57 && nInt >= 48) {
                this.m_nInt = this.m_nInt * 16 + (nInt - 48);
            }
            else {
                if (nInt > 70 || nInt < 65) {
                    break;
                }
                this.m_nInt = this.m_nInt * 16 + (nInt - 65 + 10);
            }
        }
        final boolean b = (n2 != 0) ? (n4 > 0) : (n4 == n3);
        if (b) {
            if (n2 != 0) {
                --this.m_nNext;
            }
        }
        else {
            this.m_nNext = nStart;
        }
        return b;
    }
    
    public final boolean clipHex() {
        return this._clipHex(-1);
    }
    
    /**
     * Same range filter as clipHex, but for a signed decimal integer.
     */
    public final boolean clipInt(final int n, final int n2) {
        final int nStart = this.m_nNext;
        if (this.clipInt() && this.m_nInt >= n && this.m_nInt <= n2) {
            return true;
        }
        this.m_nNext = nStart;
        return false;
    }
    
    /**
     * Accepts an optional sign weight 45 or 43 followed by digits; a zero weight (end of range) in
     * either place fails. The value is built in an int with no overflow check, and the final step
     * back undoes the read past the last digit.
     */
    public final boolean clipInt() {
        int n = 0;
        final int nStart = this.m_nNext;
        short n2;
        // Precedence: fail if the first weight is zero, or if a sign is read and the next weight
        // is zero, or if the weight now held is not a digit.
        if ((n2 = this.m_weights[this.m_nNext++]) == 0 || ((n = ((n2 == 45) ? 1 : 0)) != 0 || n2 == 43) && (n2 = this.m_weights[this.m_nNext++]) == 0 || !this.m_wt.isDigit(n2)) {
            this.m_nNext = nStart;
            return false;
        }
        this.m_nInt = n2 - 48;
        short n3;
        while (this.m_wt.isDigit(n3 = this.m_weights[this.m_nNext++])) {
            this.m_nInt = this.m_nInt * 10 + (n3 - 48);
        }
        --this.m_nNext;
        if (n != 0) {
            this.m_nInt = -this.m_nInt;
        }
        return true;
    }
    
    public final boolean clipIntWithoutSign(final int n, final int n2) {
        final int nStart = this.m_nNext;
        if (this.clipIntWithoutSign() && this.m_nInt >= n && this.m_nInt <= n2) {
            return true;
        }
        this.m_nNext = nStart;
        return false;
    }
    
    /**
     * Like clipInt without a sign; the cursor ends just after the last digit.
     */
    public final boolean clipIntWithoutSign() {
        final int nStart = this.m_nNext;
        short n;
        if (this.m_wt.isDigit(n = this.m_weights[this.m_nNext++])) {
            this.m_nInt = n - 48;
            short n2;
            while (this.m_wt.isDigit(n2 = this.m_weights[this.m_nNext++])) {
                this.m_nInt = this.m_nInt * 10 + (n2 - 48);
            }
            --this.m_nNext;
            return true;
        }
        this.m_nNext = nStart;
        return false;
    }
    
    /**
     * Consumes every consecutive weight equal to the token's and records how many in m_nCount; it
     * returns false, and does not move, when there are none.
     */
    public final boolean clipRepeatingChar(final CharToken charToken) {
        final int nStart = this.m_nNext;
        while (this.m_weights[this.m_nNext] == charToken.m_nWeight) {
            ++this.m_nNext;
        }
        return (this.m_nCount = this.m_nNext - nStart) > 0;
    }
    
    public final boolean clipRepeatingChar(final short n) {
        final int nStart = this.m_nNext;
        while (this.m_weights[this.m_nNext] == n) {
            ++this.m_nNext;
        }
        return (this.m_nCount = this.m_nNext - nStart) > 0;
    }
    
    /**
     * Succeeds only if the parsed int survives narrowing to short unchanged; on a narrowing
     * failure the cursor stays past the digits.
     */
    public final boolean clipShort() {
        return this.clipInt() && (this.m_nShort = (short)this.m_nInt) == this.m_nInt;
    }
    
    /**
     * Returns -1 instead of false, so it cannot report a negative value. Digits are read only
     * within weights 48 to 57, and a run longer than four digits is rejected with the cursor
     * restored, which keeps the result within 9999 (for example "12345" gives -1).
     */
    public final short clipShortFast() {
        int n;
        short n2;
        while (true) {
            n = this.m_nNext;
            n2 = this.m_weights[this.m_nNext++];
            if (n2 < 48) {
                break;
            }
            if (n2 > 57) {
                break;
            }
            this.m_nShort = (short)(n2 - 48);
            while ((n2 = this.m_weights[this.m_nNext++]) >= 48 && n2 <= 57) {
                this.m_nShort = (short)(this.m_nShort * 10 + (n2 - 48));
            }
            --this.m_nNext;
            if (this.m_nNext - n > 4) {
                break;
            }
            return this.m_nShort;
        }
        this.m_nNext = n;
        return -1;
    }
    
    /**
     * Skips only ' ' and U+3000, not tabs or line breaks; clipWhiteSpace covers those.
     */
    public final void clipSpaces() {
        while (this.m_nNext < this.m_nLength && (this.m_chars[this.m_nNext] == ' ' || this.m_chars[this.m_nNext] == '\u3000')) {
            ++this.m_nNext;
        }
    }
    
    /**
     * Returns the start of the space run just before the cursor without moving the cursor.
     */
    public final int clipSpacesBackward() {
        int nPos;
        for (nPos = this.m_nNext; nPos > 0 && (this.m_chars[nPos - 1] == ' ' || this.m_chars[nPos - 1] == '\u3000'); --nPos) {}
        return nPos;
    }
    
    /**
     * Matches by parse weight, so any characters the table gives equal weights compare equal. An
     * empty string never matches, and a match records m_nFound before advancing.
     */
    public final boolean clipString(final String s) {
        final int length = s.length();
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (this.m_wt.getParseWeight(s.charAt(i)) != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    public final boolean clipString(final CharBuffer charBuffer) {
        final int length = charBuffer.getLength();
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (this.m_wt.getParseWeight(charBuffer.charAt(i)) != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    public final boolean clipString(final short[] array) {
        final int length = array.length;
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (array[i] != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    /**
     * Shifts the cursor by n, clamped so that it cannot go below zero, tries the match there, and
     * undoes the shift on failure. For example, with the cursor at 2 and n = -5, the match is
     * tried at 0.
     */
    public final boolean clipString(final short[] array, final int n) {
        final int n2 = (this.m_nNext + n >= 0) ? n : (-this.m_nNext);
        this.m_nNext += n2;
        if (this.clipString(array)) {
            return true;
        }
        this.m_nNext -= n2;
        return false;
    }
    
    public final boolean clipString(final StringToken stringToken) {
        return this.clipString(stringToken.m_weights);
    }
    
    public final boolean clipString(final StringToken stringToken, final int n) {
        return this.clipString(stringToken.m_weights, n);
    }
    
    /**
     * Like clipString, but it refuses a match whose last character and the character just after
     * the match are both symbols, so a symbol token is not cut out of a longer symbol run.
     * getWeightFromOffset gives 0 when the match ends at m_nLength.
     */
    public final boolean clipToken(final String s) {
        final int length = s.length();
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        if (this.m_wt.isSymbol(this.getWeightFromOffset(length)) && this.m_wt.isSymbol(this.m_wt.getParseWeight(s.charAt(length - 1)))) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (this.m_wt.getParseWeight(s.charAt(i)) != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    public final boolean clipToken(final String s, final int n) {
        final int n2 = (this.m_nNext + n >= 0) ? n : (-this.m_nNext);
        this.m_nNext += n2;
        if (this.clipToken(s)) {
            return true;
        }
        this.m_nNext -= n2;
        return false;
    }
    
    public final boolean clipToken(final CharBuffer charBuffer) {
        final int length = charBuffer.getLength();
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        if (this.m_wt.isSymbol(this.getWeightFromOffset(length)) && this.m_wt.isSymbol(this.m_wt.getParseWeight(charBuffer.charAt(length - 1)))) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (this.m_wt.getParseWeight(charBuffer.charAt(i)) != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    public final boolean clipToken(final CharBuffer charBuffer, final int n) {
        final int n2 = (this.m_nNext + n >= 0) ? n : (-this.m_nNext);
        this.m_nNext += n2;
        if (this.clipToken(charBuffer)) {
            return true;
        }
        this.m_nNext -= n2;
        return false;
    }
    
    public final boolean clipToken(final short[] array) {
        final int length = array.length;
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        if (this.m_wt.isSymbol(this.getWeightFromOffset(length)) && this.m_wt.isSymbol(array[length - 1])) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (array[i] != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    public final boolean clipToken(final short[] array, final int n) {
        final int n2 = (this.m_nNext + n >= 0) ? n : (-this.m_nNext);
        this.m_nNext += n2;
        if (this.clipToken(array)) {
            return true;
        }
        this.m_nNext -= n2;
        return false;
    }
    
    public final boolean clipToken(final StringToken stringToken) {
        return this.clipToken(stringToken.m_weights);
    }
    
    public final boolean clipToken(final StringToken stringToken, final int n) {
        final int n2 = (this.m_nNext + n >= 0) ? n : (-this.m_nNext);
        this.m_nNext += n2;
        if (this.clipToken(stringToken.m_weights)) {
            return true;
        }
        this.m_nNext -= n2;
        return false;
    }
    
    /**
     * Like clipToken(short[]), except that a digit after the match is accepted even when the table
     * also counts digits as symbols.
     */
    public final boolean clipTokenBeforeDigits(final short[] array) {
        final int length = array.length;
        if (length == 0) {
            return false;
        }
        if (this.m_nNext + length > this.m_nLength) {
            return false;
        }
        final short weightFromOffset = this.getWeightFromOffset(length);
        if (this.m_wt.isSymbol(weightFromOffset) && !this.m_wt.isDigit(weightFromOffset) && this.m_wt.isSymbol(array[length - 1])) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (array[i] != this.m_weights[this.m_nNext + i]) {
                return false;
            }
        }
        this.m_nFound = this.m_nNext;
        this.m_nNext += length;
        return true;
    }
    
    public final boolean clipTokenBeforeDigits(final StringToken stringToken) {
        return this.clipTokenBeforeDigits(stringToken.m_weights);
    }
    
    public final void clipWhiteSpace() {
        while (this.m_nNext < this.m_nLength && isWhiteSpace(this.m_chars[this.m_nNext])) {
            ++this.m_nNext;
        }
    }
    
    /**
     * Shares the other parser's characters and weights, including its cursor and filled range.
     * Both own flags are cleared, so the next rebuild or clear switches back to this parser's own
     * weight array instead of writing into the borrowed one.
     */
    public final void copy(final StringParser stringParser) {
        this.m_chars = stringParser.m_chars;
        this.m_nNext = stringParser.m_nNext;
        this.m_nLength = stringParser.m_nLength;
        this.m_weights = stringParser.m_weights;
        this.m_nStartWeight = stringParser.m_nStartWeight;
        this.m_bMyWeights = false;
        this.m_bMyChars = false;
    }
    
    /**
     * Compares only the unconsumed remainders, from the last position back to the first. With the
     * same weight table it compares weights directly; otherwise it runs the other parser's
     * characters through this table. Two empty remainders are equal.
     */
    public final boolean equalsSafeIgnoreCase(final StringParser stringParser) {
        final int i = this.m_nLength - this.m_nNext;
        if (i != stringParser.m_nLength - stringParser.m_nNext) {
            return false;
        }
        if (this.m_wt == stringParser.m_wt) {
            int n = i;
            do {
                if (n-- == 0) {
                    return true;
                }
            } while (this.m_weights[this.m_nNext + n] == stringParser.m_weights[stringParser.m_nNext + n]);
            return false;
        }
        int n2 = i;
        do {
            if (n2-- == 0) {
                return true;
            }
        } while (this.m_weights[this.m_nNext + n2] == this.m_wt.getParseWeight(stringParser.m_chars[stringParser.m_nNext + n2]));
        return false;
    }
    
    /**
     * Succeeds only if the token takes up the whole remaining range; a match that leaves text
     * behind is undone through unclipToken.
     */
    public final boolean equalsToken(final String s) {
        boolean b = this.clipToken(s);
        if (b && this.m_nNext < this.m_nLength) {
            b = false;
            this.unclipToken();
        }
        return b;
    }
    
    public final boolean equalsToken(final short[] array) {
        boolean b = this.clipToken(array);
        if (b && this.m_nNext < this.m_nLength) {
            b = false;
            this.unclipToken();
        }
        return b;
    }
    
    public final boolean equalsToken(final StringToken stringToken) {
        return this.equalsToken(stringToken.m_weights);
    }
    
    public final int findChar(final CharToken charToken) {
        for (int i = this.m_nNext; i < this.m_nLength; ++i) {
            if (this.m_weights[i] == charToken.m_nWeight) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Searches only from the cursor up to the exclusive bound n2, returning an absolute index or
     * -1.
     */
    public int findCharBeforeIndex(final short n, final int n2) {
        assert n2 <= this.m_nLength;
        for (int i = this.m_nNext; i < n2; ++i) {
            if (this.m_weights[i] == n) {
                return i;
            }
        }
        return -1;
    }
    
    public final int findChar(final short n) {
        return this.findCharBeforeIndex(n, this.m_nLength);
    }
    
    /**
     * Absolute index; out of range gives '\0' instead of throwing.
     */
    public final char getChar(final int n) {
        return (n < 0 || n >= this.m_nLength) ? '\0' : this.m_chars[n];
    }
    
    public final char getCharFromOffset(int n) {
        if ((n += this.m_nNext) >= 0 && n < this.m_nLength) {
            return this.m_chars[n];
        }
        return '\0';
    }
    
    public final char getNextChar() {
        return (this.m_nNext < this.m_nLength) ? this.m_chars[this.m_nNext++] : '\0';
    }
    
    public final char getNextCharWithoutAdvance() {
        return (this.m_nNext < this.m_nLength) ? this.m_chars[this.m_nNext] : '\0';
    }
    
    public final short getNextWeight() {
        return ((this.m_nNext < this.m_nLength) ? this.m_weights[this.m_nNext++] : 0);
    }
    
    public final short getNextWeightWithoutAdvance() {
        return ((this.m_nNext < this.m_nLength) ? this.m_weights[this.m_nNext] : 0);
    }
    
    public final int getNrCharsLeft() {
        return this.m_nLength - this.m_nNext;
    }
    
    /**
     * n is a start index and n2 a count, and the cursor does not move.
     */
    public final String getString(final int n, final int n2) {
        return new String(this.m_chars, n, n2);
    }
    
    /**
     * Consumes n characters and returns them.
     */
    public final String getString(final int n) {
        this.m_nNext += n;
        return new String(this.m_chars, this.m_nNext - n, n);
    }
    
    /**
     * When b is set, one extra character after the returned text is consumed but not included, as
     * with a closing delimiter.
     */
    public final String getString(final int n, final boolean b) {
        final int n2 = b ? 1 : 0;
        this.m_nNext += n + n2;
        return new String(this.m_chars, this.m_nNext - n - n2, n);
    }
    
    public final String getString() {
        return this.getString(this.m_nLength - this.m_nNext);
    }
    
    /**
     * Absolute index; out of range gives weight 0, the same as the end weight.
     */
    public final short getWeight(final int n) {
        return ((n < 0 || n >= this.m_nLength) ? 0 : this.m_weights[n]);
    }
    
    public final short getWeightFromOffset(int n) {
        if ((n += this.m_nNext) >= 0 && n < this.m_nLength) {
            return this.m_weights[n];
        }
        return 0;
    }
    
    /**
     * Reuses the parser's own char array when it is large enough, so m_chars can be longer than
     * the text and only m_nLength marks the end. Otherwise init(char[]) clears m_bMyChars, so the
     * flag is set back to true afterwards.
     */
    public final StringParser init(final String s) {
        final int length = s.length();
        if (this.m_bMyChars && this.m_chars.length >= length) {
            this.m_nNext = 0;
            this.m_nLength = length;
            s.getChars(0, length, this.m_chars, 0);
        }
        else {
            this.init(s.toCharArray(), 0, s.length());
            this.m_bMyChars = true;
        }
        // The init(char[]) path has already built the weights once; this second call rebuilds them
        // for both paths.
        this.rebuildWeights(null);
        return this;
    }
    
    /**
     * Borrows the buffer's array without copying, so later changes to the buffer show through to
     * this parser.
     */
    public StringParser init(final CharBuffer charBuffer) {
        this.m_bMyChars = false;
        this.m_chars = charBuffer.getChars();
        this.m_nNext = 0;
        this.m_nLength = charBuffer.length();
        this.rebuildWeights(null);
        return this;
    }
    
    public final void init(final CharBuffer charBuffer, final int nStart, final int n) {
        this.m_bMyChars = false;
        this.m_chars = charBuffer.getChars();
        this.m_nNext = nStart;
        this.m_nLength = nStart + n;
        this.rebuildWeights(null);
    }
    
    /**
     * Parses a sub-range of another parser's characters and, through rebuildWeights, shares its
     * weight array when the tables match.
     */
    public final void init(final StringParser stringParser, final int nStart, final int n) {
        this.m_bMyChars = false;
        this.m_chars = stringParser.m_chars;
        this.m_nNext = nStart;
        this.m_nLength = nStart + n;
        this.rebuildWeights(stringParser);
    }
    
    /**
     * nEnd is an end index here, not a count.
     */
    public final void init(final char[] chars, final int nStart, final int nEnd) {
        this.m_bMyChars = false;
        this.m_chars = chars;
        this.m_nNext = nStart;
        this.m_nLength = nEnd;
        this.rebuildWeights(null);
    }
    
    /**
     * Copies bytes n to n2 (exclusive) into an owned char array, widening each byte as an unsigned
     * value from 0 to 255.
     */
    public final void init(final byte[] array, final int n, final int n2) {
        final int n3 = n2 - n;
        if (!this.m_bMyChars || n3 > this.m_chars.length) {
            this.m_chars = new char[n3];
            this.m_bMyChars = true;
        }
        for (int i = 0; i < n3; ++i) {
            this.m_chars[i] = (char)(array[n + i] & 0xFF);
        }
        this.m_nNext = 0;
        this.m_nLength = n3;
        this.rebuildWeights(null);
    }
    
    public final void init(final StringToken stringToken) {
        this.init(stringToken.m_chars, 0, stringToken.m_chars.length);
    }
    
    /**
     * Stores raw character codes as weights without consulting the weight table, with a zero
     * weight at the end. The array gets only one slot of slack.
     */
    public StringParser initCharsAsWeights(final CharBuffer charBuffer) {
        this.m_bMyChars = false;
        this.m_chars = charBuffer.getChars();
        this.m_nNext = 0;
        this.m_nLength = charBuffer.length();
        if (!this.m_bMyWeights) {
            this.m_weights = this.m_myWeights;
            this.m_bMyWeights = true;
        }
        if (this.m_weights == null || this.m_weights.length <= this.m_nLength) {
            this.m_weights = (this.m_myWeights = new short[this.m_nLength + 1]);
        }
        // m_nStartWeight starts at m_nLength and falls to the cursor as each weight is written.
        this.m_weights[this.m_nStartWeight = this.m_nLength] = 0;
        while (this.m_nStartWeight > this.m_nNext) {
            --this.m_nStartWeight;
            this.m_weights[this.m_nStartWeight] = (short)this.m_chars[this.m_nStartWeight];
        }
        return this;
    }
    
    public static final boolean isCellChar(final char c) {
        return !Character.isISOControl(c);
    }
    
    public final boolean isNextChar(final char c) {
        return this.m_nNext < this.m_nLength && this.m_weights[this.m_nNext] == this.m_wt.getParseWeight(c);
    }
    
    public final boolean isNextChar(final short n) {
        return this.m_nNext < this.m_nLength && this.m_weights[this.m_nNext] == n;
    }
    
    public static final boolean isSpace(final char c) {
        return c == ' ' || c == '\u3000';
    }
    
    public static final boolean isWhiteSpace(final char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u3000';
    }
    
    /**
     * n is relative to the cursor; only the upper bound is checked.
     */
    public final boolean isWhiteSpaceAtOffset(final int n) {
        if (this.m_nNext + n >= this.m_nLength) {
            return false;
        }
        final char c = this.m_chars[this.m_nNext + n];
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u3000';
    }
    
    /**
     * Skips the run of weights equal to the current one and returns the first character whose
     * weight differs, or '\0' at the end. For "aab" it returns 'b'.
     */
    public final char peekSecondCharWithRepeat() {
        int n = this.m_nNext;
        do {
            ++n;
        } while (n < this.m_nLength && this.m_weights[n] == this.m_weights[n - 1]);
        return ((n < this.m_nLength) ? this.m_chars[n] : '\0');
    }
    
    public final short peekSecondWeightWithRepeat() {
        int n = this.m_nNext;
        do {
            ++n;
        } while (n < this.m_nLength && this.m_weights[n] == this.m_weights[n - 1]);
        return ((n < this.m_nLength) ? this.m_weights[n] : 0);
    }
    
    /**
     * With no source parser, or one using a different weight table, it fills this parser's own
     * array. Otherwise it borrows the source's array, extends the filled range down to this cursor
     * through table lookups, and writes the new m_nStartWeight back so that both parsers agree on
     * which entries are valid.
     */
    public final void rebuildWeights(final StringParser stringParser) {
        if (stringParser == null || this.m_wt != stringParser.m_wt) {
            if (!this.m_bMyWeights) {
                this.m_weights = this.m_myWeights;
                this.m_bMyWeights = true;
            }
            // Needs length + 1 slots for the end weight; 32 extra slots let later longer inputs
            // reuse the array.
            if (this.m_weights == null || this.m_weights.length <= this.m_nLength) {
                this.m_weights = (this.m_myWeights = new short[this.m_nLength + 32]);
            }
            this.m_weights[this.m_nStartWeight = this.m_nLength] = 0;
            while (this.m_nStartWeight > this.m_nNext) {
                final char c;
                if ((c = this.m_chars[--this.m_nStartWeight]) >= 'a') {
                    ++this.m_nStartWeight;
                    this._checkWeights2();
                    break;
                }
                this.m_weights[this.m_nStartWeight] = (short)c;
            }
        }
        else {
            this.m_bMyWeights = false;
            this.m_weights = stringParser.m_weights;
            this.m_nStartWeight = stringParser.m_nStartWeight;
            while (this.m_nStartWeight > this.m_nNext) {
                --this.m_nStartWeight;
                this.m_weights[this.m_nStartWeight] = this.m_wt.getParseWeight(this.m_chars[this.m_nStartWeight]);
            }
            stringParser.m_nStartWeight = this.m_nStartWeight;
        }
    }
    
    /**
     * The weights below the old cursor may never have been filled, so checkWeights must run after
     * the cursor goes back to 0.
     */
    public final void restart() {
        this.m_nNext = 0;
        this.checkWeights();
    }
    
    public final void skip(final int n) {
        this.m_nNext += n;
    }
    
    /**
     * Looks up the weight table for the group; init is still needed before parsing.
     */
    public StringParser(final Group group) {
        this.m_wt = WeightTable.getWeightTable(group);
    }
    
    public StringParser(final Group group, final CharBuffer charBuffer) {
        this.m_wt = WeightTable.getWeightTable(group);
        this.init(charBuffer);
    }
    
    @Override
    public String toString() {
        return new String(this.m_chars, this.m_nNext, this.m_nLength - this.m_nNext);
    }
    
    /**
     * Only meaningful directly after a successful match that set m_nFound.
     */
    public final void unclipToken() {
        this.m_nNext = this.m_nFound;
    }
    
    // packs the old length and the weight at the new end so endSubParse can restore both
    public final long beginSubParse(final int n) {
        final long n2 = (long)this.m_nLength << 16 | ((long)this.m_weights[n] & 0xFFFFL);
        this.m_nLength = n;
        this.m_weights[n] = 0;
        return n2;
    }
    
    public final void endSubParse(final long n) {
        // Casting to short restores the saved weight, sign included, since only its low 16 bits
        // were stored.
        this.m_weights[this.m_nLength] = (short)n;
        this.m_nLength = (int)(n >>> 16);
    }
    
    /**
     * Returns m_nLength, not -1, when no '\r' or '\n' follows the cursor.
     */
    public int findNewLine() {
        for (int i = this.m_nNext; i < this.m_nLength; ++i) {
            final char c = this.m_chars[i];
            if (c == '\r' || c == '\n') {
                return i;
            }
        }
        return this.m_nLength;
    }
    
    /**
     * The weight is tested before the character, so a target whose weight matches a line break
     * character is still found.
     */
    public int findCharBeforeNewLine(final short n) {
        for (int i = this.m_nNext; i < this.m_nLength; ++i) {
            if (this.m_weights[i] == n) {
                return i;
            }
            final char c = this.m_chars[i];
            if (c == '\r' || c == '\n') {
                break;
            }
        }
        return -1;
    }
    
    /**
     * Clamps only the upper end; a target below the cursor or below zero is stored as given.
     */
    public void advanceTo(final int n) {
        this.m_nNext = Math.min(n, this.m_nLength);
    }
}
