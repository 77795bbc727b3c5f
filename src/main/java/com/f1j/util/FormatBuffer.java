package com.f1j.util;

/**
 * Holds one formatted value together with positions of the fill char, the general number span and
 * the space chars, all of which adjustIndexes keeps in step with edits.
 */
public class FormatBuffer extends CharBuffer{
    public char m_cFillChar;    // if set, fill char for the field
    public int m_nFillPos;      //position of fill char

    public boolean m_bIsGeneral;        // if true, buffer contains a general format double value which has
                                        // to be fixed to fit by shrinking decimal places

    public double m_nGeneralValue;      // only if m_bIsGeneral is true: the original double value
    public int m_nGeneralStart;         //only if m_bIsGeneral is true: start and end position of
    public int m_nGeneralEnd;           //formatted number
    public int m_nGeneralPrecision;     //only if m_bIsGeneral is true: precision of double value



    public boolean m_bAllYearsYYYY;     // if true, all years have to be in  YYYY format (instead of YY format)
    public FormatColor m_color;         // the color of the formatted string
    public int m_paletteIndex;          // the palette index, if color is PALETTE_INDEX

    public enum FormatColor {
        BLACK,
        BLUE,
        CYAN,
        GREEN,
        MAGENTA,
        RED,
        WHITE,
        YELLOW,
        PALETTE_INDEX;
    }

    private int m_nSpaceChars;              // number of space chars in use in m_spaceChars
    private SpaceChar[]
        m_spaceChars;                       // array of SpaceChar objects.
                                            // Each holds one space char plus its position and widths

    public FormatBuffer(){}
    protected FormatBuffer(FormatBuffer x, CopyInfo copyInfo){super(x, copyInfo);};

    // **********************************************************************
    @Override
    public Mutable newInstance(CopyInfo copyInfo){
        return new FormatBuffer(this, copyInfo);
    }

    @Override
    public void copy(Const o, CopyInfo copyInfo){
        FormatBuffer src = (FormatBuffer)o;
        m_bAllYearsYYYY = src.m_bAllYearsYYYY;
        m_bIsGeneral = src.m_bIsGeneral;
        m_cFillChar = src.m_cFillChar;
        m_color = src.m_color;
        m_paletteIndex = src.m_paletteIndex;
        m_nFillPos = src.m_nFillPos;
        m_nGeneralEnd = src.m_nGeneralEnd;
        m_nGeneralPrecision = src.m_nGeneralPrecision;
        m_nGeneralStart = src.m_nGeneralStart;
        m_nGeneralValue = src.m_nGeneralValue;

        m_nSpaceChars = src.m_nSpaceChars;
        if (src.m_spaceChars != null){
            m_spaceChars = new SpaceChar[src.m_spaceChars.length];
            for (int i = 0; i < src.m_spaceChars.length; i++){
                m_spaceChars[i] = new SpaceChar();
                m_spaceChars[i].copy(src.m_spaceChars[i]);
            }
        }
        super.copy(o, copyInfo);
    }

    /**
     * resizeSpaceChar guarantees a preallocated slot at index m_nSpaceChars. The count is
     * incremented only after the slot is filled.
     */
    public void addSpaceChar( char cChar, int nPos){
        resizeSpaceChar();
        m_spaceChars[m_nSpaceChars].m_nPos = nPos;
        m_spaceChars[m_nSpaceChars++].m_cChar = cChar;
    }
    public void addSpaceChar( CharToken t, int nPos){
        resizeSpaceChar();
        m_spaceChars[m_nSpaceChars].m_nPos = nPos;
        m_spaceChars[m_nSpaceChars++].m_cChar = t.m_ch;
    }
    /**
     * Grows when full to 2n+1 slots: 0, 1, 3, 7 and so on. New slots get fresh SpaceChar objects,
     * so callers can set fields without null checks.
     */
    private void resizeSpaceChar(){
        int nLen = m_spaceChars == null ? 0 : m_spaceChars.length;
        if (m_nSpaceChars == nLen){
            int newSize = nLen * 2 + 1;
            SpaceChar[] p = new SpaceChar[newSize];
            if (nLen > 0)
                System.arraycopy(m_spaceChars, 0, p, 0, nLen);
            while (nLen < newSize){
                p[nLen++] = new SpaceChar();
            }
            m_spaceChars = p;
        }
    }
    /**
     * Shifts every tracked position at or after nPos by nOffset: positive after an insertion,
     * negative after a removal. Example: with nPos 5 and nOffset 2, position 5 becomes 7 and
     * position 4 stays.
     */
    public void adjustIndexes( int nPos, int nOffset){
        for (int i = 0; i < m_nSpaceChars; i++){
            if (m_spaceChars[i].m_nPos >= nPos){
                m_spaceChars[i].m_nPos += nOffset;
            }
        }
        if (m_nGeneralStart >= nPos)
            m_nGeneralStart += nOffset;
        if (m_nGeneralEnd >= nPos)
            m_nGeneralEnd += nOffset;
        if (m_nFillPos >= nPos)
            m_nFillPos += nOffset;
    }

    /**
     * m_nFillPos itself is at nPos, so it also moves forward by n, past the inserted characters.
     */
    public void insertFillChar( int n){
        this.insert( m_cFillChar, m_nFillPos, n);
        adjustIndexes( m_nFillPos, n);
    }
    /**
     * The space char array is kept for reuse; only the count is reset.
     */
    public void resetFormat(){
        m_cFillChar = 0;
        m_bIsGeneral = false;
        m_color = null;
        m_nSpaceChars = 0;
        this.clear();
    }

    public void setAllYearsNormal(){
        m_bAllYearsYYYY = false;
    }
    public void setAllYearsYYYY(){
        m_bAllYearsYYYY = true;
    }

    /**
     * Each pass lowers the precision by one and reformats. The span is replaced only when the new
     * text is strictly shorter, and the precision stays lowered. Returns false once precision
     * reaches 0 without any shorter text.
     */
    public boolean shrinkGeneralFormattedString(){
        CharBuffer tmpBuff = null;
        DoubleToDigits dtd = null;
        // the format string for the number is too long.
        // This will keep only as many digits after the decimal position as fit into the format
        while (m_nGeneralPrecision > 0){
            m_nGeneralPrecision--;
            if (dtd == null) {
                tmpBuff = new CharBuffer();
                dtd = new DoubleToDigits();
            }
            tmpBuff.clear();
            dtd.doubleToDigits(m_nGeneralValue, m_nGeneralPrecision, -1, 14, true, 0);
            dtd.append(tmpBuff, Locale.getBasicLocaleInfo(null, Locale.getDefault()).m_ctDecimalSeparator);
            // Example: start 2, end 10 and new text of 7 chars give n = 1. The shift below moves
            // end to 9 and leaves start at 2.
            int n = m_nGeneralEnd - m_nGeneralStart - tmpBuff.length();
            if (n > 0){
                this.replace(tmpBuff.getChars(), 0, tmpBuff.length(), m_nGeneralStart, m_nGeneralEnd - m_nGeneralStart);
                adjustIndexes(m_nGeneralEnd, -n);
                return true;
            }
        }
        return false;
    }

    // returns a new buffer copied from this instance containing
    // all stored spaces.
    public CharBuffer getBufferWithSpaces( ){
        CharBuffer b = new CharBuffer( this);
        if (m_spaceChars != null){
            // Walks from the last slot to the first, so with ascending positions each insertion
            // leaves the positions still to be handled unchanged. Slots with char 0 are skipped,
            // and a plain space is inserted whatever char was stored.
            for (int i = m_nSpaceChars; i-- > 0;){
                if (m_spaceChars[i].m_cChar != 0){
                    b.insert(' ', m_spaceChars[i].m_nPos);
                }
            }
        }
        return b;
    }

    public int getSpaceCharCount() {
        return m_nSpaceChars;
    }

    /**
     * p is an index below getSpaceCharCount.
     */
    public char getSpaceChar(int p) {
        return m_spaceChars[p].m_cChar;
    }

    public void setSpaceCharWidth(int p, int nWidth) {
        m_spaceChars[p].m_nCharWidth = nWidth;
    }

    public int getSpaceCharWidth(int p) {
        return m_spaceChars[p].m_nCharWidth;
    }

    public int getSpacePosition(int p) {
        return m_spaceChars[p].m_nPos;
    }

    public int getSpaceWidthOfStringBefore(int p) {
        return m_spaceChars[p].m_nWidthOfStringBefore;
    }

    public void setSpaceWidthOfStringBefore(int p, int nWidthOfStringBefore) {
        m_spaceChars[p].m_nWidthOfStringBefore = nWidthOfStringBefore;
    }

    private class SpaceChar{
        private char m_cChar;
        private int m_nCharWidth;
        private int m_nPos;
        private int m_nWidthOfStringBefore;
        private void copy(SpaceChar spaceChar) {
            m_cChar = spaceChar.m_cChar;
            m_nCharWidth = spaceChar.m_nCharWidth;
            m_nPos = spaceChar.m_nPos;
            m_nWidthOfStringBefore = spaceChar.m_nWidthOfStringBefore;
        }
    };

}
