package com.f1j.ss;
import com.f1j.io.StringDataIO;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

/**
 * Sheet holding rows, row and column formatting, header names and conditional formats, and
 * performing cell edits and sorts on behalf of its owning book.
 */
public class SheetImpl extends SharedObjEx implements Sheet,
                                                      Constants, ParseConstants {
    /**
     * Scratch formats indexed by the CondSlot2 argument of getTmpFormat. A returned slot is
     * overwritten by a later call with a different row/column pair, so callers must not keep it.
     */
    Format[] m_tmpFormat;

    /**
     * Row format last merged into each m_tmpFormat slot, compared by reference to skip rebuilding
     * the slot.
     */
    private Format[] m_rowTmpFormat;
    /**
     * Column format last copied into each m_tmpFormat slot. It pairs with m_rowTmpFormat to detect
     * an up-to-date slot.
     */
    private Format[] m_colTmpFormat;

    private TArea m_sortRange;
    private boolean m_bSortRows;
    private int[] m_sortKeys;
    private int m_nSortKeys;

    /**
     * One-element out-parameter that the calc engine's parse fills with the value format it
     * derives. It is reset before every parse.
     */
    private final ValueFormat[] m_newValueFormat = new ValueFormat[1];

    public final BookImpl m_book;

    int m_nSheet;

    boolean m_bEnableProtection;
    int m_protectionFlags;			//storage for protection flags as they come out of the file.

    public short m_eSheetType;

    /**
     * Names of rows and columns.
     */
    HdrNames m_rowNames = new HdrNames();
    HdrNames m_colNames = new HdrNames();

    /**
     * Row formatting objects.
     */
    public RCInfoList m_rowInfo;

    /**
     * Column formatting objects.
     */
    public RCInfoList m_colInfo;

    /**
     * List of rows in the sheet.
     */
    public final Row.Array m_rows = new Row.Array();

    public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();

    public void getText(int nRow, int nCol, boolean bRecalc, CharBuffer buffer)
    {
        buffer.clear();
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getText(buffer, getGroup());
        }
    }

    private Group m_lastBookGroup = null;
    private Format m_lastBookDefaultFormat = null;
    private boolean m_bNeverRecalc;

    /**
     * Caches the book default format per book group and refetches it when the group object
     * changes, so the reference comparisons in getTmpFormat see the current default.
     */
    private Format getBookDefaultFormat()
    {
        if (m_lastBookGroup == null || m_lastBookDefaultFormat == null || m_lastBookGroup != m_book.getGroup())
        {
            m_lastBookGroup = m_book.getGroup();
            m_lastBookDefaultFormat = m_book.getDefaultFormat();
        }
        return m_lastBookDefaultFormat;
    }

    ////////////////////////////////////////////////////////////////////////
    // Return the combined row/column format of nRow, nCol.
    // A default column format yields the row format; otherwise the column
    // format is used, merged with the row format in the scratch slot when
    // the row has a format of its own.
    ////////////////////////////////////////////////////////////////////////

    @Override
    public Format getTmpFormat(int nRow, int nCol, int CondSlot2)
    {
        // All comparisons below are by reference, not by content. A column format equal in content
        // to the default still takes the merge path.
        Format fmt = m_rowInfo.getInfo(nRow).getFormat();
        Format fmtCol = m_colInfo.getInfo(nCol).getFormat();
        Format theFormat;

        if (fmtCol == getBookDefaultFormat())
            // column format is default, return row format
           theFormat = fmt;
        else if (fmt == getBookDefaultFormat() || fmt == fmtCol)
            // row adds nothing, so return column format
            theFormat = fmtCol;
        else
        {
            theFormat = m_tmpFormat[CondSlot2];

            if (m_colTmpFormat[CondSlot2] == fmtCol && m_rowTmpFormat[CondSlot2] == fmt)
                // m_tmpFormat has already been updated with currently wanted format
                ;
            else
            {
                // copy column format into tmpFormat
                m_colTmpFormat[CondSlot2] = fmtCol;
                // Column settings go in first and row settings are added on top. Reversing the two
                // calls changes the result.
                theFormat.copy(fmtCol, m_book.getNullCopyInfo());
                // copy in the non-default settings from the row.
                m_rowTmpFormat[CondSlot2] = fmt;
                theFormat.add(fmt);
                theFormat.clearHit();
                theFormat.clearHit2();
            }
        }

        return theFormat;
    }

    // Look for a conditional format matching the cell. If one is found, a copy
    // of fmtInput with the conditional changes added is returned; otherwise
    // fmtInput itself is returned.
    Format addConditionalFormatting(Cell cell, int nRow, int nCol, Format
        fmtInput)
    {
        Format fmtReturn = fmtInput;
        int nCFCount = getConditionalFormatInfoCount();

        // Infos are scanned from last to first, and the first match returns at once. Later infos
        // in the list therefore take precedence over earlier ones.
        while (nCFCount-- > 0)
        {
            ConditionalFormatInfo pCFI = m_conditionalFormatInfos.get(nCFCount);

            if (pCFI.contains(nRow, nCol))
            {
                // now look for an area that contains nRow, nCol.
                int nAreaCount = pCFI.getAreaCount();

                while (nAreaCount-- > 0)
                {
                    TArea pArea = pCFI.getArea(nAreaCount);

                    if (pArea.contains(nRow, nCol))
                    {
                        int nCFormatCount = pCFI.getConditionalFormatCount();

                        // Conditions within one info are tested in order, and only the first one
                        // met is applied.
                        for (int n = 0; n < nCFormatCount; ++n)
                        {
                            ConditionalFormat pCF = pCFI.getConditionalFormat(n);

                            assert (pCF.getSheet() == this);

                            if (pCF.meetsCriteria(cell, nRow, nCol))
                            {
                                // addToFormat could cause an exception
                                try
                                {
                                    assert (fmtReturn == fmtInput);
                                    // The clone keeps fmtInput unchanged, since fmtInput may be a
                                    // shared row, column or cell format.
                                    fmtReturn = fmtInput.clone(m_book.getNullCopyInfo());
                                    pCF.addToFormat(fmtReturn);

                                    return (fmtReturn);
                                }
                                catch (Throwable e22)
                                {
                                    //unable to do the new format
                                    assert actrace ("Got exception calling addToFormat()");
                                    break;
                                }
                            }
                        }
                        // no need to check the remaining areas of this info
                        break;
                    }
                }
            }
        }


        return (fmtReturn);
    }

    public final Row getUncheckedRow(int nRow) { return m_rows.get(nRow); }

    public void getValue(int nRow, int nCol, Value value)
    {
		Row pRow;
		Cell pCell;

		// Rows past the end of the array, missing rows and missing cells all read as empty.
		if(nRow < m_rows.getSize() && (pRow = m_rows.get(nRow)) != null &&
			(pCell = pRow.getCell(nCol)) != null)
			value.copy(pCell);	// copy contents
		else
			value.setEmpty();	// nothing there to copy
	}

    private short getValueFormatType(int nRow, int nCol)
    {
		Cell pCell = getCell(nRow, nCol);
		Format pFormat;

		if(pCell != null)
			pFormat = pCell.getFormat();
		else {
			Format pFmtCol, pFmtRow;

			pFmtCol = m_colInfo.getInfo(nCol).getFormat();
			// With no cell, a non-default column format wins only if it is marked use-format.
			// Otherwise the row format decides the type.
			if(pFmtCol != getBookDefaultFormat()) {	// not-default column format
				pFmtRow = pFormat = pFmtCol;
				if(!pFmtRow.isUseFormat()) {
					pFmtRow = m_rowInfo.getInfo(nRow).getFormat();
					pFormat = pFmtRow;
				}
			} else		// no cell, default format column, take row format
				pFormat = m_rowInfo.getInfo(nRow).getFormat();
		}
		return pFormat.getValueFormat().getType();
	}

    public final Row initRow(int nRow)
    {
        // Grows the row array lazily. For example, nRow 9 with a size of 5 grows it to 10 entries,
        // then creates the Row object on first use.
        if (m_rows.getSize() <= nRow)
            m_rows.setSize (nRow + 1, true);

        Row row = m_rows.get(nRow);

        if (row == null)
        {
            // make new row and put in array
            row = new Row(this);
            m_rows.setObject(nRow, row);
        }

        return row;
    }

    @Override
    public boolean isColHidden(int nCol) { return m_colInfo.getInfo(nCol).isHidden(); }
    @Override
    public boolean isDefaultRowHeightAutomatic() { return m_rowInfo.m_bAuto; }

    ////////////////////////////////////////////////////////////////////////
    // Test if the data is a Formula Hyperlink, in which case return true
    ////////////////////////////////////////////////////////////////////////
    public boolean isFormulaHyperlink(int nRow, int nCol)
    {
        boolean bIsFormulaHyperlink = false;
        Cell pCell = getCell(nRow, nCol);

        if (pCell !=null && pCell.isFormula())
        {
            CalcFormula pFmla = pCell.getFormula();

            if (pFmla != null && pFmla.isHyperlink())
                bIsFormulaHyperlink = true;
        }

        return (bIsFormulaHyperlink);
    }

    private boolean isBasicHyperlink(int nRow, int nCol)
    {
        boolean bIsHyperlink = false;
        HyperlinkList pHLL = getHyperlinks (nRow, nCol, nRow, nCol);

        // Only exactly one link covering this single cell counts. No links or several links give
        // false.
        if (pHLL !=null && pHLL.getHyperlinkCount() == 1)
            bIsHyperlink = true;

        return bIsHyperlink;
    }

    @Override
    public boolean isHyperlink(int nRow, int nCol)
    {
        return isBasicHyperlink(nRow, nCol) || isFormulaHyperlink(nRow, nCol);
    }

    @Override
    public boolean isRowHeightAutomatic(int nRow)
    { return m_rowInfo.getInfo(nRow).m_bAuto; }

    @Override
    public boolean isRowHidden(int nRow)
    {
        return m_rowInfo.getInfo(nRow).isHidden();
    }

    public boolean isRCHidden(CellAxis eRowColumns, int nRowOrColumn)
    {
            return eRowColumns == CellAxis.ROWS ?
                isRowHidden(nRowOrColumn) : isColHidden(nRowOrColumn);
    }

    boolean isProtectionFlagSaveNeeded() {
        //If sheet protection is enabled or m_protectionFlags differ from the default,
        //return true.
        return m_bEnableProtection || m_protectionFlags != 17408;
    }

    public void markHyperlinkAsFollowed(int nRow, int nCol)
    {
        // The cell at nRow, nCol must exist; no null check is done here.
        getCell(nRow, nCol).setHyperlinkFollowed(true);
    }

    ////////////////////////////////////////////////////////////////////////
    // Quick way to get a number, will return false if not a number.
    ////////////////////////////////////////////////////////////////////////
    public boolean quickGetNumber(int nRow, int nCol, Value value)
    {
        Row pRow;
        Cell pCell;

        // A missing row or cell and an empty cell both read as zero and return true. Text, errors
        // and other non-number cells return false and leave value untouched.
        if (nRow < m_rows.getSize() && (pRow = m_rows.get(nRow)) !=null && (pCell = pRow.getCell(nCol)) !=null)
        {
            if (pCell.isNumber())
            {
                value.setValue(pCell.m_nNumber);	// copy contents
                return (true);
            }
            else if (pCell.isEmpty())
            {
                value.setZero();
                return (true);
            }
        }
        else
        {
            value.setZero();
            return (true);
        }

        return (false);
    }

    public void releaseLock()
    {
        m_book.releaseLock();
    }

    private void setArrayFormula(int nRow, int nCol, int nRow2, int nCol2,
        StringParser sp, BasicLocaleInfo pLocaleInfo) throws F1Exception
    {
        // The whole target range is lock-checked before the formula is set in its upper-left cell.
        checkLocked(nRow, nCol, nRow2, nCol2, (short) 16);
        // set formula in upper left
        setFormula(nRow, nCol, true, sp, false,
            pLocaleInfo);
        Cell pCell = getCell(nRow, nCol);
        // The cell's position is set before setArrayRange is called on its formula.
        pCell.setRC(nRow, nCol);
        pCell.getFormula().setArrayRange(m_book.getCalcEngine(), nRow, nCol, nRow2, nCol2);

        // copy upper left to other cells

        TArea src = new TArea(nRow, nCol);
        TArea dst = new TArea();

        // copy across row
        if (nCol2 > nCol) {
            dst.set(nRow, (nCol + 1), nRow, nCol2);
            copyRange(dst, this, src, null, (short) 0,
                false, (short) 1, false);
        }

        // copy down column
        if (nRow2 > nRow) {
            dst.set((nRow + 1), nCol, nRow2, nCol2);
            copyRange(dst, this, src, null, (short) 0,
                false, (short) 1, false);
        }
    }

    // Pastes sClipText into rng; any failure is ignored.
    public void setClipText(String sClipText, RangeRef rng, boolean bFormula,
        boolean bPreserveCmt)
    {
        // copy into StringIO
        StringDataIO sdioClip = new StringDataIO(sClipText);

        try {
            // The inner finally releases the data source even when the paste throws. The outer
            // catch then discards the exception.
            try {
                // paste from StringIO
                pasteFromDataIO(rng, sdioClip, bFormula, bPreserveCmt);
            }
            finally {
                sdioClip.release();
            }
        }
        catch (Exception e65) {
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Parse sFormula and set it as the formula of the cell.
    ////////////////////////////////////////////////////////////////////////
    public void setFormula(int nRow, int nCol, String sFormula,
        BasicLocaleInfo pLocaleInfo) throws F1Exception
    {
        setFormula (nRow, nCol, false /*bArrayFormula*/, sFormula, pLocaleInfo);
    }

    public void setFormula(int nRow, int nCol, boolean bArrayFormula,
        String sFormula, BasicLocaleInfo pLocaleInfo) throws F1Exception
    {
        Group group = m_book.getGroup();
        StringParser sParser = group.getStringParser(sFormula);
        setFormula (nRow, nCol, bArrayFormula, sParser, false
            , pLocaleInfo);
        group.release(sParser);
    }

    public int setFormula(int nRow, int nCol, CalcFormula pFormula)
        throws com.f1j.util.F1Exception
    {
        int status = 0;

        Cell pCell = getCell(nRow, nCol);

        // An existing formula cell is reused and given a new change count. Any other cell, or no
        // cell, is replaced by a new calc cell.
        if (pCell != null && pCell.isFormula())
        {
            pCell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.scheduleGC();
        }
        else
        {
            pCell = newCalcCell(nRow, nCol, false, true, false);
        }

        if (pFormula.isHyperlink())
        {
            // set the format to the display color
            setHyperlinkFormat(nRow, nCol, nRow, nCol);
            // Bit 0x10 in the returned status marks a hyperlink formula.
            status |= 0x10;
        }

        pCell.setFormula(pFormula);
        m_book.modified(false);
        invalidateOrder();

        // In manual recalc mode, only this cell is recalculated at once.
        if (!m_book.m_bAutomaticRecalc)
            recalc(nRow, nCol);

        return (status);
    }

    private int setFormula(int nRow, int nCol,
                CalcFormula pFormula, ValueFormat valueFormat) throws F1Exception
    {
        // The status starts at 64. 0x20 is added when a value format is applied and 0x10 for a
        // hyperlink.
        int status = 64;
        Cell pCell = getCell(nRow, nCol);

        if (pCell !=null && pCell.isFormula())
        {
            pCell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.scheduleGC();
        }
        else
        {
            pCell = newCalcCell(nRow, nCol, false, true, false);
        }

        ValueFormat vf = pCell.getValueFormat();

        // The parsed value format is applied only when its type differs from the cell's current
        // type and that type is not 1.
        if (valueFormat != null && valueFormat != vf &&
            valueFormat.getType() != vf.getType() &&
            (vf.getType() != 1))
        {
            setValFormat(new TArea(nRow, nCol, nRow, nCol), valueFormat);
            status |= 0x20;
        }

        if (pFormula.isHyperlink())
        {
            // set the format to the display color
            setHyperlinkFormat(nRow, nCol, nRow, nCol);
            status |= 0x10;
        }

        pCell.setFormula(pFormula);
        m_book.modified(false);
        invalidateOrder();

        if(!m_book.m_bAutomaticRecalc)	// check global recalc flag
        {
            recalc(nRow, nCol);			// calculate the formula
        }
        return status;
    }

    private int setFormula(int nRow, int nCol, boolean bArrayFormula,
        StringParser sParser, boolean bSetFormat, BasicLocaleInfo pLocaleInfo) throws F1Exception
    {
        checkLocked(nRow, nCol, nRow, nCol, (short) 8);

        // Clears the out-parameter so a value format left by an earlier parse cannot leak into
        // this one.
        m_newValueFormat[0] = null;
        CalcFormula pFormula = m_book.getCalcEngine().parse (sParser, m_book, this, nRow, nCol,
            0x3000 | (bArrayFormula ? 16384 : 0),
            m_newValueFormat, pLocaleInfo);

        // give the entry handler a chance to take over the new formula
        if (!bArrayFormula && wantsOnEntry())
        {
            Entry entry = getCachedEntry();
            entry.setFormula(pFormula);
            if (onEntry(nRow, nCol, entry, true))
                return (0);
        }

        // When bSetFormat is false, the value format derived by parse is ignored.
        return setFormula(nRow, nCol, pFormula, bSetFormat ?
            m_newValueFormat[0] : null);
    }

    ////////////////////////////////////////////////////////////////////////
    // Set pCell from a MatrixCommand list object
    ////////////////////////////////////////////////////////////////////////
    public int setMatrixCommands(int nRow, int nCol, Commands pMatrixCmd,
        ValueFormat valueFormat)
    {
        int status = 64;
        Cell pCell = getCell(nRow, nCol);

        if (pCell !=null && pCell.isMatrix())
        {
            pCell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.scheduleGC();
        }
        else
        {
            pCell = newMatrixCell(nRow, nCol, false, true, false);
        }

        ValueFormat vf = pCell.getValueFormat();

        if (valueFormat != null && valueFormat != vf &&
            valueFormat.getType() != vf.getType() &&
            (vf.getType() != 1))
        {
            setValFormat(new TArea(nRow, nCol, nRow, nCol), valueFormat);
            status |= 0x20;
        }

        // The cast depends on the cell being either an existing matrix cell or one just made by
        // newMatrixCell.
        com.f1j.ss.matrix.Cell pMatrix = (com.f1j.ss.matrix.Cell)pCell;

        pMatrix.setCommands(pMatrixCmd);
        updateRow (nRow, false, false);
        m_book.modified(false);
        invalidateOrder();
        return (status);
    }

	////////////////////////////////////////////////////////////////////////////
	// Test the string len before doing the set
	////////////////////////////////////////////////////////////////////////////
	public final void setText(int nRow, int nCol, CharBuffer sData) throws F1Exception
	{
		// Texts longer than 32767 characters are rejected with error 25. Exactly 32767 characters
		// are accepted.
		if (sData.getLength()> 32767)
			throwF1Exception((short) 25);

        setTextWithoutException(nRow, nCol, sData);
	}

    private void setTextWithoutException(int nRow, int nCol, CharBuffer sData)
    {
        Cell pCell = newCell(nRow, nCol, false, true, true);
        pCell.setValue(sData);
    }

    public void setTextAndFormat(int nRow, int nCol, CharBuffer data, Format format,
            boolean bPreserve)
	{
		Cell pCell = newCell(nRow, nCol, false, false, bPreserve);
		// A null data argument keeps the cell's current value and changes only its format.
		if (data !=null)
			pCell.setValue(data);
		pCell.setFormat(format);
	}
	public void setNumberAndFormat(int nRow, int nCol, double nNum, Format format,
            boolean bPreserve)
	{
		Cell pCell = newCell(nRow, nCol, false, false, bPreserve);
		pCell.setValue(nNum);
		pCell.setFormat(format);
	}

	public void setErrorAndFormat(int nRow, int nCol, short nErrorID, Format format,
        boolean bPreserve)
	{
		Cell pCell = newCell(nRow, nCol, false, false, bPreserve);
		pCell.setError(nErrorID);
		pCell.setFormat(format);
	}

    ////////////////////////////////////////////////////////////////////////
    // Apply a ValueFormat to an area of cells
    ////////////////////////////////////////////////////////////////////////
    private void setValFormat(TArea area, ValueFormat valFmt)
    {
        ValFormatChanger vc = new ValFormatChanger (this, area, valFmt);

        try
        {
            // A failure here is logged and asserted, not passed to the caller.
            vc.changeFormats(false, false);
        }
        catch (F1Exception exc)
        {
            logExceptionAndAssert (exc, "changeFormats should never throw an exception " +
                    "in the context of changing a value format");
        }
    }

    @Override
	public void shrink()
	{
        super.shrink();
        m_rows.shrinkArrayOfArrays();
        m_rowNames.shrink();
        m_colNames.shrink();
    }


    /**
     * Sort keys are 1-based line numbers within the range, and a negative sign gives the
     * direction. When sorting rows, a key names a column of the range, otherwise a row. For
     * example, keys {2, -1} sort by the range's second line and then by its first line in the
     * opposite direction.
     */
    public void sort(int nRow1, int nCol1, int nRow2, int nCol2, boolean bSortRows,
        int[] sortKeys, int nSortKeys) throws F1Exception
    {
        m_nSortKeys = nSortKeys;
        // A zero or negative key count returns without changing any cells.
        if (nSortKeys <= 0)
            return;

        checkAnchors(nRow1, nCol1, nRow2, nCol2);
        // Keys, range and direction stay in fields for the duration of the sort. The finally block
        // clears the range and keys.
        m_sortKeys = sortKeys;
        TArea range = new TArea(nRow1, nCol1, nRow2, nCol2);
        m_sortRange = range;
        m_bSortRows = bSortRows;

        boolean bWholeRows = range.isWholeRows();
        int nSize = (bSortRows ? range.getNrCols() : range.getNrRows());
        int nMaxAbsKey = 1;

        // make sure all sort keys are valid
        for (int n = 0; n < m_nSortKeys; n++)
        {
            int nSortKey = m_sortKeys[n];
            // remove sort direction to get sort key
            if (nSortKey < 0) nSortKey = -nSortKey;
            if (nSortKey > nMaxAbsKey)
                nMaxAbsKey = nSortKey;

            // Every key is checked before any cell moves. A key of 0 or beyond the range size
            // fails with a bad-argument error.
            if (nSortKey < 1 || nSortKey > nSize)
            {
                throwF1BadArgument();
            }
        }

        // if range is whole rows then limit it to the used cols
        if (bWholeRows)
        {
            TArea range2 = new TArea();
            getActiveRange(range2);
            // widen to the greatest sort key
            if (bSortRows && (nMaxAbsKey - 1) > range2.getCol2())
                range2.setCol2(nMaxAbsKey - 1);
            range.setCol2(range2.getCol2());
        }

        // if range is whole cols then limit it to the last data row
        if (range.isWholeCols())
        {
            int nLastRow = getRow2();
            // widen to the greatest sort key
            if (!bSortRows && (nMaxAbsKey - 1) > nLastRow)
                nLastRow = (nMaxAbsKey - 1);
            range.setRow2(nLastRow);
        }

        // check for conflicts
        BookIterator it = new BookIterator(this, range);
        boolean bCheckRecalc = false;

        // The conflict scan runs before any cell moves, so merged cells (62) and array formulas
        // (63) abort with the sheet unchanged.
        if (it.getFirst()) {
            do {
                // can not sort merged cells
                Format format = it.m_cell.getFormat();
                if (format.isMergedCell())
                    throw new F1Exception((short) 62);
                if (it.m_cell.isFormula()) {
                    // can not sort array formulas
                    if (it.m_cell.isArrayFormula()) {
                        throw new F1Exception((short) 63);
                    }
                    if (!bCheckRecalc) {
                        // convert to row or column
                        int nLine = (bSortRows ? it.m_nCol - nCol1 : it.m_nRow - nRow1) + 1;
                        // look for formula in a sort key
                        for (int n = 0; n < m_nSortKeys; n++) {
                            if (Math.abs(m_sortKeys[n]) == nLine) {
                                // have to recalc before sorting formulas
                                bCheckRecalc = true;
                                break;
                            }
                        }
                    }
                }
            } while(it.getNext());
        }

        // sorting is done on values, must update formulas
        if (bCheckRecalc)
            m_book.checkRecalc(true);

        int nRows = range.getNrRows();
        int nCols = range.getNrCols();

        // From here, nRows counts the lines being permuted: rows when sorting rows, columns
        // otherwise.
        if (!bSortRows)
            nRows = nCols;

        try {
            // srcSort[i] holds the row/col nr from which to take the row/col
            // to put in row/col i
            int[] srcSort = new int[nRows];
            // the Cell arrays simplify the row/column swap
            Cell[] cells = new Cell[nRows];

            // grow arrays for maximum row
            growRows(range.getRow2());
            // grow cell arrays for maximum col
            for (int nR2 = range.getRow1(); nR2 <= range.getRow2(); nR2++)
                initRow(nR2).growCells(range.getCol2());

            // get the first row or col to sort
            int nStart = bSortRows ? range.getRow1() : range.getCol1();

            // init map with cells rows/cols to sort
            for (int n = 0; n < nRows; n++)
                srcSort[n] = nStart + n;

            // sort rows/cols
            if (nRows > 1)
                // sorted array is copied also to source
                mergeSort((int[]) srcSort.clone(), srcSort, 0, nRows);

            RelatedBooks bookStack = m_book.m_relatedBooks;

            // allocate hyperlinks for this sort
            HyperlinkList singleHListPtr = HyperlinkList.getSingleCellLinks(this, range);

            // flag results of sorting
            int newChangeCount = bookStack.getNewChangeCount();
            boolean bClearedCell = false;
            boolean bWeMightHaveFoundAStableCell = false;
            // A change count of 1 or less marks a cell as possibly stable. Moving such a cell, or
            // clearing a position while the cleared-cells count is that low, makes the book look
            // at stable cells again.
            boolean bClearedCountStable = (bookStack.m_iCellsClearedChangeCount <= 1);

            if (bSortRows)
            {
                for (int nC2 = range.getCol1(); nC2 <= range.getCol2(); nC2++)
                {
                    // fill cache
                    for (int n = 0; n < nRows; n++)
                    {
                        cells[n] = getCell(srcSort[n], nC2);
                    }

                    // update nC2 from sorted cache
                    int lastcol = range.getCol2();

                    // Every column but the last only moves cells. The last column also shrinks
                    // rows whose cell became empty.
                    if (nC2 < lastcol)
                    {
                        for (int n = 0; n < nRows; n++)
                        {
                            // Positions whose source line equals their own index are left as they
                            // are.
                            if (nStart+n != srcSort[n])
                            {
                                Cell pCell = cells[n];

                                if (pCell != null)
                                {
                                    if (pCell.getLastChangeCount() <= 1)
                                        bWeMightHaveFoundAStableCell = true;
                                    // The cell's stored position and change count are updated
                                    // before it is placed, so they match its new slot.
                                    pCell.setRC(nStart + n, nC2);
                                    pCell.setLastChangeCount(newChangeCount);
                                }
                                else
                                {
                                    bClearedCell = true;
                                    bWeMightHaveFoundAStableCell |= bClearedCountStable;
                                }
                                setCell(nStart + n, nC2, pCell);

                                // move any corresponding hyperlinks as well
                                if (singleHListPtr!=null)
                                    singleHListPtr.moveLinkWithCell(pCell, nStart+n, nC2);
                            }
                        }
                    }
                    else
                    {
                        // update and shrink last col
                        for (int n = 0; n < nRows; n++)
                        {
                            if (nStart+n != srcSort[n])
                            {
                                Cell pCell = cells[n];

                                if (pCell !=null)
                                {
                                    if (pCell.getLastChangeCount() <= 1)
                                        bWeMightHaveFoundAStableCell = true;
                                    pCell.setRC(nStart + n, nC2);
                                    pCell.setLastChangeCount(newChangeCount);
                                }
                                else
                                {
                                    bClearedCell = true;
                                    bWeMightHaveFoundAStableCell |= bClearedCountStable;
                                }

                                setCell(nStart + n, nC2, pCell);

                                if (pCell ==null)
                                    getRow(nStart+n).shrink();

                                // move any corresponding hyperlinks as well
                                if (singleHListPtr !=null)
                                    singleHListPtr.moveLinkWithCell(pCell, nStart+n, nC2);
                            }
                        }
                    }
                }
            }
            else
            {
                // sort the columns of each row
                for (int nR2 = range.getRow1(); nR2 <= range.getRow2(); nR2++)
                {
                    Row pRow = getRow(nR2);

                    assert (pRow !=null);
                    // fill cache for the row
                    for (int n = 0; n < nRows; n++)
                    {
                        cells[n] = pRow.getCell(srcSort[n]);
                    }

                    // update row from sorted cache
                    for (int n = 0; n < nRows; n++)
                    {
                        if (nStart+n != srcSort[n])
                        {
                            Cell pCell = cells[n];

                            if (pCell !=null)
                            {
                                if (pCell.getLastChangeCount() <= 1)
                                    bWeMightHaveFoundAStableCell = true;
                                pCell.setRC(nR2, nStart + n);
                                pCell.setLastChangeCount(newChangeCount);
                            }
                            else
                            {
                                bClearedCell = true;
                                bWeMightHaveFoundAStableCell |= bClearedCountStable;
                            }
                            pRow.setCell(nStart + n, pCell);

                            // move any corresponding hyperlinks as well
                            if (singleHListPtr !=null)
                                singleHListPtr.moveLinkWithCell(pCell, nR2, nStart+n);
                        }
                    }
                    pRow.shrink();
                }
            }

            // Shrinks the sheet after the moves. The rows themselves were shrunk in the loops
            // above.
            super.shrink();

            // Row heights across the sorted rows are invalidated and a change notification is
            // sent.
            updateRows(range.getRow1(), range.getRow2(), false, true);

            // moved cells that may be stable must be looked at again
            if (bWeMightHaveFoundAStableCell)
                bookStack.setLookAtStableCells();

            if (bClearedCell)
            {
                bookStack.clearedCells();
            }

        }
        catch(OutOfMemoryError e) // couldn't allocate memory for this sort
        {
            m_book.cleanupAfterError();
            throw e;
        }
        finally {
            m_sortRange = null;
            m_sortKeys = null;
        }
    }



    public CharBuffer unparse(Cell pCell, int nRow, int nCol, BasicLocaleInfo pLocaleInfo)
    {
        return m_book.getCalcEngine().unparse(pCell.getFormula(), m_book, this, nRow, nCol,
            pLocaleInfo);
    }

    void notifyModified (int nPart, int nType, int nRow1, int nCol1, int nRow2, int nCol2)
    {
        // Sheet type 3 sends no notifications.
        if (m_eSheetType == 3)
            return; // this sheet type sends no notifications

        m_book.notifyModified (nPart, nType, m_nSheet,
        nRow1, nCol1, m_nSheet, nRow2, nCol2);
    }

    public void updateRows(int nRow1, int nRow2, boolean bAllRows,
                            boolean bInvalidateHeight)
    {
        updateRows (nRow1, nRow2, bAllRows, bInvalidateHeight, true);
    }

    public void updateRows(int nRow1, int nRow2, int part, int nFlags, boolean bAllRows,
                            boolean bInvalidateHeight)
    {
         updateRows (nRow1, nRow2, part, nFlags, bAllRows, bInvalidateHeight, true);
    }

    public void updateRows(int nRow1, int nRow2, boolean bAllRows,
                            boolean bInvalidateHeight, boolean bBookChange)
    {
         // The defaults are part 32 and flags 3.
         updateRows (nRow1, nRow2, 32,
            3, bAllRows, bInvalidateHeight, bBookChange);
    }

    private void updateRows(int nRow1, int nRow2, int part, int nFlags, boolean
        bAllRows, boolean bInvalidateHeight, boolean bBookChange) 	{
        if (bInvalidateHeight)
            invalidateRowHeight(nRow1, nRow2);
        if (bBookChange)
            m_book.modified (false);

        // a negative sheet number means the sheet has no index to notify for
        if (m_nSheet >= 0){
            if (bAllRows)
                nFlags |= 0x10;
             // The notification always spans columns 0 to 32767 of the given rows.
             m_book.notifyModified (part, nFlags, m_nSheet, nRow1,
                0, m_nSheet, nRow2, 32767);
        }
    }
}
