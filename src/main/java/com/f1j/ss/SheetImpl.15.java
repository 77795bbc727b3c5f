package com.f1j.ss;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.filter.RWDataFilter;
import com.f1j.ss.hyperlink.RWHyperlink;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.pivot.RWPivotRange;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ParseConstants;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObjEx;
import com.f1j.util.StringParser;
import com.f1j.util.Value;

/**
 * A sheet of a BookImpl. It holds the rows, the row and column info lists and the protection
 * state, and RWSheetImpl exposes these through the RWSheet interface.
 */
public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
	// <fields>
	public final BookImpl m_book;
	public boolean m_bLotusEvaluation;
	boolean m_bEnableProtection;
	/**
	 * Each bit set here means the action stays allowed while the sheet is protected; a clear bit
	 * means it is locked. With flags 0, every isXxxLocked getter returns true. Whole-sheet
	 * protection is kept apart in m_bEnableProtection.
	 */
	int m_protectionFlags;
	short m_nProtectionPassword;
	String m_strCodeName;
	public RCInfoList m_rowInfo;	
	public RCInfoList m_colInfo;	
	public final Row.Array m_rows = new Row.Array();
	// </fields>
	
	// <classes>
	public interface CopyRangeListener
	{
		/**
		 * Called once per iteration of a range copy, with the state of that step.
		 */
		void onCopyIteration(CopyInfo copyInfo);
	}	
	// </classes>
	
	final private class RWSheetImpl extends RWBase implements RWSheet
	{
		// <methods>

		@Override
		public RWRow initRow(RWRow rwRow, int y, int rowInfoIndex) throws com.f1j.util.InvalidFileException {
			// A second initRow for a row that already exists is treated as a malformed file rather
			// than merging into it.
			if (SheetImpl.this.getRow(y) != null) {
				throw new com.f1j.util.InvalidFileException();
			}
			Row row = SheetImpl.this.initRow(y);
			// The size is set only after initRow has created the row, so the row takes its info
			// index from the reader.
			row.setSize(rowInfoIndex, false);
			return row.getRWRow(rwRow, this);
		}

		@Override
		public RWCell newCell(RWCell rwCell, RWFormat format) {
			// The new cell belongs to this sheet but is not placed in any row by this call.
			return new Cell(SheetImpl.this, Format.fromRWFormat(format)).getRWCell(rwCell, this);
		}

		@Override
		public RWFormula parseFormula(StringParser strParser, int row, int col, boolean from123, BasicLocaleInfo locInfo) throws InvalidArgumentException {
			CalcEngine calcEngine = m_book.getCalcEngine();
			// The parse flags are fixed except for the 16384 bit, which is added only when from123
			// is true.
			return new RWFormulaImpl(calcEngine, calcEngine.parse(strParser, m_book, SheetImpl.this, row, col, 0x3000 | (from123 ? 16384 : 0) | 0x400000, null, locInfo), this);
		}
		
		@Override
		public RWCell newCalcCell(RWCell rwCell, int row, int col) {
			return SheetImpl.this.newCalcCell(row, col, false, true, false).getRWCell(rwCell, this);
		}
		
		@Override
		public short getHiddenState() {
			return SheetImpl.this.getHiddenState();  
		}

		@Override
		public String getName() {
			return SheetImpl.this.getName();
		}

		@Override
		public int getSheetNumber() {
			return SheetImpl.this.getSheetNumber();
		}
		
		// set area to the current range of used cells in the sheet.
		@Override
		public void getDimensions(TArea area) {
			getActiveRange(area, true);
			// All four bounds at -1 means the sheet has no used cells. That case is reported as
			// the single cell (0,0,0,0), so an empty sheet looks the same as one that uses only
			// the first cell.
			if (area.getRow1() == -1 && area.getRow2() == -1 && area.getCol1() == -1 && area.getCol2() == -1) { // -1 -1 indicates invalid range
				area.set(0, 0, 0, 0); // no used range found
			}
		}
		
		@Override
		public int getRowCount() {
			return m_rows.getSize();
		}
		
		@Override
		public RWRow getRow(RWRow rwRow, int y) {
			// A y past the end of the row array gives null instead of an index error; an
			// unpopulated slot inside the array also gives null.
			Row row = (y < m_rows.getSize()) ? m_rows.get(y) : null;
			return row == null ? null : row.getRWRow(rwRow, this);
		}

		@Override
		public CharBuffer unparseFormula(RWFormula formula, int srcRow, int srcCol, BasicLocaleInfo locInfo) {
			return m_book.getCalcEngine().unparse(((RWFormulaImpl)formula).getFormula(), m_book, SheetImpl.this, srcRow, srcCol, locInfo);
		}

		@Override
		public CharBuffer getNAFormulaUnparse(Group gErr, BasicLocaleInfo locInfo) {
			CharBuffer buffer = new CharBuffer();
			// Always a new buffer that holds only the error token, localized by the UI locale
			// rather than the formula locale.
			buffer.append(Value.getValueErrorToken((short) 7, gErr, locInfo.m_lcidUI));
			return buffer;
		}
		
		@Override
		public int getRow2() {
			return SheetImpl.this.getRow2();
		}

		@Override
		public RWDrawing makeDrawing() {
			return ((DrawingImpl) getDrawingImpl()).getRWDrawing(this);
		}

		@Override
		public RWDrawing getDrawing() {
			// With assertions disabled, a drawing is still created even when hasDrawing is false.
			assert hasDrawing();
			return makeDrawing();
		}

		@Override
		public boolean hasDrawing() {
			// Reports true only when at least one shape has type 5. A sheet whose drawing holds
			// only shapes of other types reports false, so getDrawing would fail its assertion.
			if (SheetImpl.this.hasDrawing()) {
				com.f1j.drawing.DrawingImpl drawingImpl = getDrawingImpl();
				int shapeCount = drawingImpl.getShapeCount();
				int patGifCount = 0;
				for (int i = 0; i < shapeCount; i++) {
					if (drawingImpl.getShapeImpl(i).getType() == 5) {
						patGifCount++;
					}
				}
				return patGifCount > 0;
			}
			else {
				return false;
			}
		}

		@Override
		public int getPivotRangeCount() {
			return SheetImpl.this.getPivotRangeCount();
		}

		@Override
		public RWPivotRange getPivotRange(int i) {
			return getPivotRangeImpl(i).getRWPivotRange(this);
		}

		@Override
		public RWPivotRange makePivotRange() {
			return PivotRangeImpl.makePivotRange(m_book, SheetImpl.this).getRWPivotRange(this);
		}

		@Override
		public int getConditionalFormatInfoCount() {
			return SheetImpl.this.getConditionalFormatInfoCount();
		}

		@Override
		public RWConditionalFormatInfo getConditionalFormatInfo(RWConditionalFormatInfo rwConditionalFormatInfo, int index) {
			return SheetImpl.this.getConditionalFormatInfo(index).getRWConditionalFormatInfo(rwConditionalFormatInfo, this);
		}

		@Override
		public RWConditionalFormatInfo createConditionalFormatInfo() {
			ConditionalFormatInfo condFormatInfo = ConditionalFormatInfo.create(SheetImpl.this);
			addConditionalFormatInfo(condFormatInfo);
			return condFormatInfo.getRWConditionalFormatInfo(null, this);
		}
		
		@Override
		public void removeConditionalFormatInfo(RWConditionalFormatInfo rwCondFormatInfo) {
			ConditionalFormatInfo condFormatInfo = ConditionalFormatInfo.fromRW(rwCondFormatInfo);
			if (condFormatInfo != null) {
				// A null or unknown info is ignored, so removing an info twice has no further
				// effect.
				if (containsConditionalFormat(condFormatInfo)) {
					SheetImpl.this.removeConditionalFormat(ConditionalFormatInfo.fromRW(rwCondFormatInfo));
				}
			}
		}

		@Override
		public RWRCInfoItem getColInfo(RWRCInfoItem rwRCInfoItem, int i) {
			return SheetImpl.this.getColInfo(i).getRWRCInfoItem(rwRCInfoItem, this);
		}

		@Override
		public RWRCInfoItem getRowInfo(RWRCInfoItem rwRCInfoItem, int j) {
			return SheetImpl.this.getRowInfo(j).getRWRCInfoItem(rwRCInfoItem, this);
		}

		@Override
		public int getDefaultColWidth() {
			return SheetImpl.this.getDefaultColWidth();
		}

		@Override
		public void setDefaultColumnWidth(int defaultColumnWidth) {
			m_colInfo.setDefSize(defaultColumnWidth, false);
			RCInfoItem infoItem = m_colInfo.getFirstItem();
			// Precondition: this runs during load, while the list still holds only its initial
			// default, non-autosize item. Later items would keep their own widths.
			assert infoItem.getNext() == null : "We should only have one column info created so far.";
			assert !infoItem.isAutoSize() : "The one column info we created so far should NOT be autosize";
			assert infoItem.m_bDefSize : "The one column info we created so far should be the default size";
			infoItem.setSize(defaultColumnWidth, infoItem.m_bDefSize, infoItem.isAutoSize());
		}
		
		@Override
		public long convertColWidth(long colWidth, boolean isColWidthInTwips) {
			return getSheet().convertColWidth(colWidth, isColWidthInTwips);
		}

		@Override
		public boolean isColWidthInTwips() {
			return m_book.isColWidthInTwips();
		}

		@Override
		public int getDefaultRowHeight() {
			return SheetImpl.this.getDefaultRowHeight();
		}

		@Override
		public boolean isDefaultRowHeightAutomatic() {
			return m_rowInfo.m_bAuto;
		}

		@Override
		public void setDefaultRowHeight(int defaultRowHeight) {
			m_rowInfo.m_nDefSize = defaultRowHeight;
			RCInfoItem infoItem = m_rowInfo.getFirstItem();
			// Same precondition as the column case, except the single initial row item must be
			// autosize. m_nDefSize is assigned directly here, while columns go through setDefSize.
			assert infoItem.getNext() == null : "We should only have one row info created so far. Rows haven't been read yet.";
			assert infoItem.isAutoSize() : "The one row info we created so far should be autosize";
			assert infoItem.m_bDefSize : "The one row info we created so far should be the default size";
			infoItem.setSize(defaultRowHeight, infoItem.m_bDefSize, infoItem.isAutoSize());
		}

		@Override
		public void setDefRowHeightAuto(boolean isDefRowHeightAuto) {
			m_rowInfo.m_bAuto = isDefRowHeightAuto;
		}

		@Override
		public void setColInfo(int nCol1, int nCol2, boolean bAuto, boolean bDefSize, int nSize, RWFormat rwFormat, int outlineLevel, boolean bCollapse, boolean bHidden) {
			// The book is marked modified before the info is changed.
			m_book.modified(false);
			m_colInfo.setInfo(nCol1, nCol2, bAuto, bDefSize, nSize, Format.fromRWFormat(rwFormat), outlineLevel, bCollapse, bHidden, false);			
		}

		@Override
		public void setRowInfo(int nRow1, int nRow2, boolean bAuto, boolean bDefSize, int nSize, RWFormat rwFormat, int outlineLevel, boolean bCollapse, boolean bHidden) {
			m_book.modified(false);
			m_rowInfo.setInfo(nRow1, nRow2, bAuto, bDefSize, nSize, Format.fromRWFormat(rwFormat), outlineLevel, bCollapse, bHidden, false);
		}

		@Override
		public void addHyperlink(int row1, int col1, int row2, int col2, String strLink, int urlType, String strDescr) throws F1Exception {
			SheetImpl.this.addHyperlink(row1, col1, row2, col2, strLink, urlType, strDescr, false, false, false); 			
		}

		@Override
		public int getHyperlinkCount() {
			return SheetImpl.this.getHyperlinkCount();
		}

		@Override
		public RWHyperlink getHyperlink(int linkIndex) {
			return SheetImpl.this.getHyperlink(linkIndex).getRWHyperlink(this);
		}

		@Override
		public RWChartGraphic createChartGraphic() {
			return new ChartGraphicImpl(SheetImpl.this).getRWChartGraphic(this);
		}

		@Override
		public RWSheetView createSheetView(int windowNum, boolean showFormulas, boolean showGridLines, boolean showHeadings, boolean showZeros, boolean showOutline, boolean freezePanes, 
										   boolean showZoomInPageBreak, boolean applyToSheet, int topRow, int leftCol, int magnification) {
			// The sheet view is tied to the book view of the given window number, and the reader
			// passed here is the one used by both setters.
			SheetViewInfo info = createSheetViewInfo(m_book.getBookViewInfo(windowNum));
			info.setWindow2(showZeros, showOutline, showZoomInPageBreak, false, applyToSheet, showFormulas, showGridLines, freezePanes, false, showHeadings, topRow, leftCol, m_reader);
			// The magnification is narrowed to short before it is stored.
			info.setScaleDirect((short)magnification, m_reader);
			return info.getRWSheetViewInfo(this);
		}

		@Override
		public RWBook getBook() {
			return m_book.getRWBook(this);
		}

		@Override
		public RWSheetView getSheetView(RWBookView rwBookView) {
			return safeGetSheetViewInfo(BookViewInfo.fromRW(rwBookView)).getRWSheetViewInfo(this);
		}

		@Override
		public RWDataFilter getDataFilter() {
			return SheetImpl.this.getDataFilter().getRWDataFilter(this);
		}

		@Override
		public boolean hasAutoFilter() {
			return SheetImpl.this.hasAutoFilter();
		}

		@Override
		public RWPrintInfo getPrintInfo() {
			return SheetImpl.this.getPrintInfo().getRWPrintInfo(this);
		}

		@Override
		public String getCodeName() {
			return m_strCodeName;
		}
		
		@Override
		public void setCodeName(String name) {
			m_strCodeName = name;
		}
		
		@Override
		public boolean isLotusEvaluation() {
			return m_bLotusEvaluation;
		}
		
		@Override
		public void setLotusEvaluation(boolean bLotusEvaluation) {
			m_bLotusEvaluation = bLotusEvaluation;
		}

		@Override
		public boolean isHidingData() {
			return SheetImpl.this.getDataFilter().isHidingData();
		}

		@Override
		public void setHidingData(boolean v) {
			SheetImpl.this.getDataFilter().setHidingData(v);
		}

		@Override
		public boolean isSummaryRowsBeforeDetail() {
			return m_rowInfo.isSummaryBeforeDetail();
		}

		@Override
		public void setSummaryRowsBeforeDetail(boolean summaryBeforeDetail) {
			m_rowInfo.m_bSummaryBeforeDetail = summaryBeforeDetail;
		}

		@Override
		public boolean isSummaryColsBeforeDetail() {
			return m_colInfo.isSummaryBeforeDetail();
		}

		@Override
		public void setSummaryColsBeforeDetail(boolean summaryBeforeDetail) {
			m_colInfo.m_bSummaryBeforeDetail = summaryBeforeDetail;
		}
		
		@Override
		public int getMergedCellsCount() {
			int nResult = 0;
			// The iterator is released in finally, even when next() throws.
			RTree.Iterator it = getMergedCellsIterator();
			try {
				while(it.next()) {
					nResult++;
				}
			}
			finally {
				it.release();
			}
			return nResult;
		}

		@Override
		public TArea[] getMergedCellAreas(int nMergedCellsCount) {
			// The array length comes from the caller, not from the tree. If there are fewer merges
			// than that, the trailing slots stay null; any merges beyond the count are left out.
			TArea[] result = new TArea[nMergedCellsCount];
			RTree.Iterator it = getMergedCellsIterator();
			try {
				int i = 0;
				// next() is called before the bound check, so the iterator can advance once past
				// the last stored entry.
				while(it.next() && i < nMergedCellsCount) {
					Anchor mergeCellsAnchor = (Anchor)it.get();
					result[i++] = mergeCellsAnchor.getRangeDirect();
				}
			}
			finally {
				it.release();
			}
			return result;
		}

		@Override
		public short getProtectionPassword() {
			return m_nProtectionPassword;
		}

		@Override
		public void setProtectionPassword(short protectionPassword) {
			m_nProtectionPassword = protectionPassword;			
		}

		@Override
		public boolean isAutoFilterLocked() {
			// Inverted test: true when bit 0x1000 is clear. setAutoFilterLocked(false) on flags 0
			// gives 0x1000, and this then returns false. Every getter and setter pair below
			// follows the same pattern with its own bit.
			return (m_protectionFlags & 0x1000) == 0;
		}

		@Override
		public void setAutoFilterLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x1000;
			}
			else {
				m_protectionFlags |= 0x1000;
			}
		}

		@Override
		public boolean isDeleteColumnsLocked() {
			return (m_protectionFlags & 0x100) == 0;
		}

		@Override
		public void setDeleteColumnsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x100;
			}
			else {
				m_protectionFlags |= 0x100;
			}			
		}

		@Override
		public boolean isDeleteRowsLocked() {
			return (m_protectionFlags & 0x200) == 0;
		}

		@Override
		public void setDeleteRowsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x200;
			}
			else {
				m_protectionFlags |= 0x200;
			}	
		}

		@Override
		public boolean isFormatCellsLocked() {
			return (m_protectionFlags & 4) == 0;
		}

		@Override
		public void setFormatCellsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~4;
			}
			else {
				m_protectionFlags |= 4;
			}	
		}

		@Override
		public boolean isFormatColumnsLocked() {
			return (m_protectionFlags & 8) == 0;
		}

		@Override
		public void setFormatColumnsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~8;
			}
			else {
				m_protectionFlags |= 8;
			}	
		}

		@Override
		public boolean isFormatRowsLocked() {
			return (m_protectionFlags & 0x10) == 0;
		}

		@Override
		public void setFormatRowsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x10;
			}
			else {
				m_protectionFlags |= 0x10;
			}	
		}

		@Override
		public boolean isInsertColumnsLocked() {
			return (m_protectionFlags & 0x20) == 0;
		}

		@Override
		public void setInsertColumnsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x20;
			}
			else {
				m_protectionFlags |= 0x20;
			}	
		}

		@Override
		public boolean isInsertHyperlinksLocked() {
			return (m_protectionFlags & 0x80) == 0;
		}

		@Override
		public void setInsertHyperlinksLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x80;
			}
			else {
				m_protectionFlags |= 0x80;
			}	
		}

		@Override
		public boolean isInsertRowsLocked() {
			return (m_protectionFlags & 0x40) == 0;
		}

		@Override
		public void setInsertRowsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x40;
			}
			else {
				m_protectionFlags |= 0x40;
			}	
		}

		@Override
		public boolean isObjectsLocked() {
			return (m_protectionFlags & 1) == 0;
		}

		@Override
		public void setObjectsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~1;
			}
			else {
				m_protectionFlags |= 1;
			}
		}

		@Override
		public boolean isPivotTablesLocked() {
			return (m_protectionFlags & 0x2000) == 0;
		}

		@Override
		public void setPivotTablesLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x2000;
			}
			else {
				m_protectionFlags |= 0x2000;
			}			
		}

		@Override
		public boolean isScenariosLocked() {
			return (m_protectionFlags & 2) == 0;
		}

		@Override
		public void setScenariosLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~2;
			}
			else {
				m_protectionFlags |= 2;
			}			
		}

		@Override
		public boolean isSelectLockedCellsLocked() {
			return (m_protectionFlags & 0x400) == 0;
		}

		@Override
		public void setSelectLockedCellsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x400;
			}
			else {
				m_protectionFlags |= 0x400;
			}			
		}

		@Override
		public boolean isSelectUnlockedCellsLocked() {
			return (m_protectionFlags & 0x4000) == 0;
		}

		@Override
		public void setSelectUnlockedCellsLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x4000;
			}
			else {
				m_protectionFlags |= 0x4000;
			}			
		}

		/**
		 * The whole-sheet switch is kept apart from the per-action bits in m_protectionFlags.
		 */
		@Override
		public boolean isSheetLocked() {
			return m_bEnableProtection;
		}

		@Override
		public void setSheetLocked(boolean value) {
			m_bEnableProtection = value;
		}

		@Override
		public boolean isSortLocked() {
			return (m_protectionFlags & 0x800) == 0;			
		}

		@Override
		public void setSortLocked(boolean value) {
			if (value) {
				m_protectionFlags &= ~0x800;
			}
			else {
				m_protectionFlags |= 0x800;
			}			
		}

		@Override
		public boolean isChartSheet() {
			return SheetImpl.this.isChartSheet();
		}

		@Override
		public void setChartSheet() {
			initChartSheet();			
		}

		@Override
		public void addMergedCell(TArea area) {
			MergedCellsAnchor anchor = new MergedCellsAnchor(SheetImpl.this, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());			
			// Merges that span whole rows or whole columns are skipped entirely: they are neither
			// inserted nor reformatted.
			if (!(anchor.isWholeRows() | anchor.isWholeCols())) {
				anchor.insertAnchor(SheetImpl.this, false);
				
				BookIterator bookIterator = new BookIterator(SheetImpl.this, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
				// If the area holds no cells, getFirst is false and no format changes are made.
				if (bookIterator.getFirst()) {
					do {
						CellFormat cellFormat = bookIterator.getCellFormat();
						// Each existing cell in the area gets its format replaced by the merged
						// variant, after the anchor has been inserted.
						cellFormat = cellFormat.getMergedFormat(getBookImpl(), true);
						bookIterator.setCellFormat(cellFormat);
					}
					while (bookIterator.getNext());
				}
			}
		}
		// </methods>
	}
}
