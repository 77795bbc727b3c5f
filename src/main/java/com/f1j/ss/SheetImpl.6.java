package com.f1j.ss;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.filter.DataFilter;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.OnDemandFactory;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import com.f1j.util.SharedWithClient;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

/**
 * The spreadsheet implementation.
 */
public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {

    public final BookImpl m_book;
    private Entry m_entry;
    public boolean m_bLotusEvaluation;

    public RCInfoList m_rowInfo;
    public RCInfoList m_colInfo;
    public final Row.Array m_rows = new Row.Array();

    PrintInfo m_printInfo;
    private final SheetViewInfoCollection m_sheetViewInfos;
    public final AnchorIndex m_anchors = new AnchorIndex();

    //--------------------------------------------
    // Cell entry
    //--------------------------------------------
    private Cell m_saveCell;

    /**
     * Parses the given text and puts it into a sheet cell, checking the
     * cell's validation rule.
     * 
     * @param listener client listener. May be null.
     * It is used to show an error if validation fails.
     * @param info locale info to support right parsing
     * @param row
     * @param col
     * @param text string to enter
     * 
     * @return flags of what has changed
     * @exception F1Exception
     */
    public int enter(BookListener listener, BasicLocaleInfo info,
            int row, int col, CharBuffer text) throws F1Exception {
        checkLocked(row, col, row, col, (short) 8);

        int result = 0;
        BookImpl book = m_book;
        boolean isNumberFormattedCell = (getValueFormatType(row, col) == 8 ? true : false);

        // parse the entry
        int parseFlags = 0xc0003000
                | ((isNumberFormattedCell) ? 0x10000000 : 0);

        m_entry = parseEntry(text, row, col, parseFlags, m_entry, info);

        // Example: 5 typed into a type-5 cell is stored as 0.05, while "5%" is kept as parsed.
        // Formulas and non-numbers are never divided.
        if (getValueFormatType(row, col) == 5 && book.isAdjustNumberForPercentageFormat() && !m_entry.isFormula()
                && m_entry.getValue() != null && m_entry.getValue().isNumber() && !text.toString().trim().endsWith("%")) {
            //
            // a number typed without '%' into a percent cell is divided by 100
            //
            m_entry.getValue().m_nNumber = m_entry.getValue().m_nNumber / 100.0;
        }
        
        // When onEntry consumes the entry, 0 is returned and the cell is left unchanged.
        if (wantsOnEntry() && onEntry(row, col, m_entry, false)) {
            return result;
        }

        if (result == 0) {
            Format fmt = null;
            Cell cell;
            Cell save;
            ValueFormat vf;
            // The format and validation rule are read before the new value is stored, so the rule
            // in effect before the entry is the one applied.
            fmt = getTmpFormat(getCell(row, col), row, col, 0);

            ValidationRule vr = fmt.getValidationRule();
            if (m_entry.isFormula()) {
                // Any formula entry is rejected when the rule has a formula. The exception code
                // depends on whether the rule has message text.
                if (vr.m_formula != null) {
                    // formula not allowed when validation rule exists
                    if (vr.m_text == null || vr.m_text.length() == 0) {
                        throw new ValidationException(ValidationException.eNoFormulaWithRule);
                    } else {
                        throw new ValidationException(ValidationException.eBadValidationRule);
                    }
                }
                result |= setFormula(row, col, m_entry.getFormula(),
                        m_entry.getValueFormat());
                m_rows.get(row).m_cells[col].setTextRuns(null);
            } else if (m_entry.isMatrix()) {
                result |= setMatrixCommands(row, col, m_entry.getMatrix(),
                        m_entry.getValueFormat());
                m_rows.get(row).m_cells[col].setTextRuns(null);
            } else {
                // Validation is skipped entirely while a report is being viewed.
                boolean checkValidation = !getBookImpl().getReportModel().getReason().isViewingReport();
                // Each pass rebuilds the cell from m_entry. "continue" retries with the current
                // entry, which may have been re-parsed from listener-edited text. "break" keeps
                // the cell just built. "break entryLoop" leaves the restored earlier cell in
                // place. Responses 0 and 1 fall through to the exception below.
                entryLoop:
                do {
                    result |= 0x40;
                    cell = newCell(row, col, true, true, true);
                    // The earlier cell is taken from m_saveCell and the field is cleared, so it is
                    // handed out only once. On a validation failure that cell is put back into the
                    // row.
                    save = m_saveCell;
                    m_saveCell = null;
                    // The value format is captured before moveValue so it can be compared with the
                    // entry's preferred format.
                    vf = cell.getFormat().getValueFormat();

                    m_entry.moveValue(cell);
                    if (m_entry.isWordWrap()) {
                        fmt = cell.getFormat().clone(this.m_book.getNullCopyInfo());
                        fmt.setWrap(true);
                        cell.setFormat(book.newFormat(fmt));
                        result |= 0x20;
                    } else {
                        ValueFormat entryPrefValueFormat = m_entry.getValueFormat();
                        // The entry's value format is applied only when it differs from the cell's
                        // format in both identity and type, and the cell's type is not 1.
                        if ((entryPrefValueFormat != null)
                                && (entryPrefValueFormat != vf)
                                && (entryPrefValueFormat.getType() != vf.getType())
                                && (vf.getType() != 1)) {
                            TArea area = new TArea(row, col, row, col);
                            setValFormat(area, entryPrefValueFormat);
                            result |= 0x20;
                        }
                    }

                    result |= cell.set123Prefix(m_entry.is123Prefix());

                    if ( checkValidation) {
                        if (vr.m_formula != null) {
                            CalcValue validVal;
                            CharBuffer defValueText = new CharBuffer(vr.m_text);
                            validVal = m_book.getCalcEngine().evaluate(
                                    vr.m_formula,
                                    this,
                                    row,
                                    col,
                                    true);
                            boolean valid;
                            // A text result counts as a failure, and that text replaces the rule's
                            // message as the error shown.
                            if (validVal.isText()) {
                                validVal.getText(defValueText);
                                valid = false;
                            } else {
                                valid = validVal.isTrue();
                            }
                            if (valid) {
                                break;
                            }
                            /* 
                             * validation has failed:
                             * restore the cell saved from the previous entry
                             */
                            Row row1 = getRow(row);
                            row1.clear(col);
                            row1.setCell(col, save);

                            // The text and its runs are copied before notifying, because the
                            // listener may edit the text. A difference then means the entry must
                            // be parsed again.
                            MFCharBuffer oldText = new MFCharBuffer(text, MFCharBuffer.getTextRuns(text));
                            short response = book.notifyValidationFailed(
                                    this,
                                    row,
                                    col,
                                    (short) 1,
                                    text,
                                    defValueText);

                            // the listener may have changed the text; re-parse it
                            if (!oldText.equalsCharBuffer(text)) {
                                text = oldText;
                                int parseFlagsForListener =
                                        0x80000000
                                        | ((isNumberFormattedCell) ? 0x10000000 : 0);
                                // This re-parse uses a narrower flag set than the first parse.
                                m_entry = parseEntry(oldText, row, col, parseFlagsForListener, m_entry, info);
                            }
                            switch (response) {
                                case 0:
                                    break;
                                case 1:
                                    // With no rule text and no text result, a message describing
                                    // the rule is built from resources.
                                    if (defValueText.getLength() == 0) {
                                        Resources res = Resources.getResources(getBook().getGroup(), info.m_lcidUI);
                                        defValueText.init(res.formatString(1073741860,
                                                vr.getRule(m_book, row, col, m_book.getGroup().getBasicLocaleInfo())));
                                    }
                                    if (listener != null) {
                                        listener.showError(defValueText.toString());
                                    }
                                    break;
                                case 2:
                                    // Validation is switched off, so the next pass stores the
                                    // entry and leaves the loop without evaluating the rule again.
                                    checkValidation = false;
                                    continue;
                                case 3:
                                    continue;
                                default:
                                    break entryLoop;
                            }
                            // Responses 0 and 1 end here with an exception. Without rule text the
                            // default code is used.
                            if (vr.m_text == null || vr.m_text.length() == 0) {
                                throw new ValidationException();
                            } else {
                                throw new ValidationException(ValidationException.eBadValidationRule);
                            }
                        } else
                            break;
                    } else
                        break;
                } while (true);

                // This applies to the cell built by the last pass.
                if (m_book.isPrecisionAsDisplayed()) {
                    cell.getFormat().getValueFormat().setPrecisionAsDisplayed(m_book.m_group, cell);
                    result |= 0x20;
                }
            }
        }

        return result;
    }

    void enterArrayFormula(BookListener listener, int row1, int col1, int row2, int col2,
            CharBuffer text) throws F1Exception {
        StringParser sp = getGroup().getStringParser(text);
        // Only text that begins with '=' sets an array formula. Other text leaves the sheet
        // unchanged.
        if (sp.clipChar((short) '=')) {
            setArrayFormula(row1, col1, row2, col2, sp, m_book.getGroup().getBasicLocaleInfo());
        }
        // The parser is returned to the group on both paths.
        getGroup().release(sp);
    }

    // Find the upper left and lower right used cells of the sheet,
    // including cell-occupying anchored objects. This is the active range.
    //
    public void getActiveRange(TArea activeRange) {
        getActiveRange(activeRange, false, false);
    }

    private void getActiveRange(TArea activeRange, boolean ignoreAnchoredObjects) {
        getActiveRange(activeRange, ignoreAnchoredObjects, false);
    }

    private void getActiveRange(TArea activeRange, boolean ignoreAnchoredObjects, boolean useLastDataCol) {
        // start with an empty range that every cell will enlarge
        activeRange.set(1073741824, 32768, -1, -1);

        // Find any objects that are above/below/left/right of the cells.
        if (!ignoreAnchoredObjects) {
            RTree.Iterator i = m_anchors.getIterator();
            try {
                while (i.next()) {
                    Anchor anchor = (Anchor) i.get();
                    if (anchor.getType().isCellOccupant()) {
                        activeRange.union(anchor.getRow1(), anchor.getCol1(), anchor.getRow2(), anchor.getCol2());
                    }
                }
            } finally {
                // The iterator is released even when an anchor access throws.
                i.release();
            }
        }

        int r2 = getRow2();
        if (r2 >= 0) {
            // we have a few cells

            for (int r = getRow1(); r <= r2; ++r) {
                Row row = m_rows.get(r);
                if (row != null) {
                    int c1, c2;
                    if (!useLastDataCol) {
                        c2 = row.getCell2();
                        // -1 marks a row without cells, so the row is skipped.
                        if (c2 == -1) {
                            continue;
                        }
                        c1 = row.getCell1();
                    } else {
                        c2 = row.getLastDataCol();
                        if (c2 == -1) {
                            continue;
                        }
                        c1 = row.getFirstDataCol();
                    }

                    assert (c1 <= c2);

                    if (c1 < activeRange.getCol1()) {
                        activeRange.setCol1(c1);
                    }
                    if (c2 > activeRange.getCol2()) {
                        activeRange.setCol2(c2);
                    }

                    if (r < activeRange.getRow1()) {
                        activeRange.setRow1(r);
                    }
                    if (r > activeRange.getRow2()) {
                        activeRange.setRow2(r);
                    }
                }
            }
        }

        // If nothing enlarged the range, col1 is still greater than col2, and the result becomes
        // all -1 to mean empty.
        if (activeRange.getCol1() > activeRange.getCol2()) {
            activeRange.set(-1, -1, -1, -1);
        }
    }

    /** Return a cell (identified by row and column). If
     * there is no cell, return null.
     * 
     * @param row
     * @param col
     * @return cell
     */
    @Override
    public Cell getCell(int row, int col) {
        Cell cell = null;
        // Indexes past the stored rows or cells give null rather than an error.
        if (row < m_rows.getSize()) {
            Row r = m_rows.get(row);
            if (r != null && col < r.getSize()) {
                cell = r.m_cells[col];
            }
        }
        return cell;
    }


    public void setFormat(int row, int col, Format fmt) {
        Cell cell = getCell(row, col);
        if (cell == null) {
            // A missing cell is created with the format after the row exists and has room for col.
            Row r = initRow(row);
            r.checkCell(col);
            r.setCell(col, new Cell(this, fmt));
        } else {
            cell.setFormat(fmt);
        }
    }

    /** Put the text representation into a string.
     * 
     * @param row
     * @param col
     * @param brackArray if TRUE then put '{' and '}' around
     * array formulae
     * @param val text representation
     */
    public void getCellText(int row, int col, boolean brackArray, CharBuffer val) {
        // Lotus evaluation is turned off while the text is built, and the finally block restores
        // it even if unparsing throws.
        boolean bLotusEvaluation = m_bLotusEvaluation;
        m_bLotusEvaluation = false;
        try {
            Cell cell = getCell(row, col);
            val.clear();
            if (cell != null) {
                Format fmt = cell.getFormat();
                assert fmt.isMergedCell() == (getMergedCell(row, col) != null);
                // Hidden content is still returned while the sheet is unprotected.
                if (!fmt.isHidden() || !isProtected()) {
                    if (cell.isFormula()) {
                        val.append('=');
                        val.append(unparse(cell, row, col, m_book.getGroup().getBasicLocaleInfo()));
                        if (brackArray && cell.isArrayFormula()) {
                            // The braces enclose the '=' too, giving text such as {=SUM(A1:A2)}.
                            val.insert('{', 0);
                            val.append('}');
                        }
                    } else if (cell.isMatrix()) {
                        com.f1j.ss.matrix.Cell mCell = (com.f1j.ss.matrix.Cell) cell;
                        val.append('#');
                        val.append(mCell.getMatrixCommands().unparse(getGroup().getBasicLocaleInfo(), " "));
                    } else if (cell.isText()) {
                        if (fmt.is123Prefix()) {
                            val.append('\'');
                        }
                        val.append(cell.m_text);
                    } else {
                        if (cell.isNumber()) {
                            ValueFormat valFmt = fmt.getValueFormat();

                            if (valFmt.isDateOrTime()) {
                                FormatBuffer f = new FormatBuffer();

                                // Years are written with four digits.
                                f.setAllYearsYYYY();
                                // The date part is written only when the number has a displayable
                                // date component. A time part follows after a space.
                                if (DateTime.hasDisplayableDateComponent(cell.m_nNumber)) {
                                    m_book.getStyleSheetImpl().getStandardValueFormat(14).format(getGroup(), cell, f);
                                    val.append(f);
                                }

                                if (valFmt.isTime() || DateTime.hasValidTimeComponent(cell.m_nNumber)) {
                                    m_book.getStyleSheetImpl().getStandardValueFormat(m_book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true)).format(getGroup(), cell, f);
                                    if (val.getLength() != 0) {
                                        val.append(' ');
                                    }
                                    val.append(f);
                                }
                            } else if (valFmt.getType() == 5) {
                                // Example: 0.25 becomes "25%", using the locale's decimal
                                // separator.
                                getGroup().append(cell.m_nNumber * 100, val, getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                                val.append('%');
                            }
                        }
                        // This is the fallback when no special form produced text, including a
                        // date value with neither part shown.
                        if (val.getLength() == 0) {
                            cell.getText(val, getGroup());
                        }
                    }
                }
            }
        } finally {
            m_bLotusEvaluation = bLotusEvaluation;
        }
    }

    public String getClipText(int r1, int c1, int r2, int c2, boolean trunc) {
        CharBuffer val = new CharBuffer(256);

        try {
            // A failure is only logged through the assert, and whatever text was written so far is
            // returned.
            writeTabbedText(r1, c1, r2, c2, trunc, null, val, (short) 1200);
        } catch (Exception e) {
            assert logExceptionAndAssert(e);
        }

        // delete trailing '\n', when only 1 row is selected.
        if (r1 == r2 && val.length() > 0 && val.charAt(val.length() - 1) == '\n') {
            val.deleteLastChar();
        }
        return val.toString();
    }

    /** Get the data filter of this sheet, created on first use.
     * 
     * @return data filter
     */
    public DataFilter getDataFilter() {
        return (DataFilter) m_dataFilterFactory.getObject();
    }

    public boolean hasDataFilter() {
        return m_dataFilterFactory.hasObject();
    }
    /**
     * The filter is created on the first getDataFilter call. hasDataFilter checks without creating
     * one.
     */
    private final OnDemandFactory m_dataFilterFactory =
            new OnDemandFactory() {

        @Override
        protected SharedWithClient createObject() {
            return new DataFilter(SheetImpl.this);
        }
    };

    public int getDefaultCharWidth(SheetViewInfo v) {
        Sizer sizer = new Sizer(3, this, v, v, false, m_book.getTextLayout());
        return sizer.charWidth;
    }

    public void getFormattedText(int row, int col, boolean bRecurse, FormatBuffer val) {
        val.clear();
        Cell cell = getCell(row, col);
        if (cell != null) {
            if (bRecurse && cell.isFormula()) {
                // Formula results are recalculated first only when bRecurse is set.
                m_book.checkRecalc(true);
            }
            cell.getFormattedText(val, getGroup());
        }
    }

    public String getFormula(int row, int col, BasicLocaleInfo blInfo) {
        Cell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            return unparse(cell, row, col, blInfo).toString();
        }
        // An empty string means there is no cell or the cell holds no formula.
        return "";
    }


    @Override
    public int getHeaderHeight() {
        return this.m_rowInfo.getHeaderSize();
    }

    @Override
    public int getHeaderWidth() {
        return this.m_colInfo.getHeaderSize();
    }

    @Override
    public String getHyperlinkText(int row, int col) throws F1Exception {
        Cell cell = getCell(row, col);
        if ((cell != null) && cell.isFormula()) {
            CalcFormula f = cell.getFormula();
            if ((f != null) && f.isHyperlink()) {
                CalcValue v = m_book.getCalcEngine().evaluate(f, this, row, col, false, true);
                CharBuffer val = new CharBuffer();
                v.getText(val);
                return val.toString();
            }
        }

        // Without a hyperlink formula, exactly one hyperlink must cover the cell. Zero or several
        // lead to the bad-argument error.
        HyperlinkList list = getHyperlinks(row, col, row, col);
        if (list != null && list.getHyperlinkCount() == 1) {
            return list.getHyperlink(0).getQualifiedLink();
        }

        throwF1BadArgument();
        return null;
    }


    @Override
    public String getHyperlinkToolTipText(int row, int col) throws F1Exception {
        Cell cell = getCell(row, col);
        if ((cell != null) && cell.isFormula()) {
            CalcFormula f = cell.getFormula();
            if ((f != null) && f.isHyperlink()) {
                CalcValue v = m_book.getCalcEngine().evaluate(f, this, row, col, false, true);
                CharBuffer val = new CharBuffer();
                v.getText(val);
                return val.toString();
            }
        }

        HyperlinkList list = getHyperlinks(row, col, row, col);
        if (list != null && list.getHyperlinkCount() == 1) {
            return list.getHyperlink(0).getToolTipText();
        }

        throwF1BadArgument();
        return null;
    }

    @Override
    public int getHyperlinkType(int row, int col) throws F1Exception {
        Cell cell = getCell(row, col);
        if ((cell != null) && cell.isFormula()) {
            CalcFormula f = cell.getFormula();
            if ((f != null) && f.isHyperlink()) {
                // -1 marks a hyperlink produced by a formula.
                return -1;
            }
        }
        HyperlinkList list = getHyperlinks(row, col, row, col);
        if (list != null && list.getHyperlinkCount() == 1) {
            return list.getHyperlink(0).getQualifiedType();
        }
        throwF1BadArgument();
        return -1;
    }


    public void getLock() {
        m_book.getLock();
    }

    public boolean getLogical(int row, int col, boolean bRecurse) {
        Cell cell = getCell(row, col);

        boolean val = false;
        if (cell != null) {
            if (bRecurse && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            val = cell.getLogical(getGroup());
        }

        return val;
    }


    public void getNextEdge(short dir, TCell tCell) {
        int maxRows = m_rows.getSize();

        int row = tCell.getRow(), col = tCell.getCol();
        int incRow = 0, incCol = 0;

        // Directions: 0 moves left, 1 right, 2 up, 3 down.
        switch (dir) {
            case 0:
                incCol = -1;
                break;
            case 1:
                incCol = 1;
                break;
            case 2:
                incRow = -1;
                break;
            case 3:
                incRow = 1;
                break;
        }

        // Whether the start cell holds a value decides between jumping to the next value and
        // running to the end of the current run.
        boolean bValue = isValue(row, col);

        row += incRow;
        col += incCol;

        // If the neighbour is a value and the start is not, the search stops at the neighbour.
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            if (!isValue(row, col)) {
                // find next value
                for (row += incRow, col += incCol; row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767; row += incRow, col += incCol) {
                    if (isValue(row, col)) {
                        break;
                    }
                    // No values lie beyond the stored rows. Moving down therefore jumps to the
                    // last sheet row, and moving up jumps back to maxRows, so the next step lands
                    // on the last stored row.
                    if (row >= maxRows && incRow != 0) {
                        row = (incRow < 0) ? maxRows : 1073741823;
                    }
                }
            } else if (bValue) {
                // find the last value of this run
                for (row += incRow, col += incCol; row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767 && isValue(row, col); row += incRow, col += incCol) {
                    if (row >= maxRows && incRow != 0) {
                        row = (incRow < 0) ? maxRows : 1073741823;
                    }
                }
                // The loop stops on the first non-value cell, so this steps back to the last value
                // of the run.
                row -= incRow;
                col -= incCol;
            }
        }

        // When no value is found, the position is clamped to the sheet edge, for example row 0
        // when moving up.
        if (row < 0) {
            row = 0;
        } else if (row > 1073741823) {
            row = 1073741823;
        }

        if (col < 0) {
            col = 0;
        } else if (col > 32767) {
            col = 32767;
        }

        tCell.set(row, col);
    }


    /*
     * Number of rows in this sheet
     */
    @Override
    public final int getRowCount() {
        return m_rows.getSize();
    }

    public double getNumber(int row, int col, boolean bRecurse) {
        Cell cell = getCell(row, col);

        if (cell != null) {
            if (bRecurse && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            return cell.getNumber(getGroup());
        }

        return 0.0;
    }  

    public void setDefinedNameForFilter(int key, CalcFormula ptg) throws F1Exception {
        // Only key 13, the same key getDatabaseRegion reads, is stored as a hidden name.
        boolean bHiddenName = (key == 13);
        m_book.setDefinedName(this, ptg, DefinedName.getBuiltinName(key), false, bHiddenName);
    }

    public void setDefinedNameForFilter(int key, String formula) throws F1Exception {
        CalcFormula ptg = m_book.getCalcEngine().parse(formula, m_book, this, 0, 0, 
        		1085440, null, getGroup().getBasicLocaleInfo(536870912) );
        setDefinedNameForFilter(key, ptg);
    }

    private void getNamedFilterRegion(Region region, int name) {
        DefinedName n = m_book.findBestDefinedName(DefinedName.getBuiltinName(name), this);
        if (n != null) {
            n.evaluate(this, region);
        } else {
            region.clear();
        }
    }

    public CalcFormula getCriteriaFormula() {
        DefinedName name = m_book.findBestDefinedName(DefinedName.getBuiltinName(5), this);
        
        if (name != null) {
            return name.m_formula;
        }
        return null; // no formula
    }

    public void getCriteriaRegion(Region region) {
        getNamedFilterRegion(region, 5);
    }

    public CalcFormula getExtractFormula() {
        DefinedName name = m_book.findBestDefinedName(DefinedName.getBuiltinName(3), this);
        if (name != null) {
            return name.m_formula;
        }
        return null; // no formula
    }

    public void getExtractRegion(Region region) {
        getNamedFilterRegion(region, 3);
    }

    public CalcFormula getDatabaseFormula() {
        DefinedName name = m_book.findBestDefinedName(DefinedName.getBuiltinName(13), this);
       
		 if (name != null) {
            return name.m_formula;
        }
        return null; // no formula
    }
 
    public void getDatabaseRegion(Region region) {
        getNamedFilterRegion(region, 13);
    }

    @Override
    public PrintInfo getPrintInfo() {
        return m_printInfo;
    }

    public void getPrintRegion(Region region) {
        getPrintRegion(region, false);
    }

    public void getPrintRegion(Region region, boolean ignoreName) {

        if (!ignoreName) {
            getPrintRegionFromName(region);
        }
        // Without a named print area, the region is built from the active range, extended by the
        // drawing shapes' lower-right corners.
        if (region.getAreaCount() == 0) {
            // if not defined, base on active range including drawing
            TArea activeRange = new TArea();
            getActiveRange(activeRange);
            TArea drawingRange = new TArea();
            if (this.hasDrawing()) {
                com.f1j.drawing.DrawingImpl drawing = this.getDrawingImpl();
                for (int i = 0; i < drawing.getShapeCount(); ++i) {
                    TArea anchor = (ClientAnchorImpl) drawing.getShapeImpl(i).getClientAnchorReadOnly();
                    {
                        if (anchor.getRow2() > drawingRange.getRow2()) {
                            drawingRange.setRow2(anchor.getRow2());
                        }
                        if (anchor.getCol2() > drawingRange.getCol2()) {
                            drawingRange.setCol2(anchor.getCol2());
                        }
                    }
                }
            }


            if (!drawingRange.isInvalid()) {
                if (activeRange.isInvalid()) {
                    activeRange.copy(drawingRange);
                } else // There are drawings AND cells
                {
                    if (drawingRange.getRow2() > activeRange.getRow2()) {
                        activeRange.setRow2(drawingRange.getRow2());
                    }
                    if (drawingRange.getCol2() > activeRange.getCol2()) {
                        activeRange.setCol2(drawingRange.getCol2());
                    }
                }
            }

            if (!activeRange.isInvalid()) {
                // The printed region always starts at row 0 and column 0, whatever the first used
                // cell is.
                activeRange.setCol1(0);
                activeRange.setRow1(0);
                region.add(activeRange);
            }
        }
    }

    private void getPrintRegionFromName(Region region) {
        DefinedName n = m_book.findBestDefinedName(DefinedName.getBuiltinName(6), this);

        if (n != null) {
            n.evaluate(this, region);
        } else {
            region.clear();
        }
    }

    public void getPrintArea(Region region) {
        getPrintRegionFromName(region);
    }

    public void getPrintTitles(Region region) {
        DefinedName n = m_book.findBestDefinedName(DefinedName.getBuiltinName(7), this);

        if (n != null) {
            n.evaluate(this, region);
        } else {
            region.clear();
        }
    }

    public final Row getRow(int row) {
        // Rows past the stored size give null.
        return row < m_rows.getSize() ? m_rows.get(row) : null;
    }

    /**
     * @return first row index regardless of whether it is valid or empty.
     */
    public final int getRow1() {
        return m_rows.getFirst();
    }

    /**
     * @return inclusive last row index regardless of whether it is valid or empty.
     */
    public final int getRow2() {
        // An empty sheet gives -1, which getActiveRange tests before scanning rows.
        return m_rows.getSize() - 1;
    }

    public SheetViewInfo getHeadlessSheetViewInfo() {
        return m_sheetViewInfos.getHeadless();
    }
}
