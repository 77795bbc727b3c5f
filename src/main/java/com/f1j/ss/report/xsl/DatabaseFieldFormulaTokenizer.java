package com.f1j.ss.report.xsl;

import com.f1j.util.CharBuffer;

/**
 * Splits formula text, unparsed with its data fields marked as ESC "FLD:" name ESC "/", into its
 * plain text pieces and its fields. A field comes back as "FLD:" and its name.
 */
final class DatabaseFieldFormulaTokenizer
{
    private static final char ESC = '\033';
    private static final String FIELD_START = ESC + "FLD:";
    private static final String FIELD_END = ESC + "/";

    private final String m_text;
    private int m_pos = 0;

    DatabaseFieldFormulaTokenizer(CharBuffer formula)
    {
        m_text = formula.toString();
    }

    boolean hasMoreTokens()
    {
        return m_pos < m_text.length();
    }

    String nextToken()
    {
        String token;
        if (m_text.startsWith(FIELD_START, m_pos))
        {
            int end = m_text.indexOf(FIELD_END, m_pos);
            if (end < 0)
                end = m_text.length();
            token = m_text.substring(m_pos + 1, end);
            m_pos = Math.min(m_text.length(), end + FIELD_END.length());
        }
        else
        {
            int end = m_text.indexOf(FIELD_START, m_pos);
            if (end < 0)
                end = m_text.length();
            token = m_text.substring(m_pos, end);
            m_pos = end;
        }
        return token;
    }
}
