package com.f1j.ss;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;

/**
 * Each public member takes the lock and releases it in a finally block. Argument checks that need
 * no book state run before getLock, so a rejected call never holds the lock.
 */
public class BookModelImpl implements BookModel {

    /**
     * Being transient, this is skipped by Java serialization.
     */
    transient View m_ssView;

    @Override
    public void setPrintColHeading(boolean _v) {
        getLock();
        try {
            printInfo().setShowColHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintFooter(String _v) {
        getLock();
        try {
            printInfo().setFooter(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintFooterMargin(double _v) {
        getLock();
        try {
            printInfo().setFooterMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintGridLines(boolean _v) {
        getLock();
        try {
            printInfo().setShowGridLines(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHCenter(boolean _v) {
        getLock();
        try {
            printInfo().setHCenter(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHeader(String _v) {
        getLock();
        try {
            printInfo().setHeader(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintHeaderMargin(double _v) {
        getLock();
        try {
            printInfo().setHeaderMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLandscape(boolean _v) {
        getLock();
        try {
            printInfo().setLandscape(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLeftMargin(double _v) {
        getLock();
        try {
            printInfo().setLeftMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintLeftToRight(boolean _v) {
        getLock();
        try {
            printInfo().setLeftToRight(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintNoColor(boolean _v) {
        getLock();
        try {
            printInfo().setNoColor(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintNumberOfCopies(int _v) {
        getLock();
        try {
            printInfo().setNumCopies(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintPaperSize(short _v) throws F1Exception {
        getLock();
        try {
            printInfo().setPaperSize(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintPaperSize(int _w, int _h) throws F1Exception {
        getLock();
        try {
            printInfo().setPaperSize(_w, _h);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintRightMargin(double _v) {
        getLock();
        try {
            printInfo().setRightMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintRowHeading(boolean _v) {
        getLock();
        try {
            printInfo().setShowRowHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScale(int _v) throws F1Exception {
        // The scale must be within 10..400. It is validated outside the lock, so nothing is
        // changed when it is rejected.
        if ((_v < 10) || (_v > 400)) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            printInfo().setScale(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScale(int _v, boolean _fitToPage, int _scaleHeight, int _scaleWidth) throws F1Exception {
        // Page counts must be at least 1 only when fitting to the page. Without fit-to-page they
        // are stored unchecked.
        if (((_v < 10) || (_v > 400)) ||
                (_fitToPage && ((_scaleHeight < 1) || (_scaleWidth < 1)))) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            // All four values are set under one lock, so the print settings are never seen half
            // updated.
            printInfo().setScale(_v);
            printInfo().setFitToPage(_fitToPage);
            printInfo().setFitHeight(_scaleHeight);
            printInfo().setFitWidth(_scaleWidth);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScaleFitHPages(int _v) throws F1Exception {
        // Zero is accepted here, unlike the four-argument setPrintScale, which needs at least 1
        // when fitting to the page.
        if (_v < 0) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            printInfo().setFitWidth(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScaleFitToPage(boolean _fitToPage) {
        getLock();
        try {
            printInfo().setFitToPage(_fitToPage);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintScaleFitVPages(int _v) throws F1Exception {
        if (_v < 0) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            printInfo().setFitHeight(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTitles(String _v) throws F1Exception {
        getLock();
        try {
            // This passes the same fixed locale argument as setSelection(String). The Local
            // variant uses the group's default locale instead.
            bookImpl().setPrintTitles(sheetImpl(), _v, getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTitlesLocal(String _v) throws F1Exception {
        getLock();
        try {
            bookImpl().setPrintTitles(sheetImpl(), _v, getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTitles() throws F1Exception {
        getLock();
        try {
            // Each kept area is written as two row/column references joined by ':', and areas are
            // separated by ','. For example, two areas give "ref1:ref2,ref3:ref4".
            CharBuffer aRCBuf = getAPICharBuffer();
            TAreaConst aArea;
            for (int i = 0; i < selection().getAreaCount(); i++) {
                aArea = selection().getAreaConst(i);
                boolean bWholeCols = aArea.isWholeCols();
                boolean bWholeRows = aArea.isWholeRows();
                // This is the same as bWholeCols != bWholeRows: only areas that are whole rows or
                // whole columns, not both, become titles. An area that is both, such as the whole
                // sheet, is skipped.
                if ((bWholeCols || bWholeRows) && (bWholeCols != bWholeRows)) {
                    if (aRCBuf.length() > 0) {
                        aRCBuf.append(',');
                    }
                    Helpers.formatRCNr(aArea.getRow1(), aArea.getCol1(), true, true, aRCBuf);
                    aRCBuf.append(':');
                    Helpers.formatRCNr(aArea.getRow2(), aArea.getCol2(), true, true, aRCBuf);
                }
            }
            // With no qualifying area the buffer is still empty, so an empty string is passed on.
            // This call takes the lock again while it is already held, so getLock must allow the
            // same caller to nest.
            setPrintTitles(aRCBuf.toString());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintTopMargin(double _v) {
        getLock();
        try {
            printInfo().setTopMargin(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setPrintVCenter(boolean _v) {
        getLock();
        try {
            printInfo().setVCenter(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRepaint(boolean _v) {
        getLock();
        try {
            m_ssView.setRepaint(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRightToLeft(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setRightToLeft(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRow(int _row) throws F1Exception {
        getLock();
        try {

            checkActiveCell();
            // -1 is handled before Helpers.checkRow runs. It selects rows 0 through 1073741823
            // across the columns of the first selected area and puts the active cell at row 0 of
            // its first column.
            if (_row == -1) {
                TAreaConst aArea = selection().getAreaConst(0);
                setSelection(0, aArea.getCol1(), 1073741823, aArea.getCol2(), 0, aArea.getCol1(), true);
                return;
            }
            Helpers.checkRow(_row);
            setActiveCell(_row, getActiveCol());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeaderSelected(boolean _v) {
        getLock();
        try {
            selection().setRowHeaderSelected(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeight(int _rowA, int _rowB, int _height, boolean _def, boolean _auto) throws F1Exception {
        Helpers.checkRows(_rowA, _rowB);
        getLock();
        try {
            action().setRowHeight(_rowA, _rowB, _height, _def, _auto);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeight(int _row, int _height) throws F1Exception {
        // This sets a single row with an explicit height, not the default and not automatic.
        setRowHeight(_row, _row, _height, false, false);
    }

    @Override
    public void setRowHeightAuto(int _rowA, int _rowB, int _colA, int _colB, boolean _refresh) throws F1Exception {
        getLock();
        try {
            // The recalculation check runs before the view measures the rows.
            bookImpl().checkRecalc(true);
            m_ssView.setRowHeightAuto(_rowA, _rowB, _colA, _colB, _refresh, false);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHeightAutomatic(int _row, boolean _auto) throws F1Exception {
        // Height -1 is passed with _auto, so only the automatic flag is meant to apply.
        setRowHeight(_row, _row, -1, false, _auto);
    }

    @Override
    public void setRowHidden(int _rowA, int _rowB, boolean _v) throws F1Exception {
        Helpers.checkRows(_rowA, _rowB);
        getLock();
        try {
            action().setRowHidden(_rowA, _rowB, _v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowHidden(int _row, boolean _v) throws F1Exception {
        setRowHidden(_row, _row, _v);
    }

    @Override
    public void setRowMode(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setRowMode(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowOutlineLevel(int _rowA, int _rowB, int _level, boolean _collapsed) throws F1Exception {
        Helpers.checkRows(_rowA, _rowB);
        // The level is validated together with the collapsed flag before any rows change.
        Helpers.checkOutlineLevel(_level, _collapsed);
        getLock();
        try {
            sheet().setRowOutlineLevel(_rowA, _rowB, _level, _collapsed);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowSummaryBeforeDetail(boolean _v) {
        getLock();
        try {
            sheetImpl().setRowSummaryBeforeDetail(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setRowText(int _row, String _text) throws F1Exception {
        Helpers.checkRow(_row);
        // Null text is allowed. Anything longer than 255 characters is refused with code 25 before
        // the lock is taken.
        if ((_text != null) && (_text.length() > 255)) {
            throwException((short) 25);
        }
        getLock();
        try {
            action().setRowText(_row, _text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setScrollToLastRC(boolean _v) {
        getLock();
        try {
            bookViewInfo().setScrollToLastRC(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(RangeRef _range) throws F1Exception {
        getLock();
        try {
            setSelection(_range.getRow1(), _range.getCol1(), _range.getRow2(), _range.getCol2());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(String _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSelection(_v, getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(int _row1, int _col1, int _row2, int _col2) throws F1Exception {
        getLock();
        try {

            Helpers.checkRowsAndCols(_row1, _col1, _row2, _col2);
            // The active cell is placed at the top-left corner of the new area.
            setSelection(_row1, _col1, _row2, _col2, _row1, _col1, true);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(Range _v) throws InvalidArgumentException, F1Exception {
        getLock();
        try {
            RangeImpl v = RangeImpl.fromAPI(_v);
            Book book = getBook();
            BookViewInfo bookViewInfo = getBookViewInfo();

            // The range must belong to this book. It is rejected before the active sheet or the
            // sheet selection flags change.
            if (_v.getSheet(0).getBook() != book) {
                throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
            }
            m_ssView.setSheet(v.getSheet(0));
            // Each sheet is marked selected exactly when the range contains it, so sheets outside
            // the range are deselected.
            for (int i = 0; i < book.getSheetCount(); i++) {
                bookViewInfo.setSheetSelected(i,
                        v.contains(SheetImpl.fromAPI(book.getSheet(i))));
            }
            Selection selection = selection();
            selection.copy(RangeImpl.fromAPI(_v), getBook().getNullCopyInfo());
            // clearSheets runs inside a refresh bracket. The finally block makes sure the bracket
            // is closed even if clearing fails.
            selection.beginSheetRefresh();
            try {
                selection.clearSheets();
            } finally {
                selection.endSheetRefresh();
            }

        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelectedCells(Range _v) {
        getLock();
        try {
            setSelectedCells(RangeImpl.fromAPI(_v));
        } finally {
            releaseLock();
        }
    }

    public void setSelectedCells(RangeImpl _v) {
        Selection selection = selection();
        selection.copy(_v, getBook().getNullCopyInfo());
        selection.beginSheetRefresh();
        try {
            selection.clearSheets();
        } finally {
            selection.endSheetRefresh();
        }
    }

    @Override
    public void setSelection(GRObject _v) {
        getLock();
        try {

            com.f1j.drawing.Selection selection = getDrawingSelection();
            selection.setSelection(_v.getShapeImpl(), selection.getSelectionType());
        } catch (com.f1j.util.AccessDeniedException err) {
            // The exception is only logged when assertions are enabled. Otherwise it is dropped,
            // and the drawing selection stays as it was.
            assert Debug.logExceptionAndAssert(err);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelectionLocal(String _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSelection(_v, getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelection(CalcFormula _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSelection(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelEndCol(int _col) throws F1Exception {
        Helpers.checkCol(_col);
        getLock();
        try {
            // The check comes before getAreaConst(0), so there is always a first area to read.
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iCol1 = aArea.getCol1();
            // The start column is pulled back so the area never runs right to left. For example,
            // columns 5..9 with end 3 become 3..3. Only the first area is kept, because
            // setSelection replaces the whole selection.
            if (iCol1 > _col) {
                iCol1 = _col;
            }
            setSelection(aArea.getRow1(), iCol1, aArea.getRow2(), _col);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelEndRow(int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iRow1 = aArea.getRow1();
            // Same clamping as setSelEndCol, applied to rows.
            if (iRow1 > _row) {
                iRow1 = _row;
            }
            setSelection(iRow1, aArea.getCol1(), _row, aArea.getCol2());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelStartCol(int _col) throws F1Exception {
        Helpers.checkCol(_col);
        getLock();
        try {
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iCol2 = aArea.getCol2();
            // The end column is pushed forward so start <= end still holds. For example, columns
            // 5..9 with start 12 become 12..12.
            if (iCol2 < _col) {
                iCol2 = _col;
            }
            setSelection(aArea.getRow1(), _col, aArea.getRow2(), iCol2);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSelStartRow(int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            checkAtLeastOneSelection();
            TAreaConst aArea = selection().getAreaConst(0);
            int iRow2 = aArea.getRow2();
            // Same clamping as setSelStartCol, applied to rows.
            if (iRow2 < _row) {
                iRow2 = _row;
            }
            setSelection(_row, aArea.getCol1(), iRow2, aArea.getCol2());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSheet(int _v) throws F1Exception {
        getLock();
        try {
            m_ssView.setSheet(checkSheet(_v));
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSheetName(int _iSheet, String _v) throws F1Exception {
        getLock();
        try {
            // The book's prohibition check comes before the sheet lookup and rename. If it fails,
            // the name stays unchanged.
            book().checkProhibited(Integer.MIN_VALUE);
            checkSheet(_iSheet).setName(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setSheetSelected(int _iSheet, boolean _select) throws F1Exception {
        getLock();
        try {
            bookViewInfo().setSheetSelected(_iSheet, _select);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowColHeading(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowColHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowEditBar(boolean _v) {
        getLock();
        try {
            bookViewInfo().setShowEditBar(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowEditBarCellRef(boolean _v) {
        getLock();
        try {
            bookViewInfo().setShowEditBarCellRef(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowFlatHeaders(boolean _v) {
    }

    @Override
    public void setShowFormulas(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowFormulas(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowGridLines(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowGridLines(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowHScrollBar(short _scrollBar) throws F1Exception {
        Helpers.checkOffOnAuto(_scrollBar);
        getLock();
        try {
            sheetViewInfo().setShowHScrollbar(_scrollBar);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowOutlines(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowOutlines(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowRowHeading(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowRowHeading(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowSelections(short _v) throws F1Exception {
        Helpers.checkOffOnAuto(_v);
        getLock();
        try {
            sheetViewInfo().setShowSelections(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowTabs(short _v) throws F1Exception {
        Helpers.checkOffOnAuto(_v);
        getLock();
        try {
            bookViewInfo().setShowTabs(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowTypeMarkers(boolean _v) {
        getLock();
        try {
            bookViewInfo().setShowTypeMarkers(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowVScrollBar(short _scrollBar) throws F1Exception {
        Helpers.checkOffOnAuto(_scrollBar);
        getLock();
        try {
            sheetViewInfo().setShowVScrollbar(_scrollBar);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setShowZeroValues(boolean _v) {
        getLock();
        try {
            sheetViewInfo().setShowZeroValues(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public RangeRef setTabbedText(int _row, int _col, boolean _asColumn, String _text) throws F1Exception {
        Helpers.checkRowAndCol(_row, _col);
        getLock();
        try {
            SheetImpl sheet = sheetImpl();
            // The returned range is anchored at (_row, _col) on the current sheet.
            // Row-versus-column placement follows _asColumn.
            RangeRef range = new RangeRef(_row, _col, sheet);
            sheet.setClipText(_text, range, _asColumn, !_asColumn);
            return range;
        } finally {
            releaseLock();
        }
    }

    private void updateCellFormat(int _sheet, int _row, int _col, String _text) throws F1Exception {
        // Only text containing a newline changes the format. It turns on word wrap for that single
        // cell, and null text is skipped.
        if ((_text != null) && (_text.indexOf("\n") >= 0)) {
            Sheet sheet = checkSheet(_sheet, _row, _col);
            CellFormat format = sheet.getCellFormat(_row, _col, _row, _col);
            AlignFormat afmt = format.getAlignFormat();
            afmt.setWordWrap(true);
            setCellFormat(format, _sheet, _row, _col, _sheet, _row, _col);
        }
    }

    @Override
    public void setText(int _sheet, int _row, int _col, String _text) throws F1Exception {
        getLock();
        try {
            checkSheet(_sheet, _row, _col).setText(_row, _col, _text);
            // This runs after the text is stored, so the wrap setting is applied to the cell's new
            // contents.
            updateCellFormat(_sheet, _row, _col, _text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setText(int _row, int _col, String _text) throws F1Exception {
        Helpers.checkRowAndCol(_row, _col);
        getLock();
        try {
            action().setText(_row, _col, _text);
            // The format change goes to the active sheet index, because the text was written
            // through action().
            updateCellFormat(getSheet(), _row, _col, _text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTextSelection(int _start, int _end) throws F1Exception {
        getLock();
        try {
            m_ssView.setTextSelection(_start, _end);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopLeftHeaderSelected(boolean _v) {
        getLock();
        try {
            selection().setTopLeftHeaderSelected(_v);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopLeftText(String _text) throws F1Exception {
        // Same 255-character limit and code 25 as setRowText.
        if ((_text != null) && (_text.length() > 255)) {
            throwException((short) 25);
        }
        getLock();
        try {
            action().setTopLeftText(_text);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopRow(int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            m_ssView.setTopRow(_row);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setTopRow(int _pane, int _row) throws F1Exception {
        Helpers.checkRow(_row);
        getLock();
        try {
            // The row is validated before the lock, and the pane is validated under it.
            checkPane(_pane);
            m_ssView.setTopRow(_pane, _row);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setViewScale(int _v) throws F1Exception {
        // The range is 10..400, checked before the lock is taken, so a bad value throws without
        // touching the view.
        if ((_v < 10) || (_v > 400)) {
            throw new com.f1j.util.InvalidArgumentException();
        }
        getLock();
        try {
            sheetViewInfo().setScale(_v);
            Action action = action();
            Sheet thisSheet = sheet();
            for (action.start(); action.getNext();) {
                // The current sheet was already set through sheetViewInfo above, so it is skipped
                // here. Every other sheet visited by the action gets the same scale.
                if (action.m_sheet != thisSheet) {
                    action.m_sheet.getSheetViewInfo(action.m_bookViewInfo).setScale(_v);
                }
            }
        } finally {
            releaseLock();
        }
    }

    @Override
    public void setWorkbookName(String _name) {
        getLock();
        try {
            book().setName(_name);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void showActiveCell() throws F1Exception {
        getLock();
        try {
            m_ssView.showCell(getRow(), getCol());
        } finally {
            releaseLock();
        }
    }

    @Override
    public void sort(int _topRow, int _leftCol, int _bottomRow, int _rightCol, boolean _horizontal, int[] _keys) throws F1Exception {
        Helpers.checkRowsAndCols(_topRow, _leftCol, _bottomRow, _rightCol);
        getLock();
        try {
            sheet().sort(_topRow, _leftCol, _bottomRow, _rightCol,
                    _horizontal, _keys);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void sort3(int _topRow, int _leftCol, int _bottomRow, int _rightCol, boolean _horizontal, int _key1, int _key2, int _key3) throws F1Exception {
        Helpers.checkRowsAndCols(_topRow, _leftCol, _bottomRow, _rightCol);
        getLock();
        try {
            int nkeys = 3;
            int[] keys = new int[nkeys];
            keys[0] = _key1;
            keys[1] = _key2;
            keys[2] = _key3;
            // count the leading non-zero keys
            for (nkeys = 0; (nkeys < 3) && (keys[nkeys] != 0); nkeys++) {
            }
            // Only the first nkeys entries are used, so a zero key ends the list. For example,
            // keys (2, 0, 5) give nkeys 1 and 5 is ignored, while a zero first key gives nkeys 0.
            sheetImpl().sort(_topRow, _leftCol, _bottomRow, _rightCol,
                    _horizontal, keys, nkeys);
        } finally {
            releaseLock();
        }
    }
}
