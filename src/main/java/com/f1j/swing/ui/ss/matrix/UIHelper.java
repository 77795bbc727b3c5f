/*
 * Caches, for command enabling, the current sheet's selected data range, the selected cell range,
 * one active cell and the data range model's definition. updateCommandUIInfo rebuilds all of these
 * each time it runs, and callers read them through the getters until the next refresh. The
 * constructor runs one refresh and catches any Throwable, so building a helper does not fail. If
 * the book has no report functions group, or no data range is selected, the fields keep their
 * reset values. m_sheet is never reset and keeps the last sheet read.
 */
package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.ss.Range;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.matrix.MatrixRange;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

/**
 * Command UI enabled helper. No localized strings, no JComponent.
 *  
 */
public class UIHelper
{
    private final JBook m_jBook;
    private MatrixRange m_matrixRange;
    private Range m_ssRange;
    private Range m_activeCell;
    private boolean m_sheetHasMatrixRanges;
    private DataRangeDef m_definition;
    private Sheet m_sheet;
    
    public UIHelper(JBook jBook)
    {
        m_jBook = jBook;

        try
        {
            updateCommandUIInfo();
        } catch (Throwable x)
        {
            assert Debug.logException(x);
        }
    }

    /**
     * Clears every cached value except m_sheet. Because of this, a refresh that returns early
     * never leaves values from the previous selection.
     */
    private void init()
    {
        m_matrixRange = null;
        m_activeCell = null;
        m_ssRange = null;
        m_sheetHasMatrixRanges = false;
        m_definition = null;
    }

    public void updateCommandUIInfo()
    {
        init();

        // Everything below, including the m_sheet lookup, runs only when the book has a report
        // functions group.
        if (m_jBook.getBook().hasReportFunctionsGroup())
        {

            DataRangeModel model = m_jBook.getDataRangeModel();
            m_sheet = m_jBook.getSSView().getSheet();

            // Any data range count above zero sets the flag.
            m_sheetHasMatrixRanges = m_sheet.getDataRangeCount() > 0 ? true : false;

            // The cast assumes that any selected data range is a MatrixRange. A null selection
            // skips the rest and leaves the other fields null.
            m_matrixRange = (MatrixRange) m_jBook.getSelectedDataRange();
            if (m_matrixRange != null)
            {
                try
                {
                    m_ssRange = m_jBook.getSelectedRange();
                    try
                    {
                        // this will throw an exception if multiple cells are selected
                        m_activeCell = m_jBook.getActiveCellEx();
                    } catch (F1Exception ie)
                    {
                        // multiple cells selected, get first one then
                        int row1 = m_ssRange.getArea(0).getRow1();
                        int col1 = m_ssRange.getArea(0).getCol1();

                        // Builds a single-cell range at the top-left corner of the first area. For
                        // example, a selection covering rows 3 to 5 and columns 2 to 4 gives the
                        // cell at row 3, column 2.
                        m_activeCell = m_jBook.getRange(row1, col1, row1, col1);
                    }

                    m_definition = model.getDataRangeDef();
                } catch (F1Exception x)
                {
                    // An F1Exception here only clears m_matrixRange, so hasSelectedMatrixRange
                    // reports false. m_ssRange and m_activeCell may still hold the values already
                    // read.
                    m_matrixRange = null;
                }
            }
        }
    }
    
    /**
     * Looks up the cell directly on the sheet from the last refresh, not on the cached selection.
     * m_sheet stays null until a refresh reaches the report-functions branch, and the cast
     * requires a SheetImpl.
     */
    public final MatrixRangeImpl getMatrixRange(int row, int col){
        return ((SheetImpl)m_sheet).getMatrixRange(row,col);
    }

    public final MatrixRange getMatrixRange()
    {
        return m_matrixRange;
    }

    public final Range getSSRange()
    {
        return m_ssRange;
    }

    public final Range getActiveCell()
    {
        return m_activeCell;
    }

    public final boolean hasSelectedMatrixRange()
    {
        return m_matrixRange != null;
    }

    public final boolean sheetHasMatrixRanges()
    {
        return m_sheetHasMatrixRanges;
    }

    public final DataRangeDef getDefinition()
    {
        return m_definition;
    }


}
