package com.f1j.ss;

/**
 * The values of one laid out row of a pane, one for each laid out column, and the nearest values
 * left and right of the laid out columns, whose text may flow into them.
 * @exclude
 */
class PaintRow
{
    PaintValue[] m_values = new PaintValue[0];

    PaintValue m_textFromLeft = new PaintValue();
    int m_iTextFromLeftCol = -1;

    PaintValue m_textFromRight = new PaintValue();
    int m_iTextFromRightCol = -1;

    /**
     * Makes room for nCols values. Existing value objects are kept for reuse.
     */
    void setColCount(int nCols)
    {
        if (m_values.length != nCols)
        {
            PaintValue[] values = new PaintValue[nCols];
            System.arraycopy(m_values, 0, values, 0, Math.min(nCols, m_values.length));
            for (int i = m_values.length; i < nCols; i++)
                values[i] = new PaintValue();
            m_values = values;
        }
    }
}
