package com.f1j.ss;

/**
 * A reference to one cell as a view shows it: the pane it is in, its row and its column. The API
 * hands it out for the active cell and for a point on the sheet.
 */
public class CellRef
{
    private final int m_nPane;
    private final int m_nRow;
    private final int m_nCol;

    public CellRef(int pane, int row, int col)
    {
        m_nPane = pane;
        m_nRow = row;
        m_nCol = col;
    }

    public int getPane()
    {
        return m_nPane;
    }

    public int getRow()
    {
        return m_nRow;
    }

    public int getCol()
    {
        return m_nCol;
    }
}
