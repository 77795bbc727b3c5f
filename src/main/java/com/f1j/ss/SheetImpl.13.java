package com.f1j.ss;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.matrix.SheetInfo;
import com.f1j.ss.matrix.SheetPropertiesImpl;
import com.f1j.ss.report.functions.SheetProperties;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.SharedObjEx;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants
{
	private final TArea m_tmpArea = new TArea();
	public final BookImpl m_book;
	private final Name.Default m_name;
	public RCInfoList m_rowInfo;
	public RCInfoList m_colInfo;
	private final com.f1j.util.Array<MatrixRangeImpl> m_matrixRanges = new com.f1j.util.Array<>(MatrixRangeImpl.class);
	private boolean m_isMatrixScriptInstance;
	public final AnchorIndex m_anchors = new AnchorIndex();

	public class CacheSheet extends SharedIndexObj
	{
		private CacheSheet() {
		}

		private CacheSheet(CacheSheet obj, com.f1j.util.CopyInfo info) {
			super(obj, info);
		}

		public final SheetImpl getSheet() {
			return SheetImpl.this;
		}

		@Override
		public Mutable sharedNewInstance(com.f1j.util.CopyInfo copyInfo) {
			// A new sheet instance is made first, and the new cache object is bound to it.
			return ((SheetImpl)getSheet().newInstance(copyInfo)).new CacheSheet(this, copyInfo);
		}

		@Override
		public void sharedCopy(Const source, com.f1j.util.CopyInfo copyInfo) {
			CopyInfo ci; 
			// A generic CopyInfo is wrapped so the sheet copy always gets the sheet-level type.
			if (copyInfo instanceof CopyInfo) {
				ci = (CopyInfo)copyInfo;
			} else {
				ci = new CopyInfo(copyInfo); 
			}
			ci.init(getSheet(), ((CacheSheet) source).getSheet());
			getSheet().copy(((CacheSheet) source).getSheet(), ci);
		}

		@Override
		public int compare(Const source) {
			// Only identity counts as equal; every other object compares as 1.
			return (source == this) ? (0) : (1);
		}
	}

	public void growRange(TArea v) {
		int minCol = getMinCol(v.getRow1(), v.getCol1());
		int maxCol = getMaxCol(v.getRow1(), v.getCol1());
		int minRow = getMinRow(v.getRow1(), minCol, maxCol);
		int maxRow = minRow;
		int curMinCol = getMinCol(minRow, minCol);
		int curMaxCol = getMaxCol(minRow, maxCol);

		// 1073741823 is the last possible row index
		while (maxRow < 1073741823 && hasCell(maxRow + 1, curMinCol, curMaxCol)) {
			maxRow++;
			int rowMinCol = getMinCol(maxRow, curMinCol);
			int rowMaxCol = getMaxCol(maxRow, curMaxCol);
			// The span can keep widening while rows above are found, so this runs until the
			// columns stop growing.
			while (rowMinCol < curMinCol || rowMaxCol > curMaxCol) {
				curMinCol = rowMinCol;
				curMaxCol = rowMaxCol;
				int newMinRow = getMinRow(minRow, curMinCol, curMaxCol);
				if (newMinRow < minRow) {
					curMinCol = getMinCol(newMinRow, curMinCol);
					curMaxCol = getMaxCol(newMinRow, curMaxCol);
					maxRow = newMinRow;
					minRow = newMinRow;
				}
			}
		}

		v.setRow1(minRow);
		v.setCol1(curMinCol);
		v.setRow2(maxRow);
		v.setCol2(curMaxCol);
	}

	public void growRange( TArea v, int minrow, int mincol, int maxcol) {
		assert v != null;

		int lastRow = getLastRow();
		int lastCol = getLastCol();
		int startrow = v.getRow1();
		int startcol = v.getCol1();
		// The end is clipped to the last used row or column only when that still lies at or after
		// the start, so an area starting past the data keeps its own end.
		int endrow = (v.getRow2() > lastRow && lastRow >= startrow) ? lastRow : v.getRow2();
		int endcol = (v.getCol2() > lastCol && lastCol >= startcol) ? lastCol : v.getCol2();

		boolean flag;
		do { 
			flag = false;

			int prevStartRow = startrow;
			int prevStartCol = startcol;
			int prevEndRow = endrow;
			int prevEndCol = endcol;

			// scan one cell beyond the current bounds, 1073741823 being the last row index
			for (int j = (prevStartRow > minrow ? prevStartRow - 1 : minrow); j <= (prevEndRow < 1073741823 ? prevEndRow + 1 : prevEndRow); j++) {
				for (int k = (prevStartCol > mincol ? prevStartCol - 1 : mincol); k <= (prevEndCol < maxcol ? prevEndCol + 1 : prevEndCol); k++) {
					// Cells inside the current bounds were already covered and are skipped.
					if ((j >= startrow) && (j <= endrow) && (k >= startcol) && (k <= endcol)) {
						continue;
					}
					Cell c = getCell(j,k);
					if ((c == null) || c.isEmpty()) {
						continue;
					}
					if (j < startrow) {
						startrow = j; 
						flag = true;
					} else {
						if (j > endrow) {
							endrow = j;
							flag = true;
						}
					}
					if (k < startcol) {
						startcol = k;
						flag = true;
					} else {
						if (k > endcol) {
							endcol = k;
							flag = true;
						}
					}
				}

			}
		} while (flag);

		v.setRow1( startrow );
		v.setCol1( startcol ); 
		v.setRow2( endrow ); 
		v.setCol2( endcol );
	}

	RangeImpl getRangeImpl(int row1, int col1, int row2, int col2) {

		// The same scratch area is overwritten on every call.
		m_tmpArea.set(row1, col1, row2, col2);

		return new RangeImpl(this, m_tmpArea);
	}

	/**
	 * Returns a Range object.
	 * @param row1 first row in range
	 * @param col1 first col in range
	 * @param row2 second row in range
	 * @param col2 second col in range
	 * @return a Range object
	 * 
	 *
	 * @f1hide
	 * @notforc
	 */
	@Override
	public Range getRange(int row1, int col1, int row2, int col2) {
		return getRangeImpl(row1, col1, row2, col2).getRangeAPI();
	}

	/**
	 * Returns the auto filter applied to this sheet, or null if there is none.
	 * @return the auto filter or null
	 *
	 * @f1category apobj
	 */
	@Override
	public AutoFilter getAutoFilter() {
		if (hasDataFilter()) {
			AutoFilter result = getDataFilter().getAPI();
			// A data filter with no filters counts as no auto filter, so hasAutoFilter also
			// returns false for it.
			return (result.getNumFilters() == 0) ? (null) : (result);
		} else {
			return null;
		}
	}

	/**
	 * Returns true or false if the auto filter exists and is valid.
	 * @return true or false
	 *
	 * @f1category apobj
	 */
	@Override
	public boolean hasAutoFilter() {
		return getAutoFilter() != null;
	}

	/**
	 * Returns true or false for filtering status of the sheet.<p>
	 * Same as DataFilter.isHidingData.
	 * @return true or false
	 *
	 * @f1category apobj
	 */
	@Override
	public boolean isFiltering() {
		return hasDataFilter() && getDataFilter().isHidingData();
	}

	/**
	 * Shows all data hidden by the sheet's data filter.
	 * 
	 *
	 * @f1category apobj
	 */
	@Override
	public void showAllData() throws F1Exception {
		if (hasDataFilter()) {
			getDataFilter().showAll(true);
		}
	}

	public CellDecoration getCellDecoration(int row, int col) {
		RTree.Iterator it = m_anchors.getIterator(null, row, col, row, col);
		// The iterator is released in finally, so the early return also releases it.
		try {
			while (it.next()) {
				CellDecoration dcv = ((Anchor) it.get()).getCellDecoration();
				if (dcv != null && dcv.hit(row, col)) {
					return dcv;
				}
			}
			return null;
		} finally {
			it.release();
		}
	}

	public void setAttentionFlag(RangeImpl rng, boolean flag) {
		// Areas are visited last to first. Rows are clipped to the last row, and columns to each
		// row's own last column.
		for (int i = rng.getAreaCount(); i-- > 0;) {
			TAreaConst r = rng.getAreaConst(i);
			for (int row = r.getRow1(), endRow = Math.min(getLastRow(),
					r.getRow2()); row <= endRow; row++) {
				for (int col = r.getCol1(), endCol = Math.min(
						getLastColForRow(row), r.getCol2()); col <= endCol; col++) {
					Cell cell = getCell(row, col);
					if (cell != null) {
						cell.setNeedsAttention(flag);
					}
				}
			}
		}
	}

	public static class CheckAnchorVisitor {
		protected boolean visit(Anchor a, Anchor.Params params) throws DataConflictException {
			// Anchors lying wholly inside the cleared area are skipped; only partly covered ones
			// are checked and may throw. Returning false stops the walk in checkAnchors.
			if (!a.isContainedBy(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2())) {
				a.checkPartialChange(params);
			}
			return true;
		}
	}


	public void checkAnchors(int r1, int c1, int r2, int c2) throws DataConflictException {
		checkAnchors(new CheckAnchorVisitor(), r1, c1, r2, c2);
	}


	public void checkAnchors(CheckAnchorVisitor visitor, int r1, int c1, int r2, int c2) throws DataConflictException {
		checkAnchors(visitor, Anchor.Params.getClearParams((short) 6, this, r1, c1, r2, c2));
	}

	private void checkAnchors(CheckAnchorVisitor visitor, Anchor.Params params) throws DataConflictException {
		RTree.Iterator it = m_anchors.getIterator(null, params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());
		try {
			while (it.next() && visitor.visit((Anchor) it.get(), params)) {
			}
		} finally {
			it.release();
		}
	}

	public static CacheSheet createCacheSheet(BookImpl book) {
		SheetImpl sh = new SheetImpl(book, -1, true);
		CacheSheet obj = sh.new CacheSheet();
		obj.getSheet().init(true, false);
		obj.getSheet().setSheetType((short) 3);
		return obj;
	}

	void copyAll(SheetImpl oldSheet, boolean allBooks) {
		BookImpl oldBook = oldSheet.m_book;
		oldBook.getCalcEngine().checkSupBooks();
		m_book.m_definedNames.copySheetLevelNames(this, oldSheet);
		// The name is saved before the copy and set back afterwards so the copy keeps its own
		// name.
		String name = m_name.getName();
		CopyInfo ci = new CopyInfo();
		copy(oldSheet, ci);

		m_name.setName(name);
		m_book.fixupViewInfos();
		if (allBooks) {
			m_book.getCalcEngine().checkSupBooks();
			BookImpl book = oldSheet.m_book;
			// Sized to the old book's sheet count, with only the source sheet's slot mapped to
			// this sheet.
			SheetImpl sheets[] = new SheetImpl[book.getSheetCount()];
			sheets[oldSheet.getSheetNumber()] = this;
			m_book.getCalcEngine().fixupCopySheets(book, m_book, sheets);
		}

		// Matrix ranges need their callbacks fixed up after the copy.
		for (MatrixRangeImpl range : m_matrixRanges)
			range.fixupCallbacks();
	}

	@Override
	public boolean isMatrixScriptInstance() {
		return m_isMatrixScriptInstance;
	}

	@Override
	public void setIsMatrixScriptInstance(boolean isInstance) {
		m_isMatrixScriptInstance = isInstance;
	}

	@Override
	public boolean isRowOutlineSummaryBeforeDetail() {
		return m_rowInfo.m_bSummaryBeforeDetail;
	}

	@Override
	public boolean isColOutlineSummaryBeforeDetail() {
		return m_colInfo.m_bSummaryBeforeDetail;
	}

	public boolean needsDuplicatedForReport() {
		boolean duplicate = (getDataRangeCount() > 0);
		duplicate |= (getMatrixInfo().hasCommands());
		// The parent sheet is asked only when this sheet does not already need duplicating, and
		// each parent repeats the check.
		if ((!duplicate) && (getMatrixInfo().getParentSheet() != null)) {
			duplicate |= getMatrixInfo().getParentSheet().needsDuplicatedForReport();
		}
		return duplicate;
	}

	public boolean hasMatrixInfo() {
		return m_book.getMatrixGroupImpl().hasSheetInfo(this);
	}
	
	public SheetInfo getMatrixInfo() {
		m_book.getLock();
		try {
			return m_book.getMatrixGroupImpl().getSheetInfo(this);
		} finally {
			m_book.releaseLock();
		}
	}

	@Override
	public SheetProperties getReportFunctionsProperties()
	{
		// The sheet lock is taken first; getMatrixInfo then takes the book lock inside it.
		getLock();
		try {
			return getMatrixInfo().getSheetProperties();
		} finally {
			releaseLock(); 
		}
	}

	@Override
	public void setReportFunctionsProperties(SheetProperties props) throws F1Exception {
		getMatrixInfo().setSheetProperties((SheetPropertiesImpl)props);
	}

	/**
	 * Returns the sheet name.
	 * @return the sheet name
	 *
	 * @f1hide
	 */
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return m_name.getName();
	}
	
	public Name getNameSpaceName() {
		return m_name;
	}
}
