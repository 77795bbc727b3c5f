package com.f1j.util;

public class FormatDigits extends StringParser{

    public int m_nDigitsWanted;
    public boolean m_bCommas;
    public boolean m_bLeftJustified;

    public FormatDigits(WeightTable table) {
        super(table);
    }

    public FormatDigits(Group group){
        super(group);
    }
    

    /**************************************************************************
     * replace the found digits with the digits starting at cDigitZero
     * This function replaces the digits inside m_chars, each of which must
     * be an ASCII digit
     * @param cDigitZero starting char of digits set
     */
    public void convertDigits(char cDigitZero) {

        cDigitZero -= '0';
        for (int i = 0; i < m_nLength; i++) {
            assert (m_chars[i] <= '9' && m_chars[i] >= '0');
            m_chars[i] += cDigitZero;
        }
    }

}
