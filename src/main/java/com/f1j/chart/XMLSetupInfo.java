package com.f1j.chart;

/**
 * The page and locale settings of a chart XML document, which XMLReader.readSetupInfo reads before
 * the chart is built: the image size, type and resolution, the digit substitution, and the user
 * interface and formatting locales as language codes.
 */
public class XMLSetupInfo
{
    public int m_iWidth;
    public int m_iHeight;
    public int m_iType;
    public int m_iXDPI;
    public int m_iYDPI;
    public short m_sDigitSubstitution;
    public String m_strUILocale;
    public String m_strFormatLocale;

    /**
     * No size or type, 96 dots per inch, no digit substitution, and the language Java runs in
     * for both locales.
     */
    public void init()
    {
        m_iWidth = 0;
        m_iHeight = 0;
        m_iType = 0;
        m_iXDPI = 96;
        m_iYDPI = 96;
        m_sDigitSubstitution = 0;
        m_strUILocale = java.util.Locale.getDefault().getLanguage();
        m_strFormatLocale = m_strUILocale;
    }
}
