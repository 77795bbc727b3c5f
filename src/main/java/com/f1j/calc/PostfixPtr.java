package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.ValueArray;

/**
 * A read and write position in a formula's postfix bytes, the form formulas take in files. Numbers
 * are stored little-endian. Tokens are written by Token.write and read back by Reader.
 *
 * References take one of three layouts, picked by the row and column masks:
 * <ul>
 * <li>wide (30-bit rows): the row as an int with the row-relative flag in bit 31 and the
 * column-relative flag in bit 30, then the column as a word;</li>
 * <li>BIFF8: the row as a word, then the column as a word with the row-relative flag in bit 15
 * and the column-relative flag in bit 14;</li>
 * <li>older formats: the row as a word with the flags in bits 15 and 14, then the column as a
 * byte.</li>
 * </ul>
 * An area stores both rows before both columns. The relative parts of a reference are either
 * offsets from the formula's cell (the N forms) or cell numbers (flag 0x2000).
 */
public class PostfixPtr extends Base {
    public byte[] m_postfix;
    public int m_iOffset;
    public PostfixPtr m_arrayPostfix;

    public BookImpl m_book;
    public boolean m_bBiff8;
    public boolean m_bF17;
    public boolean m_bHadUnsupportedFeature;
    public int m_iFlags;
    public int m_iRowOffset;
    public int m_iColOffset;

    int m_iRowMask = 0x3FFFFFFF;
    int m_iColMask = 0x7FFF;
    int m_iRowHighBits;
    int m_iColHighBits;

    // the reference read last by getRef
    int m_iRow1, m_iCol1, m_iRow2, m_iCol2;
    boolean m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative;

    // jumps written but not yet resolved: the word's offset, its target token and an adjustment
    private int[] m_gotoOffsets;
    private int[] m_gotoAdjusts;
    private Token[] m_gotoTargets;
    private int m_nGotos;

    /** The escape byte that precedes a token code from 128 up, which is then stored as a word. */
    private static final int kExtendedToken = 0x18;

    public PostfixPtr() {
    }

    public PostfixPtr(byte[] postfix) {
        m_postfix = postfix;
    }

//--------------------------------------------------------------------------------------------------
    // writing

    /**
     * Makes room for iSize more bytes after the current offset.
     */
    public void checkSize(int iSize) {
        if (m_postfix == null)
            m_postfix = new byte[Math.max(128, iSize)];
        else if (m_iOffset + iSize > m_postfix.length) {
            byte[] postfix = new byte[Math.max(m_postfix.length * 2, m_iOffset + iSize)];
            System.arraycopy(m_postfix, 0, postfix, 0, m_iOffset);
            m_postfix = postfix;
        }
    }

    public void putByte(int b) {
        checkSize(1);
        m_postfix[m_iOffset++] = (byte) b;
    }

    public void putBytes(byte[] bytes, int iSize) {
        checkSize(iSize);
        System.arraycopy(bytes, 0, m_postfix, m_iOffset, iSize);
        m_iOffset += iSize;
    }

    public void putWord(int w) {
        checkSize(2);
        m_postfix[m_iOffset++] = (byte) w;
        m_postfix[m_iOffset++] = (byte) (w >> 8);
    }

    public void putShort(int s) {
        putWord(s);
    }

    public void putInt(int i) {
        putWord(i);
        putWord(i >> 16);
    }

    public void putDouble(double d) {
        long l = Double.doubleToLongBits(d);
        putInt((int) l);
        putInt((int) (l >> 32));
    }

    public void putZeros(int n) {
        checkSize(n);
        while (n-- > 0)
            m_postfix[m_iOffset++] = 0;
    }

    public void putToken(int eToken) {
        if (eToken >= 0 && eToken < 128)
            putByte(eToken);
        else {
            putByte(kExtendedToken);
            putWord(eToken);
        }
    }

    public void putOperandToken(int eToken) {
        putToken(eToken);
    }

    /**
     * Writes a string: BIFF8 has a length (a byte, a word in arrays), an option byte whose bit 0
     * marks 16-bit characters, and the characters. Older formats have a length byte and 8-bit
     * characters.
     */
    public void putString(char[] chars, boolean bInArray) {
        int len = chars.length;
        if (m_bBiff8) {
            if (!bInArray && len > 255)
                len = 255;
            boolean bWide = false;
            for (int i = 0; i < len; i++)
                if (chars[i] > 0xFF)
                    bWide = true;
            if (bInArray)
                putWord(len);
            else
                putByte(len);
            putByte(bWide ? 1 : 0);
            for (int i = 0; i < len; i++) {
                if (bWide)
                    putWord(chars[i]);
                else
                    putByte(chars[i]);
            }
        } else {
            if (len > 255)
                len = 255;
            putByte(len);
            for (int i = 0; i < len; i++)
                putByte(chars[i]);
        }
    }

    /**
     * Writes an array constant: the column count less one as a byte and the row count less one as
     * a word (older formats: the column count, 0 for 256, and the row count), then each element as
     * a type byte (1 number, 2 string, 4 logical, 16 error) and its data.
     */
    public void putArray(ValueArray array) {
        int nRows = array.getRowCount();
        int nCols = array.getColCount();
        if (m_bBiff8) {
            putByte(nCols - 1);
            putWord(nRows - 1);
        } else {
            putByte(nCols);
            putWord(nRows);
        }
        for (int i = 0; i < nRows; i++) {
            com.f1j.util.Value[] row = array.getRow(i);
            for (int j = 0; j < nCols; j++) {
                com.f1j.util.Value value = row[j];
                if (value.isNumber()) {
                    putByte(1);
                    putDouble(value.m_nNumber);
                } else if (value.isText()) {
                    putByte(2);
                    CharBuffer text = value.m_text;
                    putString(text.getChars(), true);
                } else if (value.isLogical()) {
                    putByte(4);
                    putByte(value.m_nNumber != 0 ? 1 : 0);
                    putZeros(7);
                } else if (value.isError()) {
                    putByte(16);
                    putByte(Value.cvtToExcelError((short) value.m_nNumber));
                    putZeros(7);
                } else {
                    // an empty element is written as an empty string
                    putByte(2);
                    putString(new char[0], true);
                }
            }
        }
    }

    /**
     * Writes a cell reference, turning the relative parts into cell numbers when flag 0x2000 is
     * set. A reference that the format cannot hold changes the token written iBackup bytes back to
     * eErrToken, keeping its operand class; an eErrToken of 0 writes the reference unchecked.
     */
    public void putRef(int iRow, int iCol, boolean bRowRelative, boolean bColRelative, int iBackup,
            short eErrToken) {
        int iTokenOffset = m_iOffset + iBackup;
        iRow = toFileRow(iRow, bRowRelative);
        iCol = toFileCol(iCol, bColRelative);
        boolean bFits = fits(iRow, bRowRelative, m_iRowMask) && fits(iCol, bColRelative, m_iColMask);
        putRowCol(iRow, bRowRelative, bColRelative);
        putCol(iCol, bRowRelative, bColRelative);
        if (!bFits)
            markError(iTokenOffset, eErrToken);
    }

    public void putRef(int iRow1, int iCol1, int iRow2, int iCol2, boolean bRow1Relative,
            boolean bCol1Relative, boolean bRow2Relative, boolean bCol2Relative, int iBackup,
            short eErrToken) {
        int iTokenOffset = m_iOffset + iBackup;
        iRow1 = toFileRow(iRow1, bRow1Relative);
        iCol1 = toFileCol(iCol1, bCol1Relative);
        iRow2 = toFileRow(iRow2, bRow2Relative);
        iCol2 = toFileCol(iCol2, bCol2Relative);
        boolean bFits = fits(iRow1, bRow1Relative, m_iRowMask) && fits(iCol1, bCol1Relative, m_iColMask)
                && fits(iRow2, bRow2Relative, m_iRowMask) && fits(iCol2, bCol2Relative, m_iColMask);
        putRowCol(iRow1, bRow1Relative, bCol1Relative);
        putRowCol(iRow2, bRow2Relative, bCol2Relative);
        putCol(iCol1, bRow1Relative, bCol1Relative);
        putCol(iCol2, bRow2Relative, bCol2Relative);
        if (!bFits)
            markError(iTokenOffset, eErrToken);
    }

    private boolean isWide() {
        return m_iRowMask == 0x3FFFFFFF;
    }

    private int toFileRow(int iRow, boolean bRelative) {
        if (bRelative && (m_iFlags & 0x2000) != 0)
            iRow = (iRow + m_iRowOffset) & 0x3FFFFFFF;
        return iRow;
    }

    private int toFileCol(int iCol, boolean bRelative) {
        if (bRelative && (m_iFlags & 0x2000) != 0)
            iCol = (iCol + m_iColOffset) & 0x7FFF;
        return iCol;
    }

    /**
     * Offsets wrap within the field, so only a cell number can be too large for the format.
     */
    private boolean fits(int i, boolean bRelative, int iMask) {
        return (bRelative && (m_iFlags & 0x2000) == 0) || (i & ~iMask) == 0;
    }

    private void markError(int iTokenOffset, short eErrToken) {
        if (eErrToken != 0 && iTokenOffset >= 0 && iTokenOffset < m_iOffset)
            m_postfix[iTokenOffset] = (byte) ((m_postfix[iTokenOffset] & 0x60) | eErrToken);
    }

    // writes the row part of a reference, which holds the flags in the wide and older layouts
    private void putRowCol(int iRow, boolean bRowRelative, boolean bColRelative) {
        if (isWide())
            putInt((iRow & m_iRowMask) | (bRowRelative ? 0x80000000 : 0) | (bColRelative ? 0x40000000 : 0));
        else if (m_bBiff8)
            putWord(iRow & m_iRowMask);
        else
            putWord((iRow & m_iRowMask) | (bRowRelative ? 0x8000 : 0) | (bColRelative ? 0x4000 : 0));
    }

    private void putCol(int iCol, boolean bRowRelative, boolean bColRelative) {
        if (isWide())
            putWord(iCol & m_iColMask);
        else if (m_bBiff8)
            putWord((iCol & m_iColMask) | (bRowRelative ? 0x8000 : 0) | (bColRelative ? 0x4000 : 0));
        else
            putByte(iCol & m_iColMask);
    }

    /**
     * Writes a jump word to the target token, resolved by checkGotos once the target is reached.
     * The word then holds the distance from its own end to the target plus iAdjust.
     */
    public void addGoto(Token target, int iAdjust) {
        if (m_gotoTargets == null || m_nGotos == m_gotoTargets.length) {
            int n = m_nGotos == 0 ? 8 : m_nGotos * 2;
            Token[] targets = new Token[n];
            int[] offsets = new int[n];
            int[] adjusts = new int[n];
            if (m_nGotos > 0) {
                System.arraycopy(m_gotoTargets, 0, targets, 0, m_nGotos);
                System.arraycopy(m_gotoOffsets, 0, offsets, 0, m_nGotos);
                System.arraycopy(m_gotoAdjusts, 0, adjusts, 0, m_nGotos);
            }
            m_gotoTargets = targets;
            m_gotoOffsets = offsets;
            m_gotoAdjusts = adjusts;
        }
        m_gotoTargets[m_nGotos] = target;
        m_gotoOffsets[m_nGotos] = m_iOffset;
        m_gotoAdjusts[m_nGotos] = iAdjust;
        m_nGotos++;
        putWord(0);
    }

    /**
     * Resolves the jumps to token, which is about to be written at the current offset (null for
     * the end of the formula). A jump whose word lies past the current offset belongs to tokens
     * that were written over, and is dropped; none is left after the end of the formula.
     */
    public void checkGotos(Token token) {
        for (int i = m_nGotos; i-- > 0; ) {
            int iWord = m_gotoOffsets[i];
            boolean bStale = iWord + 2 > m_iOffset;
            if (bStale || m_gotoTargets[i] == token) {
                if (!bStale) {
                    int iDistance = m_iOffset - (iWord + 2) + m_gotoAdjusts[i];
                    m_postfix[iWord] = (byte) iDistance;
                    m_postfix[iWord + 1] = (byte) (iDistance >> 8);
                }
                m_gotoTargets[i] = m_gotoTargets[--m_nGotos];
                m_gotoOffsets[i] = m_gotoOffsets[m_nGotos];
                m_gotoAdjusts[i] = m_gotoAdjusts[m_nGotos];
                m_gotoTargets[m_nGotos] = null;
            }
        }
        if (token == null) {
            while (m_nGotos > 0)
                m_gotoTargets[--m_nGotos] = null;
        }
    }

//--------------------------------------------------------------------------------------------------
    // reading

    public void skip(int n) {
        m_iOffset += n;
    }

    /** Reads an unsigned byte and moves past it. */
    public int getByte() {
        return m_postfix[m_iOffset++] & 0xFF;
    }

    /** Reads the unsigned byte iRel bytes from the current offset without moving. */
    public int getByte(int iRel) {
        return m_postfix[m_iOffset + iRel] & 0xFF;
    }

    /** Reads an unsigned word and moves past it. */
    public int getWord() {
        int w = getWord(0);
        m_iOffset += 2;
        return w;
    }

    public int getWord(int iRel) {
        int i = m_iOffset + iRel;
        return (m_postfix[i] & 0xFF) | ((m_postfix[i + 1] & 0xFF) << 8);
    }

    /** Reads a signed 16-bit number and moves past it. */
    public short getShort() {
        return (short) getWord();
    }

    public short getShort(int iRel) {
        return (short) getWord(iRel);
    }

    public int getInt() {
        int i = getInt(0);
        m_iOffset += 4;
        return i;
    }

    public int getInt(int iRel) {
        return getWord(iRel) | (getWord(iRel + 2) << 16);
    }

    public double getDouble() {
        long l = (getInt(0) & 0xFFFFFFFFL) | ((long) getInt(4) << 32);
        m_iOffset += 8;
        return Double.longBitsToDouble(l);
    }

    public short getToken() {
        int eToken = getByte();
        if (eToken == kExtendedToken)
            eToken = getWord();
        return (short) eToken;
    }

    /**
     * Reads a string written by putString into buf.
     */
    public void getString(CharBuffer buf, boolean bInArray) {
        buf.clear();
        if (m_bBiff8) {
            int len = bInArray ? getWord() : getByte();
            boolean bWide = (getByte() & 1) != 0;
            for (int i = 0; i < len; i++)
                buf.append((char) (bWide ? getWord() : getByte()));
        } else {
            int len = getByte();
            for (int i = 0; i < len; i++)
                buf.append((char) getByte());
        }
    }

    /**
     * The size of a reference (or area) in this layout.
     */
    private int getRefSize(boolean bArea) {
        int size = isWide() ? 6 : (m_bBiff8 ? 4 : 3);
        return bArea ? size * 2 : size;
    }

    /**
     * The number of bytes that follow a token code of the given base, for tokens that are skipped
     * rather than read.
     */
    public int getTokenSize(short eTokenBase) {
        switch (eTokenBase) {
            case 38: // memory area, memory error and no memory: reserved bytes and a size word
            case 39:
            case 40:
                return 6;
            case 41: // memory function and its N forms: a size word
            case 46:
            case 47:
                return 2;
            case 42:
                return getRefSize(false);
            case 43:
                return getRefSize(true);
            case 60:
                return 2 + getRefSize(false);
            case 61:
                return 2 + getRefSize(true);
        }
        return 0;
    }

    /**
     * Reads the reference (or area) iRel bytes from the current offset into m_iRow1 and the
     * fields beside it and returns its size. With bOffsets the relative parts are stored as
     * offsets, which are sign-extended from the format's width; otherwise they are cell numbers
     * and become offsets from m_iRowOffset and m_iColOffset. Rows and columns end up masked to 30
     * and 15 bits.
     */
    public int getRef(int iRel, boolean bArea, boolean bOffsets) {
        int iSave = m_iOffset;
        m_iOffset += iRel;
        int[] rows = new int[2];
        boolean[] rowRel = new boolean[2];
        boolean[] colRel = new boolean[2];
        int[] cols = new int[2];
        int n = bArea ? 2 : 1;
        for (int i = 0; i < n; i++) {
            if (isWide()) {
                int r = getInt();
                rowRel[i] = (r & 0x80000000) != 0;
                colRel[i] = (r & 0x40000000) != 0;
                rows[i] = r & m_iRowMask;
            } else if (m_bBiff8) {
                rows[i] = getWord() & m_iRowMask;
            } else {
                int r = getWord();
                rowRel[i] = (r & 0x8000) != 0;
                colRel[i] = (r & 0x4000) != 0;
                rows[i] = r & m_iRowMask;
            }
        }
        for (int i = 0; i < n; i++) {
            if (isWide())
                cols[i] = getWord() & m_iColMask;
            else if (m_bBiff8) {
                int c = getWord();
                rowRel[i] = (c & 0x8000) != 0;
                colRel[i] = (c & 0x4000) != 0;
                cols[i] = c & m_iColMask;
            } else
                cols[i] = getByte() & m_iColMask;
        }
        for (int i = 0; i < n; i++) {
            rows[i] = toOffset(rows[i], rowRel[i], bOffsets, m_iRowHighBits, m_iRowOffset) & 0x3FFFFFFF;
            cols[i] = toOffset(cols[i], colRel[i], bOffsets, m_iColHighBits, m_iColOffset) & 0x7FFF;
        }
        int last = n - 1;
        m_iRow1 = rows[0];
        m_iCol1 = cols[0];
        m_bRow1Relative = rowRel[0];
        m_bCol1Relative = colRel[0];
        m_iRow2 = rows[last];
        m_iCol2 = cols[last];
        m_bRow2Relative = rowRel[last];
        m_bCol2Relative = colRel[last];
        int size = m_iOffset - iSave - iRel;
        m_iOffset = iSave;
        return size;
    }

    private static int toOffset(int i, boolean bRelative, boolean bOffsets, int iHighBits, int iOrigin) {
        if (!bRelative)
            return i;
        if (bOffsets) {
            // the lowest of the high bits is the sign bit of the stored offset
            int iSignBit = iHighBits & -iHighBits;
            if ((i & iSignBit) != 0)
                i |= iHighBits;
            return i;
        }
        return i - iOrigin;
    }
}
