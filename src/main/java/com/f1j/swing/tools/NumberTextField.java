/*
 * Provides a Swing text field that accepts only numeric input within a lower and upper bound, with
 * separate integer and decimal modes. The document model filters each insertion by the weight that
 * the group's weight table gives each character, before any text reaches the field. The getters
 * parse the text back with the group's StringParser and check it against the bounds, throwing
 * DialogDataException on failure. The constructor resolves the weight table and the locale's
 * decimal separator from the group before it sets the bounds, so that parsing, formatting and
 * filtering all agree. Parsing and formatting run while the group lock is held.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.util.CharBuffer;
import com.f1j.util.CharToken;
import com.f1j.util.Group;
import com.f1j.util.StringParser;
import com.f1j.util.WeightTable;

import java.awt.Toolkit;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NumberTextField extends JTextField implements TextControl {
    /**
     * These strings skip the character filter only when a single insertion equals one of them
     * exactly, so pasting a whole allowed string works, while typing it one character at a time is
     * still filtered.
     */
    private final Set /*<String>*/ m_allowedStrings = new HashSet();
    /**
     * Infinite bounds mean no limit, and getDouble names only the finite bounds in its range
     * messages.
     */
    double                         m_dMin           = Double.NEGATIVE_INFINITY;
    double                         m_dMax           = Double.POSITIVE_INFINITY;
    boolean                        m_bInteger       = false;
    public Group                   m_group;
    public WeightTable             m_wt;
    public CharToken               m_ctDecimal;

    protected boolean m_beepOnError = true; // An "audio indication" of restriction of acceptable values.

    public NumberTextField(Group group) {
        this(group, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * The delegated constructor has already sized the columns; in integer mode, (int) of negative
     * infinity gives "-2147483648", which is 11 characters and capped to 9, so the narrowed int
     * range keeps the same width.
     */
    public NumberTextField(Group group, boolean bInteger, Object[] asAllowedStrings) {
        this(group, bInteger, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, asAllowedStrings);
        if (bInteger) {
            m_dMin = Integer.MIN_VALUE;
            m_dMax = Integer.MAX_VALUE;
        }
    }

    public NumberTextField(Group group, boolean bInteger) {
        this(group, bInteger, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        if (bInteger) {
            m_dMin = Integer.MIN_VALUE;
            m_dMax = Integer.MAX_VALUE;
        }
    }

    public NumberTextField(Group group, double dMin, double dMax) {
        this(group, false, dMin, dMax);
    }

    public NumberTextField(Group group, boolean bInteger, double dMin, double dMax) {
        this(group, bInteger, dMin, dMax, null);
    }

    /**
     * m_group must be set first because the weight table and decimal separator come from it, and
     * the bounds are set before the integer mode so that the final column count reflects both.
     */
    public NumberTextField(Group group, boolean bInteger, double dMin, double dMax, Object[] asAllowedStrings) {
        m_group   = group;
        m_wt      = WeightTable.getWeightTable(m_group);
        m_ctDecimal = group.getBasicLocaleInfo().m_ctDecimalSeparator;
        setMinMax( dMin, dMax ); // set min/max values
        initNumericField( bInteger );
        setAllowedStrings( asAllowedStrings );
    }

    /**
     * declare set of strings that will be allowed to be entered into this
     * NumberTextField even if they are not numeric.
     */
    public void setAllowedStrings(final Object[] asAllowedStrings) {
        // A null array adds nothing; duplicate entries collapse in the set.
        if (asAllowedStrings != null) {
            for (int i = 0; i < asAllowedStrings.length; i++) {
                m_allowedStrings.add(asAllowedStrings[i].toString());
            }
        }
    }
    
    protected void initNumericField( boolean bInteger ) {
        setIntegerValue( bInteger );
        setHorizontalAlignment( RIGHT );
    }

    // ---------------- TextControl Interface

    public int getInt() throws DialogDataException {
        m_group.getLock();
        try {

            StringParser parser = new StringParser( m_group, new CharBuffer(getText()) );
            parser.clipWhiteSpace();
            // The bounds are cast to int here, so a non-integer field with infinite bounds accepts
            // the whole int range; for example, " 42 " passes, and "42x" fails the atEnd check and
            // reaches the generic error.
            if (   parser.clipInt() == true
               && parser.m_nInt     >= (int)m_dMin
               && parser.m_nInt     <= (int)m_dMax ) {
               parser.clipWhiteSpace();
               if (parser.atEnd()) {
                  return parser.m_nInt;
               }
            }
            // otherwise
            throw new DialogDataException( this, Resources.class, 1073741864 );
            
        }
        finally { m_group.releaseLock(); }
    }

    public void setInt( int nValue ) {
        m_group.getLock();
        try {
            // The assert runs only with assertions enabled; otherwise an out-of-range value is
            // shown unchanged.
            assert nValue >= (int)m_dMin && nValue <= (int)m_dMax;
            CharBuffer sValue = new CharBuffer();
            sValue.append( nValue );
            setText( sValue.toString() );
        }
        finally { m_group.releaseLock(); }
    }

    public double getDouble() throws DialogDataException {
        m_group.getLock();
        try {

            StringParser parser = new StringParser( m_group, new CharBuffer(getText()) );
            parser.clipWhiteSpace();
            Resources res = Resources.getResources(m_group);
            if ( parser.clipDouble(m_ctDecimal) ) {
               // In-range text with trailing characters falls through to the generic error below;
               // out-of-range text picks a message by which bounds are finite, so with min 0 and
               // max 100 the text "150" gets the message that names both bounds.
               if (   parser.m_nDouble >= m_dMin
                  && parser.m_nDouble <= m_dMax ) {
                  parser.clipWhiteSpace();
                  if (parser.atEnd()) {
                     return parser.m_nDouble;
                  }
               }
               // otherwise
               else {
                  if ((m_dMin != Double.NEGATIVE_INFINITY) && (m_dMax != Double.POSITIVE_INFINITY)) {
                      // Bounds are shown cast to int only in integer fields.
                      throw new DialogDataException(this, res.formatString(1073741828,
                        boundText(m_dMin),
                        boundText(m_dMax)));
                  }
                  else if (m_dMin != Double.NEGATIVE_INFINITY) {
                      throw new DialogDataException(this, res.formatString(1073741830, boundText(m_dMin)));
                  }
                  else if (m_dMax != Double.POSITIVE_INFINITY) {
                      throw new DialogDataException(this, res.formatString(1073741829, boundText(m_dMax)));
                  }
               }
            }
            throw new DialogDataException( this, Resources.class, 1073741864 );
            
        }
        finally { m_group.releaseLock(); }
    }
    
    /**
     * An integer field truncates the bound, so 0.5 is shown as "0"; otherwise the group formats it
     * with the locale decimal separator.
     */
    private String boundText(double dBound) {
        if (m_bInteger) {
            return String.valueOf((int)dBound);
        }
        CharBuffer sBound = new CharBuffer();
        m_group.append( dBound, sBound, m_ctDecimal );
        return sBound.toString();
    }

    public void    setDouble(double dValue) {
       m_group.getLock();
       try {
           assert dValue >= m_dMin && dValue <= m_dMax;
           CharBuffer sValue = new CharBuffer();
           m_group.append( dValue, sValue, m_ctDecimal );
           setText( sValue.toString() );
       }
       finally { m_group.releaseLock(); }
    }

    /**
     * Both setters recompute the column count because it depends on the mode and on the bound
     * text.
     */
    public void setIntegerValue( boolean bInteger ) {
        m_bInteger = bInteger;
        setColumns( getNumColumns() );
    }

    public   void setMinMax( double dMin, double dMax ) {
        this.m_dMin = dMin; this.m_dMax = dMax;
        setColumns( getNumColumns() );
    }

    public boolean   isIntegerValue() { return m_bInteger; }
    public double           getMin()  { return m_dMin;    }
    public double           getMax()  { return m_dMax;    }
    
    /**
     * The width is the length of the longer bound text, capped at 9; decimal mode uses Java's
     * default double text, so min 0 and max 100 give "0.0" and "100.0", which is 5 columns, and
     * infinite bounds give "-Infinity", which is 9.
     */
    int getNumColumns() {
        String sMin = "";
        String sMax = "";
        if (m_bInteger) {
            int iMin = (int)m_dMin;
            int iMax = (int)m_dMax;
            sMin = sMin + iMin;
            sMax = sMax + iMax;
        }
        else {
            sMin = sMin + m_dMin;
            sMax = sMax + m_dMax;
        }
        int numColumns = Math.max( sMin.length(), sMax.length() );
        return (numColumns > 9 ? 9 : numColumns);
    }

    /**
     * Every insertion, typed, pasted or made through setText, passes through this document's
     * filter, including the text that setInt and setDouble write.
     */
    protected Document createDefaultModel() {
        return new NumericDocument( this );
    }
    class NumericDocument extends PlainDocument {
        private NumberTextField m_edt;
        NumericDocument( NumberTextField edt ) {
            this.m_edt = edt;
        }

        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            // A single rejected character discards the whole insertion, so pasting "12a" inserts
            // nothing. A minus sign is allowed unless the minimum is at least 0, and the decimal
            // separator, 'e' and 'E' are allowed only in decimal mode. The position of each
            // character is not checked here, so malformed text is left for the getters to reject.
            if (!m_allowedStrings.contains(str)) {
                for (int i = 0; i < str.length(); i++) {
                    short uiWeight = m_wt.getParseWeight( str.charAt(i) );
                    // accept only digits, minus sign, decimal separator and exponent characters
                    if ( !((uiWeight >= '0' && uiWeight <= '9')
                            || (uiWeight == '-' && !(m_edt.m_dMin >= 0))
                            || ((uiWeight == m_ctDecimal.m_nWeight || uiWeight == 'e' || uiWeight == 'E') && !m_edt.isIntegerValue())))
                    {
                        if (m_beepOnError)
                        {
                            Toolkit.getDefaultToolkit().beep();
                        }
                        return;
                    }
                }
            }
            super.insertString(offs, str, a);
        }
    }
}
