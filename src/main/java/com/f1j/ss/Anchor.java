package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.RTree;
import com.f1j.util.Const;

/**
 * Methods to manage a data structure containing rectangles in row/column space.
 */
public interface Anchor extends AnchorIndex.Item, Constants, Const {

	/**
	 * Anchor types.
	 */
	static final EAnchorType //
	eMergedCell = new EAnchorType(false), eShape = new EAnchorType(false), //
			eDataRange = new EAnchorType(true), //
			eReportRangeBand = new EAnchorType(true), //
			ePivotRange = new EAnchorType(true), //
			ePivotRangeBody = new EAnchorType(true), //
			ePivotRangePage = new EAnchorType(true), //
			eAutoFilter = new EAnchorType(false), //
			eConditionalFormat = new EAnchorType(false), //
			eHyperlink = new EAnchorType(false), //
			eMatrixRange = new EAnchorType(true), //
			eMatrixRangeLeaf = new EAnchorType(true) //
	;

	/**
	 * Type tag for anchors. Data, report band, pivot and matrix ranges are cell occupants; merged
	 * cells, shapes, auto filters, conditional formats and hyperlinks are not.
	 */
	public class EAnchorType extends RTree.Item.EType {
		private final boolean m_bCellOccupant;

		/**
		 * Uses the parameterless EType constructor; the three-argument form passes owner and
		 * maxSub to the superclass.
		 */
		public EAnchorType(final boolean bCellOccupant) {
			m_bCellOccupant = bCellOccupant;
		}

		public EAnchorType(final boolean bCellOccupant, final Class owner, final int maxSub) {
			super(owner, maxSub);
			m_bCellOccupant = bCellOccupant;
		}

		public boolean isCellOccupant() {
			return m_bCellOccupant;
		}
	}

	/**
	 * Returns anchor type.
	 * @return Anchor type.
	 */
	EAnchorType getType();

	/**
	 * Does anchor intersect the range.
	 * <p>
	 * Range is specified in row/column space coordinates, where the first row begins at zero. <br>
	 * The following relationship is true: <br>
	 * row1 <= row2 <br>
	 * col1 <= col2
	 * @param startRow Starting row.
	 * @param startCol Starting column.
	 * @param endRow Ending row.
	 * @param endCol Ending column.
	 * @return Whether anchor intersects the range.
	 */
	boolean intersects(int startRow, int startCol, int endRow, int endCol);

	/**
	 * Is anchor equal to or within the given range.
	 * <p>
	 * Range is specified in row/column space coordinates, where the first row begins at zero. <br>
	 * The following relationship is true: <br>
	 * row1 <= row2 <br>
	 * col1 <= col2
	 * @param startRow Starting row.
	 * @param startCol Starting column.
	 * @param endRow Ending row.
	 * @param endCol Ending column.
	 * @return Whether the anchor is within the range.
	 */
	boolean isContainedBy(int startRow, int startCol, int endRow, int endCol);

	/**
	 * Is anchor relative to the given range.
	 * @param fromRowBased True if related to a row based operation.
	 * @param prepending True if the anchor is being inserted.
	 * @param currentIndex Current row index.
	 * @param insertCount Insert or delete count.
	 * @return Whether anchor position requires fixup.
	 */
	boolean prepareForFixup(boolean fromRowBased, boolean prepending, int currentIndex, int insertCount);

	/**
	 * Fix up anchor position and size.
	 * @param fromRowBased True if related to a row based operation.
	 * @param prepending True if the anchor is being inserted.
	 * @param currentIndex Current row index.
	 * @param insertCount Insert or delete count.
	 */
	void fixup(boolean fromRowBased, boolean prepending, int currentIndex, int insertCount);

	/**
	 * Clone this anchor object.
	 * @param dest Copy information.
	 * @return Cloned anchor.
	 */
	Anchor getClonedAnchor(com.f1j.util.CopyInfo dest);

	/**
	 * Clone this anchor object by the specified offsets.
	 * @param dest Copy information.
	 * @param dRow Row offset.
	 * @param dCol Column Offset.
	 * @return Cloned anchor.
	 */
	Anchor cloneAtOffset(com.f1j.util.CopyInfo dest, int dRow, int dCol);

	/**
	 * Returns CellDecoration for this anchor.
	 * @return CellDecoration for this anchor.
	 */
	CellDecoration getCellDecoration();

	/**
	 * Replicates an anchor.
	 */
	Anchor replicate(CellAxis fdr, boolean down);

	/**
	 * Get beginning row of the anchor.
	 * @return Beginning row of the anchor.
	 */
	int getRow1();

	/**
	 * Get beginning column of the anchor.
	 * @return Beginning column of the anchor.
	 */
	int getCol1();

	/**
	 * Get ending row of the anchor.
	 * @return Ending row of the anchor.
	 */
	int getRow2();

	/**
	 * Get ending column of the anchor.
	 * @return Ending column of the anchor.
	 */
	int getCol2();

	/**
	 * Move even when size changes.
	 * @param dRow Row offset.
	 * @param dCol Column Offset.
	 */
	void offset(int dRow, int dCol);

	/**
	 * Add to anchor size.
	 * @param dRows Rows to grow by.
	 * @param dCols Columns to grow by.
	 */
	void addSize(int dRows, int dCols);

	/**
	 * Crop anchor on top by given amount.
	 * @param dRow Row offset.
	 */
	void cropTop(int dRow);

	/**
	 * Crop anchor on left by given amount.
	 * @param dCol Column Offset.
	 */
	void cropLeft(int dCol);

	/**
	 * Crop anchor on bottom by given amount.
	 * @param dRow Row offset.
	 */
	void cropBottom(int dRow);

	/**
	 * Crop anchor on right by given amount.
	 * @param dCol Column Offset.
	 */
	void cropRight(int dCol);

	/**
	 * Start to fragment the anchor by the specified range.
	 * @param row1 Specified range's starting row.
	 * @param col1 Specified range's starting column.
	 * @param row2 Specified range's ending row.
	 * @param col2 Specified range's ending column.
	 */
	void startFragment(int row1, int col1, int row2, int col2);

	/**
	 * Finish fragmenting the anchor object.
	 */
	void finishFragment();

	/**
	 * Move with cells on an insert or delete.
	 * @return Whether anchor should move with intersecting fixup request.
	 */
	boolean movesWithCells();

	/**
	 * Size with cells on an insert or delete.
	 * @param fromRowBased True if related to a row based operation.
	 * @return Whether anchor should size at specified boundary on request.
	 */
	boolean sizesWithCells(boolean fromRowBased);

	/**
	 * Size with cells otherwise expand when inserted at first row or column.
	 * @param fromRowBased True if related to a row based operation.
	 * @return Whether anchor should size at first row or column on request.
	 */
	boolean sizesWithPrepend(boolean fromRowBased);

	/**
	 * Size with cells otherwise expand when inserted at last row or column.
	 * @param fromRowBased True if related to a row based operation.
	 * @return Whether anchor should size at last row or column on request.
	 */
	boolean sizesWithAppend(boolean fromRowBased);

	/**
	 * Expand with new cells otherwise prepend when inserted at first row or column.
	 * @param fromRowBased True if related to a row based operation.
	 * @return Whether anchor should expand at first row or column on request.
	 */
	boolean prependsByDefault(boolean fromRowBased);

	/**
	 * Expand with new cells otherwise append when inserted at last row or column.
	 * @param fromRowBased True if related to a row based operation.
	 * @return Whether anchor should expand at last row or column on request.
	 */
	boolean appendsByDefault(boolean fromRowBased);

	/**
	 * Copy with cells.
	 * @param copyType Type of anchor copy occurring.
	 * @return Whether anchor should copy on fixup with a copy request.
	 */
	boolean copiesWithCells(short copyType);

	/**
	 * Float over cells when certain copy or move operations occur.
	 * @return Whether anchor floats over all anchors.
	 */
	boolean floatsOverCells();

	/**
	 * Die with cells.
	 * @param dieType Type of operation occurring.
	 * @return Whether anchor should die at specified boundary on request.
	 */
	boolean diesWithCells(short dieType);

	/**
	 * Break into fragments when a move or insert/delete operation partially changes cells.
	 * @return Whether anchor fragments when a move or partially fixup is executed.
	 */
	boolean fragmentOnPartialChange();

	/**
	 * Replicate with cells on an replicate operation.
	 * @param fdr Replicate axis.
	 * @return Whether anchor should replicate with cells on request.
	 */
	boolean replicatesWithCells(CellAxis fdr);

	/**
	 * Is the anchor protected against important data changes?
	 * @return Whether the anchor is protected.
	 */
	boolean isProtected();

	/**
	 * Each check receives the Params of a pending operation and reports a conflict by throwing
	 * DataConflictException.
	 */
	void checkMove(Params params) throws DataConflictException;

	void checkSize(Params params) throws DataConflictException;

	void checkCopy(Params params) throws DataConflictException;

	void checkDie(Params params) throws DataConflictException;

	void checkPartialChange(Params params) throws DataConflictException;

	void checkShear(Params params) throws DataConflictException;

	void checkEditCopy(Params params) throws DataConflictException;

	void checkEditCut(Params params) throws DataConflictException;

	void checkReplicate(Params params) throws DataConflictException;

	/**
	 * Reset hit flag of the anchor.
	 */
	void clearHits();

	/**
	 * Retrieve a next hit (with the same hit flag set as the beginning hit).
	 * @return Next hit.
	 */
	Anchor getNextHit();

	/**
	 * Set next hit (object that has the same hit flag set as this object).
	 * @param next Next hit.
	 */
	void setNextHit(Anchor next);

	/**
	 * Insert handling.
	 * @param sheet The sheet to which the action is applied.
	 * @param fromRowBased True if related to a row based operation.
	 */
	void insertAnchor(SheetImpl sheet, boolean fromRowBased);

	/**
	 * Delete handling.
	 * @param sheet The sheet to which the action is applied.
	 * @param fromRowBased True if related to a row based operation.
	 */
	void deleteAnchor(SheetImpl sheet, boolean fromRowBased);

	/**
	 * The parameters for the Anchor check methods.
	 */
	public static final class Params {

		/**
		 * Type codes are consecutive from 0, so eCheckLocked is 6. Adding a code in the middle
		 * shifts every later value.
		 */
		public static final short eCopy = 0;
		public static final short eMove = eCopy + 1;
		public static final short eClear = eMove + 1;
		public static final short eSize = eClear + 1;
		public static final short eEditCopy = eSize + 1;
		public static final short eEditCut = eEditCopy + 1;
		public static final short eCheckLocked = eEditCut + 1;

		/** One of the values: eCopy, eMove, eClear, ... */
		private short m_eType;

		/**
		 * Set only by the clear and copy factories, and getWhat allows reading it only for eCopy
		 * or eClear params.
		 */
		private short m_what;

		/**
		 * Meaningful only for eMove; the accessors assert that type.
		 */
		private boolean m_bInserting;
		private boolean m_bDeleting;

		private SheetImpl m_sheet;

		private int m_nRow1, m_nCol1;
		private int m_nRow2, m_nCol2;

		/**
		 * Filled only by the copy and move factories; other params keep null and 0.
		 */
		private SheetImpl m_dstSheet;
		private int m_nDstRow, m_nDstCol;

		public short getType() {
			return m_eType;
		}

		public short getWhat() {
			assert m_eType == eCopy || m_eType == eClear;

			return m_what;
		}

		public boolean isInserting() {
			assert m_eType == eMove;

			return m_bInserting;
		}

		public boolean isDeleting() {
			assert m_eType == eMove;

			return m_bDeleting;
		}

		/**
		 * Returns the axis (either {@link CellAxis#ROWS} or {@link CellAxis#COLUMNS}) for which either an insert or a delete is being performed.
		 * <p>
		 * Can not be applied if neither {@link #isInserting()} nor {@link #isDeleting()} returns {@code true}.
		 * @return The axis.
		 * @see #isInserting()
		 * @see #isDeleting()
		 */
		public CellAxis getAxis() {
			// isInserting asserts the type is eMove, so getAxis is only valid on move params.
			assert (isInserting() || isDeleting());

			// Exactly one axis must differ between the source start and the destination. Source
			// row 5 and destination row 8 in the same column gives ROWS; the same row with a new
			// column gives COLUMNS.
			assert ((m_nRow1 != m_nDstRow) ^ (m_nCol1 != m_nDstCol));

			return m_nRow1 != m_nDstRow ? CellAxis.ROWS : CellAxis.COLUMNS;
		}

		public SheetImpl getSheet() {
			return m_sheet;
		}

		public int getRow1() {
			return m_nRow1;
		}

		public int getCol1() {
			return m_nCol1;
		}

		public int getRow2() {
			return m_nRow2;
		}

		public int getCol2() {
			return m_nCol2;
		}

		public SheetImpl getDstSheet() {
			return m_dstSheet;
		}

		public int getDstRow() {
			return m_nDstRow;
		}

		public int getDstCol() {
			return m_nDstCol;
		}

		//
		// static methods
		//

		public static Params getClearParams(final short what, final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2) {
			final Params params = new Params(eClear, sheet, row1, col1, row2, col2);

			params.m_what = what;

			return params;
		}

		public static Params getCopyParams(final short what, final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2, final SheetImpl dstSheet, final int dstRow,
				final int dstCol, final boolean shift) {
			// A shifting copy is recorded as eMove, with inserting and deleting both false.
			final Params params = new Params(shift ? eMove : eCopy, sheet, row1, col1, row2, col2);

			params.m_what = what;

			params.m_dstSheet = dstSheet;
			params.m_nDstRow = dstRow;
			params.m_nDstCol = dstCol;

			params.m_bDeleting = false;
			params.m_bInserting = false;

			return params;
		}

		public static Params getMoveParams(final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2, final SheetImpl dstSheet, final int dstRow, final int dstCol,
				final boolean inserting, final boolean deleting) {
			final Params params = new Params(eMove, sheet, row1, col1, row2, col2);

			params.m_dstSheet = dstSheet;
			params.m_nDstRow = dstRow;
			params.m_nDstCol = dstCol;

			params.m_bInserting = inserting;
			params.m_bDeleting = deleting;

			return params;
		}

		public static Params getEditCopyParams(final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2) {
			final Params params = new Params(eEditCopy, sheet, row1, col1, row2, col2);

			return params;
		}

		public static Params getEditCutParams(final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2) {
			final Params params = new Params(eEditCut, sheet, row1, col1, row2, col2);

			return params;
		}

		public static Params getCheckLockedParams(final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2) {
			final Params params = new Params(eCheckLocked, sheet, row1, col1, row2, col2);

			return params;
		}

		/**
		 * Instances come only from the static factories, and each factory fixes the type.
		 */
		private Params(final short type, final SheetImpl sheet, final int row1, final int col1, final int row2, final int col2) {
			m_eType = type;

			m_sheet = sheet;

			m_nRow1 = row1;
			m_nCol1 = col1;
			m_nRow2 = row2;
			m_nCol2 = col2;
		}

		/**
		 * Returns the string representation of this {@link Params}.
		 * @return String representation of this {@link Params}.
		 */
		@Override
		public String toString() {
			final IndirectValue<String> result = new IndirectValue<String>(super.toString());
			// With assertions disabled this block is not evaluated, and the default Object text is
			// returned.
			assert new Debug.AssertBlock() {

				@Override
				protected void run() {
					String resultStr = "";

					resultStr += Params.super.toString() + ", ";

					resultStr += "Type:" + m_eType + ", ";
					resultStr += "What:" + m_what + ", ";

					resultStr += "Inserting:" + m_bInserting + ", ";
					resultStr += "Deleting:" + m_bDeleting + ", ";

					// A missing source or destination sheet prints as NULL.
					resultStr += "Src:(" + (m_sheet == null ? "NULL" : m_sheet.getName()) + ", " + m_nRow1 + ", " + m_nCol1 + ", " + m_nRow2 + ", " + m_nCol2 + ") ";
					resultStr += "Dst:(" + (m_dstSheet == null ? "NULL" : m_dstSheet.getName()) + ", " + m_nDstRow + ", " + m_nDstCol + ")";

					result.set(resultStr);
				}
			}.result();

			return result.get();
		}

		/**
		 * @return Is this a move operation?
		 */
		public boolean isMove() {
			return getType() == eMove;
		}

		public boolean isCopy() {
			return getType() == eCopy;
		}

		/**
		 * Does a destination range overlap with the given area.
		 * @param area Given area.
		 * @return True if there is an overlap.
		 */
		public boolean dstOverlaps(final TArea area) {
			// The destination has the source's size. Source rows 2..4 and columns 1..3 copied to
			// (10, 5) is checked as rows 10..12 and columns 5..7.
			return area.overlaps(getDstRow(), getDstCol(), getDstRow() + getRow2() - getRow1(), getDstCol() + getCol2() - getCol1());
		}

		/**
		 * Does a source range overlap with the given area.
		 * @param area Given area.
		 * @return True if there is an overlap.
		 */
		public boolean srcOverlaps(final TArea area) {
			return area.overlaps(getRow1(), getCol1(), getRow2(), getCol2());
		}

		/**
		 * @return true if this is insert or delete, false otherwise.
		 */
		public boolean isInsertOrDelete() {
			// Valid only for moves; isInserting and isDeleting assert the same.
			assert isMove();
			return isInserting() || isDeleting();
		}

	} // Params.

	/**
	 * A helper class for fragmenting {@link Anchor}s.
	 */
	class Fragmenter {

		/**
		 * Anchors to break into fragments.
		 */
		private final TArea.Array m_anchorsToFragment = new TArea.Array();

		/**
		 * Anchors already broken into fragments.
		 */
		private final TArea.Array m_fragmentedAnchors = new TArea.Array();

		/**
		 * Make a fragmenter.
		 */
		protected Fragmenter() {
			// No state.
		}

		/**
		 * Hint the fragmenter to fragment the specified anchor.
		 * @param anchor The {@link Anchor} to fragment.
		 */
		void add(final Anchor anchor) {
			// Duplicates are not filtered. An anchor added twice is started and finished twice if
			// it intersects.
			m_anchorsToFragment.add(anchor);
		}

		/**
		 * Fragment the hinted anchors by the specified range.
		 * @param row1 Top row of the range.
		 * @param col1 Left column of the range.
		 * @param row2 Bottom row of the range.
		 * @param col2 Right column of the range.
		 * @return {@code true} if any anchors were hinted, {@code false} otherwise.
		 */
		boolean fragment(final int row1, final int col1, final int row2, final int col2) {
			final int length = m_anchorsToFragment.getSize();

			for (int i = 0; i < length; ++i) {
				final Anchor anch = (Anchor) m_anchorsToFragment.get(i);

				// Only hinted anchors that intersect the range start fragmenting; the rest are
				// dropped.
				if (anch.intersects(row1, col1, row2, col2)) {
					anch.startFragment(row1, col1, row2, col2);
					m_fragmentedAnchors.add(anch);
				}
			}

			// Hints are consumed by each call, so each add applies to a single fragment call.
			m_anchorsToFragment.clear();

			// True whenever anything was hinted, even if no anchor intersected.
			return length > 0;
		}

		/**
		 * Fragment the hinted anchors by the specified range.
		 * @param rSrc Specified area #1.
		 * @param rDst Specified area #2.
		 * @return {@code true} if any anchors were hinted, {@code false} otherwise.
		 */
		boolean fragment(final TAreaConst rSrc, final TAreaConst rDst) {
			final int length = m_anchorsToFragment.getSize();

			for (int i = 0; i < length; ++i) {
				final Anchor anch = (Anchor) m_anchorsToFragment.get(i);

				// An anchor lying wholly inside the source is not fragmented by it. The source is
				// tested first, so an anchor crossing both ranges is fragmented only by the
				// source, and at most once per call.
				if (!rSrc.contains(anch.getRangeDirect()) && anch.intersects(rSrc.getRow1(), rSrc.getCol1(), rSrc.getRow2(), rSrc.getCol2())) {
					anch.startFragment(rSrc.getRow1(), rSrc.getCol1(), rSrc.getRow2(), rSrc.getCol2());
					m_fragmentedAnchors.add(anch);
				} else if (!rDst.contains(anch.getRangeDirect()) && anch.intersects(rDst.getRow1(), rDst.getCol1(), rDst.getRow2(), rDst.getCol2())) {
					anch.startFragment(rDst.getRow1(), rDst.getCol1(), rDst.getRow2(), rDst.getCol2());
					m_fragmentedAnchors.add(anch);
				}
			}

			m_anchorsToFragment.clear();

			return length > 0;
		}

		/**
		 * @return Number of fragmented anchors.
		 */
		protected int getNumFragments() {
			// Counts every anchor started since construction, across all fragment calls; the list
			// is never cleared in this class.
			return m_fragmentedAnchors.getSize();
		}

		/**
		 * Tell fragmenter to perform finishing steps.
		 */
		protected void finish() {
			final int nNumFragments = getNumFragments();

			// finishFragment runs in the order fragmenting started, once per recorded entry.
			for (int i = 0; i < nNumFragments; ++i) {
				((Anchor) m_fragmentedAnchors.get(i)).finishFragment();
			}
		}

	} // Fragmenter
}
