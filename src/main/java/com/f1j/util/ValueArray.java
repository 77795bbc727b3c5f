package com.f1j.util;

/**
 * A two-dimensional array of values, as an array formula or an array constant holds. Rows and
 * columns outside the current size keep their storage, so that shrinking and growing again is
 * cheap, and getRow may reach rows beyond the row count that were allocated before.
 */
public class ValueArray extends Obj
{
    /** the rows; each is at least as long as the column count */
    public Value[][] m_rows = new Value[0][];

    private int m_nRows;
    private int m_nCols;

    public ValueArray()
    {
    }

    public int getRowCount()
    {
        return m_nRows;
    }

    public int getColCount()
    {
        return m_nCols;
    }

    /**
     * Returns the values of a row; the first getColCount of them belong to the array.
     */
    public Value[] getRow(int nRow)
    {
        return m_rows[nRow];
    }

    public Value getValue(int nRow, int nCol)
    {
        return m_rows[nRow][nCol];
    }

    /**
     * Returns how many values are allocated in the row.
     */
    public int getAllocedColLength(int nRow)
    {
        return nRow < m_rows.length && m_rows[nRow] != null ? m_rows[nRow].length : 0;
    }

    /**
     * Tells whether the array has more than one row and more than one column.
     */
    public boolean isMultipleLevels()
    {
        return m_nRows > 1 && m_nCols > 1;
    }

    /**
     * Sets the size. Values that the storage holds are kept, so a row that shrank and grows again
     * gets its values back, as the parser's array constants grow; new storage is empty.
     */
    public void setSize(int nRows, int nCols)
    {
        fastSetSize(nRows, nCols);
    }

    /**
     * Sets the size, leaving whatever values the storage holds.
     */
    public void fastSetSize(int nRows, int nCols)
    {
        if (nRows > m_rows.length)
        {
            Value[][] rows = new Value[nRows][];
            System.arraycopy(m_rows, 0, rows, 0, m_rows.length);
            m_rows = rows;
        }
        for (int r = 0; r < nRows; r++)
        {
            Value[] row = m_rows[r];
            if (row == null || row.length < nCols)
            {
                Value[] newRow = new Value[nCols];
                int n = row == null ? 0 : row.length;
                if (n > 0)
                    System.arraycopy(row, 0, newRow, 0, n);
                for (int c = n; c < nCols; c++)
                    newRow[c] = new Value();
                m_rows[r] = newRow;
            }
        }
        m_nRows = nRows;
        m_nCols = nCols;
    }

    /**
     * Takes the size and the values of another array.
     */
    public void copy(ValueArray src)
    {
        setSize(src.m_nRows, src.m_nCols);
        for (int r = 0; r < m_nRows; r++)
        {
            for (int c = 0; c < m_nCols; c++)
                m_rows[r][c].copy(src.m_rows[r][c]);
        }
    }

    /**
     * Arrays order by their row count, their column count, then their values row by row, text
     * with its case, so that formulas with different array constants stay apart.
     */
    @Override
    public int compare(Const other)
    {
        ValueArray array = (ValueArray) other;
        if (m_nRows != array.m_nRows || m_nCols != array.m_nCols)
            return m_nRows != array.m_nRows ? m_nRows - array.m_nRows : m_nCols - array.m_nCols;
        for (int r = 0; r < m_nRows; r++)
        {
            for (int c = 0; c < m_nCols; c++)
            {
                int n = m_rows[r][c].compare(null, array.m_rows[r][c], true, false);
                if (n != 0)
                    return n;
            }
        }
        return 0;
    }

    @Override
    public void clear()
    {
        m_nRows = 0;
        m_nCols = 0;
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new ValueArray();
    }

    @Override
    public void copy(Const src, CopyInfo copyInfo)
    {
        super.copy(src, copyInfo);
        ValueArray from = (ValueArray) src;
        setSize(from.m_nRows, from.m_nCols);
        for (int r = 0; r < m_nRows; r++)
        {
            for (int c = 0; c < m_nCols; c++)
                m_rows[r][c].copy(from.m_rows[r][c], copyInfo);
        }
    }
}
