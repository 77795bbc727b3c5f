/*
 * Combines the formats of every cell in a range, across all of the range's sheets, and of each
 * selected header into one ExtendedFormatImpl. The first format visited is applied with the
 * undefined argument false and sets the baseline, including the outer and inside borders. Each
 * later format is applied with true, and addBorder clears the define bit of any border edge that
 * disagrees with the baseline. Areas are walked row by row: the first and last rows are scanned in
 * full, while middle rows skip cells whose format was already merged and skip runs of empty rows
 * or columns that share one row or column format. Those skips rely on flags kept on the book's
 * cell-format set through a FlagIndexer, which is started before the walk and stopped in a finally
 * block. The position and reference fields are shared scratch state, set by setRow and setCol and
 * read by every format and border helper, so they must be set before those helpers run.
 */
package com.f1j.ss.styles;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BorderFormat;
import com.f1j.ss.BorderFormatImpl;
import com.f1j.ss.Cell;
import com.f1j.ss.RCInfoItem;
import com.f1j.ss.RangeImpl;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.ValidationRule;
import com.f1j.util.Debug;
import com.f1j.util.FlagIndexer;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.ShareableSet;

public class CellFormatBuilder
{
    /**
     * Marks entries of the cell-format set with ROW_HIT_FLAG or CELL_HIT_FLAG so that repeated
     * formats can be skipped; it is used only between startIndexing and stopIndexing on that set.
     */
    private final FlagIndexer m_flagIndexer = new FlagIndexer();

    /**
     * Set on a row-info format once a row with no cells in the selected columns has been visited;
     * getCellFormatsForArea clears it for the whole set at the start of each area.
     */
    private static final int ROW_HIT_FLAG = 0;
    /**
     * Set on a cell format once a middle-row cell using it has been merged, so later cells with
     * the same format are skipped, except in the last column.
     */
    private static final int CELL_HIT_FLAG = 1;

    /**
     * Set only through setBook and setSheet, so m_cellFormats always belongs to m_book.
     */
    private BookImpl        m_book;
    private SheetImpl       m_sheet;
    /**
     * Cell-format set of the current book, which holds the FlagIndexer flags; setBook reassigns it
     * each time the sheet changes.
     */
    private ShareableSet<Format> m_cellFormats;
    /**
     * Current row and column being examined; the border helpers compare them with the area bounds
     * below to decide which edges apply.
     */
    private int m_rowPos;
    private int m_colPos;
    /**
     * Inclusive bounds of the area being walked; all are reset to 0 before header formats are
     * merged, so a header is treated as a single cell at row 0, column 0.
     */
    private int m_row1;
    private int m_col1;
    private int m_row2;
    private int m_col2;
    /**
     * Stored cell at the current position, or null; it supplies text runs and the number-format
     * context to getCellFormat.
     */
    private Cell    m_cellRef;
    /**
     * Row at m_rowPos, or null when the sheet has no row stored there.
     */
    private Row     m_rowRef;
    /**
     * Format at the current position, taken from the stored cell when there is one and otherwise
     * from the sheet; getCellFormat and every border helper read it.
     */
    private Format  m_format;

    public CellFormatBuilder()
    {
    }

    /**
     * Uses the top-left corner of the first area as the baseline cell, or row 0, column 0 when
     * only headers are selected; the assertion requires one or the other.
     */
    public ExtendedFormatImpl buildExtendedFormat(ExtendedFormatImpl extFormat, RangeImpl range)
    {
        assert (range.getAreaCount() > 0 || range.isAnyHeaderSelected());
        if (range.getAreaCount() > 0) {
            TAreaConst a = range.getAreaConst(0);
            return buildExtendedFormat(extFormat, range, a.getRow1(), a.getCol1());
        }
        else {
            return buildExtendedFormat(extFormat, range, 0, 0);
        }
    }

    /**
     * Fills extFormat, or a new one when it is null, with the combined format of every area on
     * every sheet of the range and then of each selected header. row and col choose the cell whose
     * format becomes the baseline. first stays true only until the first area or header has been
     * merged, so a single baseline is set across all sheets.
     */
    public ExtendedFormatImpl buildExtendedFormat(ExtendedFormatImpl extFormat, RangeImpl range, int row, int col)
    {
        int i, j;
        assert (range.getSheetCount() > 0);
        setBook(range.getSheet(0).m_book);

        if ( extFormat == null ) {
            extFormat = new ExtendedFormatImpl(m_book);
        }
        // Runs for a reused extFormat as well as a new one, before anything is merged into it.
        extFormat.init();
        // Flags can be set only while the set is indexed; the finally block stops indexing even
        // when a merge throws.
        m_cellFormats.startIndexing(m_flagIndexer);
        boolean first = true;
        try
          {
            for (i = 0; i < range.getSheetCount(); i++) {
                setSheet(range.getSheet(i));
                for (j = 0; j < range.getAreaCount(); j++) {
                    TAreaConst r = range.getAreaConst(j);
                    // ****************************************** CELL FORMATS
                    getCellFormatsForArea(extFormat, r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), row, col, first);
                    first = false;
                }

                // Clears the position and the cell reference so header formats are compared as one
                // cell at row 0, column 0, with no text runs or cell for the number format.
                m_colPos = m_col1 = m_col2 = 0;
                m_rowPos = m_row1 = m_row2 = 0;
                m_cellRef = null;
                // ****************************************** TOP LEFT HEADER FORMAT
                if (range.isTopLeftHeaderSelected()) {
                    getFormat(extFormat, m_sheet.getTopLeftHeaderFormat(), first);
                    first = false;
                }

                // ****************************************** ROW HEADER FORMATS
                if (range.isRowHeaderSelected()) {
                    getFormat(extFormat, m_sheet.getRowHeaderFormat(), first);
                    first = false;
                }

                // ****************************************** COL HEADER FORMATS
                if (range.isColHeaderSelected()) {
                    getFormat(extFormat, m_sheet.getColHeaderFormat(), first);
                    first = false;
                }
            }
        } finally
          {
            m_cellFormats.stopIndexing(m_flagIndexer);
          }
        return extFormat;
    }
    /**
     * Also refreshes the book and its cell-format set, because each sheet of the range is read
     * through its own book reference.
     */
    private void setSheet(SheetImpl sheet)
    {
        m_sheet = sheet;
        setBook(m_sheet.m_book);
    }
    private void setBook(BookImpl book)
    {
        m_book = book;
        m_cellFormats = m_book.getStyleSheetImpl().getCellFormatSet();
    }

    /**
     * Merges every format in the inclusive area row1..row2, col1..col2 into extFormat. When first
     * is true, the cell at tlRow, tlCol sets the baseline, the top and left borders come from the
     * area's top-left corner, and the bottom and right borders come from its bottom-right corner.
     * The first and last rows are scanned column by column, and middle rows go through the
     * skipping loop.
     */
    private void getCellFormatsForArea(ExtendedFormatImpl extFormat, int row1, int col1, int row2, int col2, int tlRow, int tlCol, boolean first)
    {
        // Row flags are cleared for each area because whether a row can be skipped depends on that
        // area's columns, through containsColumns(m_col1, m_col2).
        m_flagIndexer.clearFlag(m_cellFormats,ROW_HIT_FLAG);
        m_row1 = row1;
        m_col1 = col1;
        m_row2 = row2;
        m_col2 = col2;

        if (first) {
            setRow(tlRow);
            setCol(tlCol);
            // The baseline is applied with undefined false and without addBorder, because its
            // borders come from the two corner calls that follow.
            getCellFormat(extFormat, false);
            setRow(row1);
            setCol(col1);
            getTopLeftBorder(extFormat.getBorderFormat());
            setRow(row2);
            setCol(col2);
            getBottomRightBorder(extFormat.getBorderFormat());
        }

        getCellFormatsForRow(extFormat, row1);
        // getCellFormatsForRow leaves m_rowPos at row1, so this steps to the first middle row; for
        // example, with row1 5 and row2 7, row 6 is handled here.
        m_rowPos++;
        if (m_rowPos < row2) {
            setRow(m_rowPos);
            // With several columns, a cell is merged only if its format has no CELL_HIT_FLAG yet,
            // except at col2, which is always merged so that addBorder checks its right edge.
            if (col2 > col1) {
                do {
                    m_colPos = col1;
                    {
                        // Columns past the row's last stored cell, or all columns when the row is
                        // missing (lastCol -1), take the nonexistent-cell path; lastCol is also
                        // capped at col2.
                        int lastCol = m_rowRef == null ? -1 : m_rowRef.getSize() - 1;
                        if (lastCol > col2)
                            lastCol = col2;
                        while (true) {
                            if (m_colPos > lastCol) {
                                // these cells do not exist, skip over columns sharing a column format
                                while (true) {
                                    setCol(m_colPos);
                                    if (m_colPos == col2) {
                                        getCellFormat(extFormat, true);
                                        break;
                                    }
                                    if (!m_flagIndexer.isSetFlag(m_format,CELL_HIT_FLAG)) {
                                        getCellFormat(extFormat, true);
                                        m_flagIndexer.setFlag(m_format,CELL_HIT_FLAG);
                                    }
                                    // Jumps past the run of columns that share this column's info,
                                    // clamping to col2 so the last column is still visited.
                                    // Example: info covering columns 3 to 9 with col2 20 moves
                                    // from 3 to 10, and info reaching 25 moves to 20.
                                    m_colPos = m_sheet.getColInfo(m_colPos).getLastRC() + 1;
                                    if (m_colPos > col2)
                                        m_colPos = col2;
                                }
                                break;
                            }
                            setCol(m_colPos);
                            if (m_colPos == col2) {
                                getCellFormat(extFormat, true);
                                break;
                            }
                            if (!m_flagIndexer.isSetFlag(m_format,CELL_HIT_FLAG)) {
                                getCellFormat(extFormat, true);
                                m_flagIndexer.setFlag(m_format,CELL_HIT_FLAG);
                            }
                            m_colPos++;
                        }
                    }

                } while (setNextRowAndSkipIfPossible());
            }
            else {
                // With a single column, each visited row merges its col1 cell, without any format
                // skipping.
                do {
                    setCol(col1);
                    getCellFormat(extFormat, true);
                } while (setNextRowAndSkipIfPossible());
            }
        }

        // The middle loop ends with m_rowPos at row2, and with row2 equal to row1 + 1 the
        // increment above lands on row2 directly. When row1 equals row2, m_rowPos is row2 + 1, so
        // the single row is not scanned twice.
        if (m_rowPos == row2)
            getCellFormatsForRow(extFormat, row2);

        // ****************************************** MERGING

        AlignmentFormatImpl af = extFormat.getAlignmentFormat();
        // Merged cells stay defined only for the first area, and only when that area is exactly
        // one merged block. For example, area B2:C3 keeps the setting when B2:C3 is merged but not
        // when the merged block is B2:B3. Any later area always undefines it.
        if (af.isDefined(AlignmentFormat.eMergeCells) && af.isMergeCells()) {
            if (first) {
                // undefine MERGE_CELLS unless the area is exactly one merged cell
                TArea ta = m_sheet.getMergedCell(row1, col1);
                if (ta == null || ta.getRow1() != row1 || ta.getCol1() != col1 || ta.getRow2() != row2 || ta.getCol2() != col2) {
                    af.setDefineProp(AlignmentFormat.eMergeCells, false);
                }
            }
            else {
                af.setDefineProp(AlignmentFormat.eMergeCells, false);
            }
        }

    }

    // ****************************************************** getFormat
    private void getFormat(ExtendedFormatImpl extFormat, Format format, boolean first)
    {
        m_format = format;
        if ( first ) {
            getCellFormat(extFormat, false);
            getTopLeftBorder(extFormat.getBorderFormat());
            getBottomRightBorder(extFormat.getBorderFormat());
        }
        else {
            getCellFormat(extFormat, true);
        }
    }

    private void setRow(int row)
    {
        m_rowPos = row;
        m_rowRef = m_sheet.getRow(row);
    }

    /**
     * m_rowRef decides which branch is taken, so setRow must run first; without a stored cell, the
     * format comes from the sheet for this row and column.
     */
    private void setCol(int col)
    {
        m_colPos = col;
        if (m_rowRef == null)
            m_cellRef = null;
        else
        {
            m_cellRef = m_rowRef.getCell(col);
            if (m_cellRef != null)
            {
                m_format = m_cellRef.getFormat();
                return;
            }
        }

        m_format = m_sheet.getTmpFormat(m_rowPos, m_colPos, 0);
    }

    /**
     * Merges each column of one row from m_col1 to m_col2: stored cells one by one, then, past the
     * last stored cell, one visit per run of columns that share column info.
     */
    private void getCellFormatsForRow(ExtendedFormatImpl extFormat, int rowPos)
    {
        setRow(rowPos);

        m_colPos = m_col1;
        if (m_rowRef != null) {
            int lastCol = m_rowRef.getSize() - 1;
            if (lastCol > m_col2)
                lastCol = m_col2;
            while (m_colPos <= lastCol) {
                setCol(m_colPos);
                getCellFormat(extFormat, true);
                m_colPos++;
            }
        }

        // these cells do not exist
        if (m_colPos <= m_col2) {
            do {
                setCol(m_colPos);
                getCellFormat(extFormat, true);
                if (m_colPos == m_col2)
                    break;

                // Moves to the last column of this column-info run, and the post-increment in the
                // loop condition steps one past it. Example: a run of 3 to 9 with m_col2 20 next
                // visits 10; a run reaching 20 or beyond sets 20, and the condition ends the loop.
                m_colPos = m_sheet.getColInfo(m_colPos).getLastRC();
                if (m_colPos + 1 > m_col2)
                    m_colPos = m_col2;

            } while (m_colPos++ < m_col2);
        }
    }

    /**
     * Advances m_rowPos to the next middle row that needs examining and returns true, or returns
     * false with m_rowPos at m_row2. A row is examined when it has cells in m_col1..m_col2 or when
     * its row-info format is not flagged yet. Other rows are skipped to the end of their row-info
     * run, capped at m_row2 - 1.
     */
    private boolean setNextRowAndSkipIfPossible() {
        int lastRow = m_row2 - 1;

        // The row just examined had no cells in the columns, so its result depended only on its
        // row format; flagging that format lets later rows with the same format be skipped.
        if(m_rowRef==null || ! m_rowRef.containsColumns(m_col1, m_col2)) {
            m_flagIndexer.setFlag(m_sheet.getRowInfo(m_rowPos).getFormat(),ROW_HIT_FLAG);
        }
        while (++m_rowPos < m_row2)
        {
            setRow(m_rowPos);
            if (m_rowRef != null && m_rowRef.containsColumns(m_col1, m_col2)) {
                // row has data or is partially formatted
                return true;
            }
            RCInfoItem rcInfoItem = m_sheet.getRowInfo(m_rowPos);
            // An unflagged row format has not been merged in this area yet, so the row is returned
            // for examination.
            if (!m_flagIndexer.isSetFlag(rcInfoItem.getFormat(),ROW_HIT_FLAG)) {// row format not examined yet
                return true;
            }
            int lastRC = rcInfoItem.getLastRC();
            if(lastRC > lastRow) {
                lastRC = lastRow;
            }
            // skip the following rows that share this row format and have no cells in the selected columns
            int lastSheetRow = m_sheet.getRowCount();
            while (m_rowPos < lastRC)
            {
                // No row past the sheet's row count can hold cells, so the rest of the run is
                // skipped at once.
                if (++m_rowPos >= lastSheetRow) {
                    m_rowPos = lastRC;
                    break;
                }

                m_rowRef = m_sheet.getUncheckedRow(m_rowPos);
                if ((m_rowRef != null) && m_rowRef.containsColumns(m_col1, m_col2))
                {
                    return true;
                }
            }
        }

        return false;
    }
    // ************************************************* getCellFormat
    // Do not increment cell position pointer in this function
    private void getCellFormat(ExtendedFormatImpl extFormat, boolean undefined)
    {

        // ******************************************** FONT FORMATS
        buildExtendedFormat(extFormat, m_format.getFont(), m_cellRef==null?null:m_cellRef.getTextRuns(), undefined);
        // ***************************************** ALIGN FORMATS
        extFormat.getAlignmentFormat().set(m_format.getHorizontalAlignment(), m_format.getVerticalAlignment(), m_format.getOrientation(), m_format.isWrap(), m_format.getReadingOrder(),
            m_format.isMergedCell(), m_format.getIndent(), undefined);
        // ******************************************* FILL FORMATS
        Fill fill = m_format.getFill();
        buildExtendedFormat(extFormat, fill, undefined);
        // The number format also receives the stored cell, which is null when there is none.
        extFormat.getNumberFormat().set(m_format.getValueFormat(), m_cellRef, undefined);
        buildExtendedFormat(extFormat, m_format.getValidationRule(), undefined);
        extFormat.getProtectionFormat().set(m_format.isHidden(), m_format.isLocked(), undefined);
        if (undefined)
            addBorder(extFormat.getBorderFormat());
    }

    private void buildExtendedFormat(ExtendedFormatImpl extFormat, ValidationRule vr, boolean undefined)
    {
        // The current position is passed along with the validation formula and text.
        extFormat.getValidationFormat().set(vr.getFormula(), m_rowPos,m_colPos,vr.getText(),undefined);
    }

    /**
     * For rich text, the first run's font is merged with the caller's flag and each later run with
     * true, so a cell with differing runs counts as several fonts. Without runs the format's font
     * is used, and a null font merges nothing.
     */
    private void buildExtendedFormat(ExtendedFormatImpl extFormat, Font font, MFTextRuns textRuns, boolean undefined)
    {
        if(textRuns== null || textRuns.getNumFonts() < 1) {
            if(font != null) {
                buildExtendedFormat(extFormat, font, undefined);
            }
            return;
        }
        buildExtendedFormat(extFormat, textRuns.getFont(0), undefined);
        for(int i=1;i<textRuns.getNumFonts();i++) {
            buildExtendedFormat(extFormat, textRuns.getFont(i), true);
        }
    }
    private void buildExtendedFormat(ExtendedFormatImpl extFormat, Font font, boolean undefined)
    {
        extFormat.getFontFormat().set(
            font.getSchemeFont(),
            font.getName(),
            font.isBold(),
            font.getColor(),
            font.isItalic(),
            font.isOutline(),
            font.isShadow(),
            font.getCharSet(),
            font.getHeightTwips(),
            font.isStrikeout(),
            font.getUnderline(),
            undefined);
    }

    /**
     * Only a fill whose class is exactly PatternFill is merged; any other fill, subclasses
     * included, undefines every fill property. Pattern colors that are null become the automatic
     * ones.
     */
    private void  buildExtendedFormat(ExtendedFormatImpl extFormat, Fill fill, boolean undefined)
    {
        if (fill.getClass() == PatternFill.class) {
            PatternFill pattern = fill.makePatternFill();
            assert(fill == pattern);
            PatternImpl type = pattern.getPatternType();
            ColorImpl fg = pattern.getForegroundColor() == null ? PatternFill.automaticForegroundColor : pattern.getForegroundColor();
            ColorImpl bg = pattern.getBackgroundColor() == null ? PatternFill.automaticBackgroundColor : pattern.getBackgroundColor();
            ColorImpl backgroundColor, foregroundColor;
            // For a solid pattern, the colors go to the fill format in swapped positions: the
            // pattern foreground is passed first and the background last.
            if (type == PatternImpl.SOLID) {
                foregroundColor = bg == null ? PatternFill.automaticBackgroundColor : bg;
                backgroundColor = fg;
            } else {
                foregroundColor = fg;
                backgroundColor = bg;
            }
            extFormat.getFillFormat().set(backgroundColor, type, foregroundColor, undefined);
        } else {
            extFormat.getFillFormat().setAllDefined(false);
        }
    }


    // ************************************************ getTopLeftBorder
    private void getTopLeftBorder(BorderFormatImpl fb)
    {
        try {
            Border border = m_format.getBorder();
            fb.setBorder(BorderFormat.eBorderTop, border.getTop());
            fb.setBorder(BorderFormat.eBorderLeft, border.getLeft());
            if (fb.getStyle(BorderFormat.eBorderTop) == BorderStyleImpl.NONE && m_rowPos > 0) {
                Format tmpFormat = getTmpFormat(m_rowPos - 1, m_colPos);
                Border borderTmp = tmpFormat.getBorder();
                fb.setBorder(BorderFormat.eBorderTop, borderTmp.getBottom());
            }
            if (fb.getStyle(BorderFormat.eBorderLeft) == BorderStyleImpl.NONE && m_colPos > 0) {
                Format tmpFormat = getTmpFormat(m_rowPos, m_colPos - 1);
                Border borderTmp = tmpFormat.getBorder();
                fb.setBorder(BorderFormat.eBorderLeft, borderTmp.getRight());
            }
            fb.clear(BorderFormat.eBorderInsideHoriz);
            fb.clear(BorderFormat.eBorderInsideVert);
            fb.setDefined(BorderFormat.eBorderInsideHoriz, m_row2 > m_row1);
            if (m_row2 > m_row1)
                fb.setBorder(BorderFormat.eBorderInsideHoriz, border.getBottom());
            fb.setDefined(BorderFormat.eBorderInsideVert, m_col2 > m_col1);
            if (m_col2 > m_col1)
                fb.setBorder(BorderFormat.eBorderInsideVert, border.getRight());
            fb.setAllChanged(false);
        } catch ( InvalidArgumentException ex ) {
            // Errors from setBorder are logged only when assertions are enabled; otherwise the
            // method returns with the edges set so far.
            assert(Debug.logExceptionAndAssert(ex));
        }
    }

    // ************************************************ getBottomRightBorder
    private void getBottomRightBorder(BorderFormatImpl fb)
    {
        Border border = m_format.getBorder();
        fb.setBorder(BorderFormat.eBorderBottom, border.getBottom());
        fb.setBorder(BorderFormat.eBorderRight, border.getRight());
        if (fb.getStyle(BorderFormat.eBorderBottom) == BorderStyleImpl.NONE && m_rowPos < 1073741823) {
            Format tmpFormat = getTmpFormat(m_rowPos + 1, m_colPos);
            Border borderTmp = tmpFormat.getBorder();

            fb.setBorder(BorderFormat.eBorderBottom, borderTmp.getTop());
        }
        if (fb.getStyle(BorderFormat.eBorderRight) == BorderStyleImpl.NONE && m_colPos < 32767) {
            Format tmpFormat = getTmpFormat(m_rowPos, m_colPos + 1);
            Border borderTmp = tmpFormat.getBorder();

            fb.setBorder(BorderFormat.eBorderRight, borderTmp.getLeft());
        }
        fb.setAllChanged(false);
    }

    // ****************************************************** AddBorder
    private void addBorder(BorderFormatImpl fb)
    {
        Border border = m_format.getBorder();
        if (m_rowPos == m_row1) {
            SingleBorder top = border.getTop();
            if (top.isEmptyBorder() && m_rowPos > 0) {
                top = getTmpFormat(m_rowPos - 1, m_colPos).getBorder().getBottom();
            }
            if (!fb.getBorder(BorderFormat.eBorderTop).equals(top)) {
                fb.setDefineProp(BorderFormat.eBorderTop, false);
            }
        }
        else if (!border.getTop().isEmptyBorder()) {
            if( !fb.getBorder(BorderFormat.eBorderInsideHoriz).equals( border.getTop() ) ){
                fb.setDefineProp(BorderFormat.eBorderInsideHoriz, false);
            }
        }
        if (m_rowPos < m_row2) {
            if( !fb.getBorder(BorderFormat.eBorderInsideHoriz).equals( border.getBottom() ) ){
                fb.setDefineProp(BorderFormat.eBorderInsideHoriz, false);

            }
        }else {
            SingleBorder bottom = border.getBottom();
            if (bottom.isEmptyBorder() && m_rowPos < 1073741823) {
                bottom = getTmpFormat(m_rowPos + 1, m_colPos).getBorder().getTop();
            }
            if( !fb.getBorder(BorderFormat.eBorderBottom).equals( bottom ) ){
                fb.setDefineProp(BorderFormat.eBorderBottom, false);
            }
        }

        if (m_colPos == m_col1) {
            SingleBorder left = border.getLeft();
            if (left.isEmptyBorder() && m_colPos > 0) {
                left = getTmpFormat(m_rowPos, m_colPos - 1).getBorder().getRight();
            }
            if( !fb.getBorder(BorderFormat.eBorderLeft).equals( left ) ){
                fb.setDefineProp(BorderFormat.eBorderLeft, false);
            }
        }
        else if (!border.getLeft().isEmptyBorder()) {
            if( !fb.getBorder(BorderFormat.eBorderInsideVert).equals( border.getLeft()) ){
                fb.setDefineProp(BorderFormat.eBorderInsideVert, false);
            }
        }
        if (m_colPos < m_col2) {
            if( !fb.getBorder(BorderFormat.eBorderInsideVert).equals( border.getRight() ) ){
                fb.setDefineProp(BorderFormat.eBorderInsideVert, false);
            }
        }
        else {
            SingleBorder right = border.getRight();
            if (right.isEmptyBorder() && m_colPos < 32767) {
                right = getTmpFormat(m_rowPos, m_colPos + 1).getBorder().getLeft();
            }
            if( !fb.getBorder(BorderFormat.eBorderRight).equals( right ) ){
                fb.setDefineProp(BorderFormat.eBorderRight, false);
            }
        }


        // A diagonal stays defined only while every merged cell has the same diagonal line with
        // the matching direction flag set.
        if (!fb.getBorder(BorderFormat.eBorderDiagUp).equals(border.getDiagonal()) || !border.isDiagonalUp()) {
            fb.setDefineProp(BorderFormat.eBorderDiagUp, false);
        }
        if (!fb.getBorder(BorderFormat.eBorderDiagDown).equals( border.getDiagonal()) || !border.isDiagonalDown()) {
            fb.setDefineProp(BorderFormat.eBorderDiagDown, false);
        }
    }
    /**
     * Neighbor lookup for border fallbacks: returns the stored cell's format when there is one,
     * and otherwise the sheet's format for that position, passing 1 where setCol passes 0.
     */
    private Format getTmpFormat(int row, int col)
    {
        Cell cell = m_sheet.getCell(row, col);
        return cell != null?cell.getFormat():m_sheet.getTmpFormat(row, col, 1);
    }
}
