package com.f1j.ss.report;

import com.f1j.data.RefreshContext;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.Cell;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Constants;
import com.f1j.ss.MergedCellsAnchor;
import com.f1j.ss.PageBreaks;
import com.f1j.ss.RCInfoItem;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.io.IOException;

/**
 * Moves the template range into a cache sheet, together with the names defined inside it, and
 * later moves it back.
 */
public class TemplateCache extends Obj implements Constants {
    /**
     * BIF record format
     *   1 byte  - saved defined names section present (0 = NO, 1 = YES)
     *     all defined names records
     *   2 bytes - cache sheet index (-1 = none)
     */
    private final TemplateModel m_template;
    private TArea m_range; 
    private SheetImpl.CacheSheet m_cacheSheet;
    // The caches defined name set contains those names whose reference was inside the original range set on this cache. 
    private NameRegionMap m_savedDefNames;
    private static final int NULL_CACHE_SHEET_INDEX = -1;
    // The row number of the last row that can contain details relevant
    // to a query row template.  This caches another lookup to figure
    // out the end row of the query row.
    private int m_endRow = -1;

    protected TemplateCache(TemplateCache other, CopyInfo copyInfo) {
        super(other, copyInfo);
        m_template = Helpers.getDstCopy(other.m_template, copyInfo);
        // The range comes from the copied template, not from other.m_range.
        m_range = m_template.getRange();
    }
    
    public TemplateCache(TemplateModel template) {
        m_template = template;
        this.m_range = m_template.getRange();
    }
    
    public TemplateCache(TemplateModel template, BifBookReader in)  throws InvalidFileException, IOException {
        this(template);
        // Read order matches write(): a flag byte, the name records only if the flag is non-zero,
        // then a short sheet index where -1 means none.
        boolean presentDefNames = in.get() != 0;
        if (presentDefNames) {
            m_savedDefNames = template.createNamedRegionMap(in);
        }
        final short cacheSheetIndex = in.getShort();
        if (cacheSheetIndex != NULL_CACHE_SHEET_INDEX) {
            m_cacheSheet = m_template.getBook().getCacheSheet(cacheSheetIndex);
        }
    }
    
    public void setRange(TArea range) {
    	m_range = range;
    }
    
    public Mutable newInstance(CopyInfo copyInfo) {
        return new TemplateCache(this, copyInfo);
    }


    public void copy(Const other, CopyInfo copyInfo) {
        TemplateCache otherCache = (TemplateCache)other;
        m_savedDefNames = Helpers.clone(otherCache.m_savedDefNames, copyInfo);
        super.copy(other, copyInfo);
        m_cacheSheet = Helpers.getDstCopy(otherCache.m_cacheSheet, copyInfo);
    }

    private int getRowCount() { return getRange().getNrRows(); }
	private TArea getRange() { return m_range; }

    public SheetImpl getCachingSheet() { return m_cacheSheet == null ? null : m_cacheSheet.getSheet(); }
    

    protected void fromSheet() throws F1Exception{
        // The cache must be empty; a second call without toSheet in between fails this assert.
        assert m_cacheSheet == null && m_savedDefNames == null;

        // Names are captured before the contents are moved out of the range.
        m_savedDefNames = m_template.getContainedDefinedNames();

        // create sheet into which template contents will be moved
        m_cacheSheet = m_template.getBook().makeCacheSheet();
        // The flag stays set while the sheet holds the template; toSheet clears it.
        m_cacheSheet.setUsedIndexFlag();
        
        final SheetImpl sheet = m_template.getSheet();
        swapSheet(sheet, m_cacheSheet.getSheet());

        final TArea range = getRange();
        m_cacheSheet.getSheet().copyColumnInfo(sheet, range.getCol1(), range.getCol2());

        // Outline levels and page breaks inside the range are reset on the template sheet, since
        // the contents now live in the cache.
        sheet.setRowOutlineLevel(range.getRow1(), range.getRow2(), 0, /* bCollapse */ false);
        sheet.setColOutlineLevel(range.getCol1(), range.getCol2(), 0, /* bCollapse */ false);
        clearPageBreaks(sheet, range);

        // Forces getEndRow to rescan the newly cached outline.
        m_endRow = -1;
        
        sheet.clear(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, (short)0/*value*/, (short)3, true/*undo*/);
    }

    /**
     * Copy the template cache to the sheet.
     * <p>
     * This method reapplies the saved defined names and then copies the cached
     * template back onto the template sheet. The cache sheet is afterwards
     * invalidated (using setUnusedIndex) and set to null.
     * <p>
     * @throws F1Exception If something went wrong
     */
    protected void toSheet() throws F1Exception {
        // Requires fromSheet, or a read with both the names and a sheet index present.
        assert m_cacheSheet != null && m_savedDefNames != null;

        // Names are restored before the contents are swapped back.
        m_savedDefNames.setNames();

        final SheetImpl sheet = m_template.getSheet();
        swapSheet(m_cacheSheet.getSheet(), sheet);
        
        // unbind sheet from cache sheet
        m_cacheSheet.setUnusedIndexFlag();
        // From here on getCachingSheet returns null, and a second toSheet fails the assert.
        m_cacheSheet = null;
        m_savedDefNames = null;
    }




    /**
     * Clears the report range and shifts the rows below it so that the space matches the cached
     * row count.
     */
    protected void prepareReportRangeForTemplate () throws F1Exception {
        final ReportRangeImpl reportRange = m_template.getReportRangeImpl();
        final TArea range = reportRange.getRange();
        final int rangeRowCountInTemplate = range.getNrRows();
        final int rangeRowCountInSource = getRowCount();
        final SheetImpl sheet = m_template.getSheet();
        
	    reportRange.resetRowFormats();
	    reportRange.resetOutlining();

		// clear report range in template
        sheet.clear(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, (short)0/*value*/, (short)3, true/*undo*/);

        final short insertMode = m_template.getReportRange().getInsertMode();
        // adjust range size for template
        if (rangeRowCountInTemplate != rangeRowCountInSource && insertMode != 3) {
            // move all non report rows which are beneath the report range
            int deltaRows = rangeRowCountInTemplate < rangeRowCountInSource ?
                rangeRowCountInSource - rangeRowCountInTemplate :
                -(rangeRowCountInTemplate - rangeRowCountInSource);
            int nStartRow = range.getRow2() + 1;
            
            // When moving down, row2 is reduced by deltaRows so the block stays within row
            // 1073741823; for deltaRows 3, row2 is 1073741820. Mode 2 shifts full rows (columns 0
            // to 32767); other modes shift only the range columns.
            sheet.move(
                /* row1               */    nStartRow,
                /* col1               */    insertMode == 2 ? 0 : range.getCol1(),
                /* row2               */    1073741823-(deltaRows > 0 ? deltaRows:0),
                /* col2               */    insertMode == 2 ? 32767 : range.getCol2(),
                /* row offs           */    deltaRows,
                /* col offs           */    0,
                /* bRowsToUseReserved */    deltaRows > 0 ? true : false,
                /* bRowsToReserve     */    deltaRows <= 0 ? true : false,
                /* bFormulaEvaluate   */    true,
                /* undo only          */    false,
                /* nFormulaMode       */    0);
        }
    }
    
    
    /**
     * Moves every cell of the range from src to dst: it clones the cell into dst and clears it in
     * src. An invalid range moves nothing.
     */
    private void swapSheet(final SheetImpl src, final SheetImpl dst) throws F1Exception {
        final TArea range = getRange();
        if (range.isInvalid()) {
            return;
        }

		CopyInfo cellCopier;
		{
			// Uses the refresh context's copy info when there is one, and otherwise builds a new
			// one.
			if (null == (cellCopier = RefreshContext.getCopyInfo(src, dst))) {
				cellCopier = new com.f1j.ss.CopyInfo(dst, src);
			}
		}
		
        for (int y = range.getRow1(); y <= range.getRow2(); ++y) {
            final Row srcRow = src.getRow(y);
            Row dstRow = dst.getRow(y);
            if (dstRow == null) {
                dstRow = dst.initRow(y);
            }

            // The row is grown to col2 before any cell in the range is set.
            dstRow.growCells(range.getCol2());
            for (int x = range.getCol1(); x <= range.getCol2(); ++x) {
                final Cell obj;
                /* copy cell */{
                    obj = src.getCell(y, x);
                    if (obj != null) {
                        // An empty source cell clears the destination, so stale content cannot
                        // survive the swap.
                        dstRow.setObject(x, (Cell)obj.clone(cellCopier));
                    } else {
                        dstRow.clear(x);
                    }
                }
                /* clear old value */{
                    if (srcRow != null) {
                        srcRow.clear(x);
                    }
                }
                /* copy hyperlink */{
                    if (src.isHyperlink(y, x) 
                        && !src.isFormulaHyperlink(y, x)) {
                        dst.addHyperlink(y, x, y, x, 
                            src.getHyperlinkText(y, x),
                            src.getHyperlinkType(y, x),
                            src.getHyperlinkToolTipText(y, x));
                    }
                }
            }
        }

        // copy merged cell anchors
        copyMergedCells(src, dst);
        
        // copy conditional formats
        copyConditionalFormats(src, dst, cellCopier);

        // copy filter if in range
        copyDataFilter(range, src, dst, cellCopier);

        // breaks
        dst.getPrintInfo().getRowBreaks().copy(src.getPrintInfo().getRowBreaks());
        // Break lists are copied whole, not limited to the range.
        dst.getPrintInfo().getColBreaks().copy(src.getPrintInfo().getColBreaks());
 
        // row formats
        dst.copyRowInfo(src, range.getRow1(), range.getRow2());
    }

    public void setUsed() { if (m_cacheSheet != null) m_cacheSheet.setUsedIndexFlag(); }
    public void delete() { m_cacheSheet = null; }
    
    public void write(BifBookWriter out) throws Exception {
        /*
         * 1 byte  - definedNames present
         *     definedNames records
         * 2 bytes - cache sheet index
         */
        if (m_savedDefNames != null) {
            // write present flag
            out.put((byte)1);
            m_savedDefNames.write(out);
        }
        else {
            // write not present flag
            out.put((byte)0);
        }
        // Written last, after the optional names; a missing cache sheet is written as -1.
        out.putShort((short)(m_cacheSheet == null ? NULL_CACHE_SHEET_INDEX : m_cacheSheet.getLegacyNewIndex()));
    }
    
    
    public void update() throws F1Exception {
        final SheetImpl cacheSheet = getCachingSheet();
        if (cacheSheet != null) {
        	m_template.restoreVirtualReferences(cacheSheet);
        }
    }

	private void copyMergedCells(SheetImpl src, SheetImpl dst) throws F1Exception {
    	// get anchor iterator
        RTree.Iterator anchorIterator = src.getMergedCellsIterator();
	    try {
	    	// go through cells
	        while (anchorIterator.next()) {
				MergedCellsAnchor mergedCellsAnchor = (MergedCellsAnchor)anchorIterator.get(); 
	            // Sheets of type 3 take anchors directly; all others get merging through the cell
	            // format.
	            if (dst.m_eSheetType == 3) {
	                dst.m_anchors.insert(new MergedCellsAnchor(dst,
							  									mergedCellsAnchor.getRow1(),
							  									mergedCellsAnchor.getCol1(),
							  									mergedCellsAnchor.getRow2(),
							  									mergedCellsAnchor.getCol2()
			    								 				));
	            } else {
		            CellFormat cf = dst.getCellFormat(mergedCellsAnchor);
	    	        cf.align().setMergeCells(true);
		            cf.setCellFormats(dst, mergedCellsAnchor);
	            }
	         }
	    } finally {
		    // The iterator is released even if copying throws.
		    anchorIterator.release();
	    }
	}

	private void copyDataFilter(final TArea area,
		final SheetImpl src, 
		final SheetImpl dst, 
		final CopyInfo colCopier) throws F1Exception {
		// copy filter in range
		if (src.hasDataFilter() && src.getDataFilter().intersects(area)) {
		    // copy to dst
		    dst.getDataFilter().copyForTemplateCache(src.getDataFilter(), colCopier);
		}
	}

	private void copyConditionalFormats(final SheetImpl src, final SheetImpl dst, final CopyInfo colCopier) {
	    dst.addConditionalFormats(src.m_conditionalFormatInfos, colCopier);
	}

	private void clearPageBreaks(SheetImpl sheet, final TArea range) {
        // row breaks
        {
            final PageBreaks breaks = sheet.getPrintInfo().getRowBreaks();
            for (int y = range.getRow1(); y <= range.getRow2(); ++y) {
                breaks.remove(y);
            }
        }
        // col breaks
        {
			final PageBreaks breaks = sheet.getPrintInfo().getColBreaks();
            for (int x = range.getCol1(); x <= range.getCol2(); ++x) {
                breaks.remove(x);
            }
        }
	}

    

    /**
     * Returns cached information that the slave row renderer doesn't have direct
     * access to.  Namely, having trailing outline rows are collapsed or not.
     * <p>
     * @param rowNumber The cached row number relative to the current query row.
     * @return CachedRowInfo row information
     */
    CachedRowInfo getCachedRowInfo(int rowNumber) {
        final SheetImpl cacheSheet = getCachingSheet();
        // A cache sheet must be present.
        final CachedRowInfo cri = new CachedRowInfo(cacheSheet.getRowInfo(rowNumber));

        // Expanded outlines do not have trailing collapses
        if (!cacheSheet.isRowOutlineSummaryBeforeDetail()) {
            final int outlineLevel = cri.getRowInfo().getOutlineLevel();
            if (outlineLevel > 0) {
                final int endRow = getEndRow(m_range.getRow2());

                // Examine all of the trailing rows that can of been part of
                // the query row to see if they are collapsed.  If one is
                // then the query row has a trailing collapse (its a summary
                // after detail row).
                for (int templateRow = rowNumber + 1; templateRow <= endRow; ++templateRow) {
                    // Check that the row is after the query row and has an
                    // outline level that is lower (less indented) than this row.
                    if (templateRow > m_range.getRow2() && cacheSheet.getRowInfo(templateRow).isCollapsed()
                        && cacheSheet.getRowOutlineLevel(templateRow) < outlineLevel) {
                        cri.setTrailingCollapse(true);
                        break;
                    }
                }
            }
        }
        return cri;
    }
    
    
    /**
     * Returns the row number of the last row that can contain details relevant
     * to the query row.
     * <p>
     * @param queryRow The query row in the template
     * @return The row number of the last row feasible for detail display.
     */
    private int getEndRow(int queryRow) {
        // Go through rows until one is found that is outlined less deeply
        // than the outline of the query row
        if (m_endRow == -1) {
            final SheetImpl sheet = getCachingSheet();
            int outlineLevel = sheet.getRowOutlineLevel(queryRow);
            int endRow = queryRow + 1;
            if (sheet.getRowOutlineLevel(endRow) < outlineLevel) {
                while (endRow <= 1073741823 && sheet.getRowOutlineLevel(endRow) < outlineLevel--) {
                    ++endRow;
                }
            }
            m_endRow = endRow-1;
        }
        return m_endRow;
    }


    TemplateModel.ColumnInfo getCachedColumnInfo(int colNumber) {
        final SheetImpl sheet = getCachingSheet();
        RCInfoItem ci = sheet.getColInfo(colNumber);
        final boolean pageBreak = sheet.getPrintInfo().getColBreaks().isPageBreak(colNumber);

        // Items are cloned before their flag changes, so the sheet's own column info stays
        // untouched.
        if (ci.isCollapsed()) {
            ci = (RCInfoItem) ci.clone();
            ci.setCollapsed(false);
        }
        // There are no collapsed outlined detail columns in a template
        // so we need to cue from one of the collapsed summary columns.
        else if (ci.getOutlineLevel() > 0) {
            // The neighbour is the column before when summaries come first, otherwise the column
            // after. It is skipped when outside 0 to 32767.
            final int otherColNumber = colNumber + (sheet.m_colInfo.isSummaryBeforeDetail() ? -1 : 1);
            if (otherColNumber >= 0 && otherColNumber <= 32767) {
                final RCInfoItem otherCi = sheet.getColInfo(otherColNumber);
                if (otherCi.isCollapsed()) {
                    ci = (RCInfoItem) ci.clone();
                    ci.setCollapsed(true);
                }
            }
        }
        return new TemplateModel.ColumnInfo(ci, pageBreak);
    }


	protected NameRegionMap getDefinedNames() {
		return m_savedDefNames;
    }

    /**
     * Information obtained from a cached row.
     * <p>
     * This is only needed by the slave row renderer to see if it should
     * compact trailing group rows (the collapsed rows.)
     */
    public static class CachedRowInfo {
        /**
         * Has a trailing collapse which mean the row template should be compact
         * (summary after detail).
         */
        private boolean m_trailingCollapse;

        private final RCInfoItem m_rowInfo;

        public CachedRowInfo(RCInfoItem rowInfo) {
            m_rowInfo = rowInfo;
        }

        public boolean isTrailingCollapse() {
            return m_trailingCollapse;
        }

        public void setTrailingCollapse(boolean val) {
            m_trailingCollapse = val;
        }

        public RCInfoItem getRowInfo() {
            return m_rowInfo;
        }
    }
}
