package com.f1j.ss;

import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;

/**
 * What a painter needs to know about the cells it lays out, gathered from the view before a
 * paint: the value and format of each laid out cell, the text that may flow in from either side,
 * and how the selection covers cells and headers. Rows and columns are addressed by their position
 * in the painter's layout, not by their number on the sheet.
 * @exclude
 */
public class PaintInfo
{
    /**
     * Cell selection flags: the cell is selected, and which of its edges lie on the edge of the
     * selected area. kSpecial marks the extra range of a matrix selection.
     */
    static final int kSelected = 0x01;
    static final int kTopEdge = 0x02;
    static final int kLeftEdge = 0x04;
    static final int kBottomEdge = 0x08;
    static final int kRightEdge = 0x10;
    static final int kSpecial = 0x20;

    /**
     * Header selection flags: the header's row (column) is in the selection, or all of it is.
     */
    static final int kHdrSelected = 0x01;
    static final int kHdrWhole = 0x02;

    PaintRow[] m_rows = new PaintRow[0];
    int m_nSelectionAreas;

    private int[] m_rcRows = new int[0];
    private int[] m_rcCols = new int[0];
    private boolean m_bInitialized;
    private boolean m_bShowFormulas;
    private SheetImpl m_sheet;
    private Selection m_selection;

    public PaintInfo()
    {
    }

    /**
     * Gathers the cells of the laid out rows and columns of the view's sheet.
     *
     * @param rows the sheet row of each laid out row
     * @param cols the sheet column of each laid out column
     * @param bShowFormulas whether formulas are shown in place of their values
     */
    void init(int[] rows, int[] cols, boolean bShowRowHeading, boolean bShowColHeading, boolean bShowFormulas, View view)
    {
        m_rcRows = rows;
        m_rcCols = cols;
        m_bShowFormulas = bShowFormulas;
        m_sheet = view.getSheet();
        m_selection = view.getSelection();
        m_nSelectionAreas = m_selection.getAreaCount();

        if (m_rows.length != rows.length)
        {
            PaintRow[] paintRows = new PaintRow[rows.length];
            System.arraycopy(m_rows, 0, paintRows, 0, Math.min(rows.length, m_rows.length));
            for (int i = m_rows.length; i < rows.length; i++)
                paintRows[i] = new PaintRow();
            m_rows = paintRows;
        }

        BasicLocaleInfo bli = m_sheet.m_book.getGroup().getBasicLocaleInfo();
        for (int i = 0; i < rows.length; i++)
        {
            PaintRow paintRow = m_rows[i];
            paintRow.setColCount(cols.length);
            for (int j = 0; j < cols.length; j++)
                setValue(paintRow.m_values[j], rows[i], cols[j], bli);
            initFlowingText(paintRow, rows[i], bli);
        }
        m_bInitialized = true;
    }

    boolean isInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Fills value with what the cell at row, col shows. A missing cell gives an empty value in the
     * row and column format.
     */
    private void setValue(PaintValue value, int row, int col, BasicLocaleInfo bli)
    {
        Cell cell = m_sheet.getCell(row, col);
        if (cell == null)
        {
            value.clear();
            Format format = m_sheet.getTmpFormat(row, col, 0);
            // A format merged from the row and column lives in a scratch slot of the sheet, so a
            // lasting copy is kept instead.
            if (format != m_sheet.getRowInfo(row).getFormat() && format != m_sheet.getColInfo(col).getFormat())
                format = m_sheet.m_book.newFormat(format);
            value.m_format = format;
            value.m_mergedCell = format.isMergedCell() ? m_sheet.getMergedCell(row, col) : null;
            value.m_bIsNull = true;
            value.m_bIsFormula = false;
            value.m_bIsMatrix = false;
            return;
        }

        value.copy(cell);
        if (m_bShowFormulas && cell.isFormula())
            value.setValue(m_sheet.unparse(cell, row, col, bli));
        else if (m_bShowFormulas && cell.isMatrix())
            value.setValue(new CharBuffer(((com.f1j.ss.matrix.Cell) cell).getUnparsedCommands()));
        value.m_format = m_sheet.addConditionalFormatting(cell, row, col, cell.getFormat());
        value.m_mergedCell = cell.getFormat().isMergedCell() ? m_sheet.getMergedCell(row, col) : null;
        value.m_bIsNull = false;
        value.m_bIsFormula = cell.isFormula();
        value.m_bIsMatrix = cell.isMatrix();
    }

    /**
     * Finds the nearest cell left of the first laid out column and right of the last one that
     * holds a value or is merged. Without one the side gets an empty value in the book's default
     * format and column -1.
     */
    private void initFlowingText(PaintRow paintRow, int row, BasicLocaleInfo bli)
    {
        Row cells = m_sheet.getRow(row);
        int left = -1;
        int right = -1;
        if (cells != null && m_rcCols.length > 0)
        {
            for (int col = Math.min(m_rcCols[0], cells.getColCount()) - 1; col >= 0 && left < 0; col--)
            {
                if (isFlowSource(cells.getCell(col)))
                    left = col;
            }
            int last = cells.getCell2();
            for (int col = m_rcCols[m_rcCols.length - 1] + 1; col <= last && right < 0; col++)
            {
                if (isFlowSource(cells.getCell(col)))
                    right = col;
            }
        }
        setFlowValue(paintRow.m_textFromLeft, row, left, bli);
        paintRow.m_iTextFromLeftCol = left;
        setFlowValue(paintRow.m_textFromRight, row, right, bli);
        paintRow.m_iTextFromRightCol = right;
    }

    private static boolean isFlowSource(Cell cell)
    {
        return cell != null && (!cell.isEmpty() || cell.getFormat().isMergedCell());
    }

    private void setFlowValue(PaintValue value, int row, int col, BasicLocaleInfo bli)
    {
        if (col < 0)
        {
            value.clear();
            value.m_format = m_sheet.m_book.getDefaultFormat();
            value.m_bIsNull = true;
            value.m_bIsFormula = false;
            value.m_bIsMatrix = false;
        }
        else
        {
            setValue(value, row, col, bli);
        }
    }

    boolean isShowFormula(int row, int col)
    {
        return m_bShowFormulas;
    }

    /**
     * The flags for the laid out cell. The active cell is not highlighted, and neither is a
     * selection of that one cell.
     */
    int getSelectionFlags(int row, int col, boolean bActivePane)
    {
        int nRow = m_rcRows[row];
        int nCol = m_rcCols[col];
        int flags = getAreaFlags(m_selection, nRow, nCol, kSelected);
        if (flags != 0 && m_selection.getActiveRow() == nRow && m_selection.getActiveCol() == nCol)
            flags = 0;
        RangeImpl extra = m_selection.getExtraRange();
        if (flags == 0 && extra != null)
            flags = getAreaFlags(extra, nRow, nCol, kSpecial);
        return flags;
    }

    /**
     * The flags of the first area of range that holds the cell, or 0.
     */
    private static int getAreaFlags(RangeImplBase range, int nRow, int nCol, int kind)
    {
        int nAreas = range.getAreaCount();
        for (int i = 0; i < nAreas; i++)
        {
            TAreaConst area = range.getAreaConst(i);
            if (area.contains(nRow, nCol))
            {
                int flags = kind;
                if (nRow == area.getRow1())
                    flags |= kTopEdge;
                if (nCol == area.getCol1())
                    flags |= kLeftEdge;
                if (nRow == area.getRow2())
                    flags |= kBottomEdge;
                if (nCol == area.getCol2())
                    flags |= kRightEdge;
                return flags;
            }
        }
        return 0;
    }

    int getRowHdrSelectionFlags(int row)
    {
        int nRow = m_rcRows[row];
        int flags = 0;
        int nAreas = m_selection.getAreaCount();
        for (int i = 0; i < nAreas; i++)
        {
            TAreaConst area = m_selection.getAreaConst(i);
            if (nRow >= area.getRow1() && nRow <= area.getRow2())
            {
                flags |= kHdrSelected;
                if (area.getCol1() == 0 && area.getCol2() == Helpers.kMaxCol)
                    flags |= kHdrWhole;
            }
        }
        return flags;
    }

    int getColHdrSelectionFlags(int col)
    {
        int nCol = m_rcCols[col];
        int flags = 0;
        int nAreas = m_selection.getAreaCount();
        for (int i = 0; i < nAreas; i++)
        {
            TAreaConst area = m_selection.getAreaConst(i);
            if (nCol >= area.getCol1() && nCol <= area.getCol2())
            {
                flags |= kHdrSelected;
                if (area.getRow1() == 0 && area.getRow2() == Helpers.kMaxRow)
                    flags |= kHdrWhole;
            }
        }
        return flags;
    }

    /**
     * Set when the top left header is selected, or an area covers the whole sheet.
     */
    int getTopLeftHdrSelectionFlags()
    {
        int flags = m_selection.isTopLeftHeaderSelected() ? kHdrSelected : 0;
        int nAreas = m_selection.getAreaCount();
        for (int i = 0; i < nAreas; i++)
        {
            TAreaConst area = m_selection.getAreaConst(i);
            if (area.getRow1() == 0 && area.getRow2() == Helpers.kMaxRow && area.getCol1() == 0
                    && area.getCol2() == Helpers.kMaxCol)
                flags |= kHdrSelected | kHdrWhole;
        }
        return flags;
    }

    /**
     * True when the laid out cell lies in a pivot range of the sheet.
     */
    boolean isPivotRangeCell(int row, int col)
    {
        int nRow = m_rcRows[row];
        int nCol = m_rcCols[col];
        for (int i = m_sheet.getPivotRangeCount(); --i >= 0;)
        {
            if (m_sheet.getPivotRangeImpl(i).getBounds().contains(nRow, nCol))
                return true;
        }
        return false;
    }
}
