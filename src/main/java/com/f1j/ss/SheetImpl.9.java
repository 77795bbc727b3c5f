package com.f1j.ss;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
    public final BookImpl m_book;
    public RCInfoList m_rowInfo;
    public RCInfoList m_colInfo;
    public final AnchorIndex m_anchors = new AnchorIndex();

    /**
     * After fragmenting anchors, this coalesces the conditional format infos whenever any
     * fragments were produced.
     */
    private class Fragmenter extends Anchor.Fragmenter {
        @Override
        protected void finish() {
            // The fragment count is read before super.finish() so that the decision reflects the
            // fragments gathered in this pass. Conditional format infos are coalesced only when at
            // least one anchor was fragmented.
            final boolean needCoalesce = getNumFragments() > 0;
            super.finish();
            if (needCoalesce) {
                SheetImpl.this.m_conditionalFormatInfos.coalesce();
            }
        }
    }

    @Override
    public void setColHidden(int iFirstCol, int iLastCol, boolean bHidden)
            throws F1Exception {

        // Preparation and fixup bracket the change with identical arguments. The finally block
        // ensures anchors are fixed up even if setHidden throws.
        prepareAnchorsForFixup(false, true, 0, iFirstCol);
        try {
            m_colInfo.setHidden(iFirstCol, iLastCol, bHidden);
            invalidateAll(false, true);
        } finally {
            fixupAnchors(false, true, 0, iFirstCol);
        }
    }

    void setRowInfo(final int iFirstRow, final int iLastRow,
                    final boolean bHidden, final boolean bCollapsed, final int iHeight, final Format f,
                    final int outlineLevel, final boolean collapsed, final boolean thickTop) {
        m_book.modified(false);

        m_rowInfo.setInfo(iFirstRow, iLastRow, bHidden, bCollapsed, iHeight,
                f, outlineLevel, collapsed, thickTop);
    }

    public void setRowHeight(int iFirstRow, int iLastRow, int iHeight, boolean bUser, boolean bKeepF) {
        // The clipboard is kept across the whole resize, including the anchor fixup, and is
        // released even on failure.
        m_book.beginKeepClipboard();
        try {
            prepareAnchorsForFixup(true, false, iFirstRow, 0);
            try {
                m_rowInfo.setSize(iFirstRow, iLastRow, iHeight, bUser, bKeepF);
                invalidateAll(false, bKeepF);
            } finally {
                fixupAnchors(true, false, iFirstRow, 0);
            }
        } finally {
            m_book.endKeepClipboard();
        }
    }

    void setDefaultRowHeight(int iHeight, boolean bKeepF) {
        prepareAnchorsForFixup(true, false, 0, 0);
        try {
            m_rowInfo.setDefSize(iHeight, bKeepF);
            invalidateAll(false, bKeepF);
        } finally {
            fixupAnchors(true, false, 0, 0);
        }
    }

    public void setRowHidden(int first_row, int last_row, boolean hidden)
            throws F1Exception {
        // Unhiding is ignored while a data filter is hiding data, so filtered rows stay hidden.
        // Hiding still proceeds, and setRowHiddenDirect skips this check.
        if (!hidden && hasDataFilter() && getDataFilter().isHidingData()) {
            return;
        }

        setRowHiddenDirect(first_row, last_row, hidden);
    }

    public void setRowHiddenDirect(int first_row, int last_row, boolean hidden)
            throws F1Exception {

        prepareAnchorsForFixup(true, false, first_row, 0);
        try {
            m_rowInfo.setHidden(first_row, last_row, hidden);
            // One change count is shared by every non-formula cell in the affected rows.
            int changeSeq = m_book.m_relatedBooks.getNewChangeCount();
            boolean bUnsureAboutStability = false;
            for (int i = first_row; i <= last_row; i++) {
                Row row = getRow(i);
                if (row != null) {
                    for (int col = 0, colLimit = row.getColCount(); col < colLimit; col++) {
                        Cell cell = row.getCell(col);
                        if (cell != null && !cell.isFormula()) {
                            // A non-formula cell whose last change count is at most 1 sets the
                            // flag. After the loop, that flag makes related books look at stable
                            // cells.
                            if (cell.getLastChangeCount() <= 1) {
                                bUnsureAboutStability = true;
                            }
                            cell.setLastChangeCount(changeSeq);
                        }
                    }
                }
            } // for


            invalidateAll(false, !hidden);

            if (bUnsureAboutStability) {
                m_book.m_relatedBooks.setLookAtStableCells();
            }
            invalidateRecalc();
        } finally {
            fixupAnchors(true, false, first_row, 0);
        }
    }

    private boolean isValue(int row, int col) {
        Cell cell = getCell(row, col);
        return (cell != null && cell.isValue());
    }

    private void updateRow(int row, boolean recalc, boolean redraw) {
        updateRows(row, row, recalc, redraw);
    }

    /**
     * create cells in ranges without cells, with requested format
     */
    public void createNewValueCells(final int iFirstRow, final int iFirstCol,
                                    final int iLastRow, final int iLastCol, final Format fOld,
                                    final Format fNew) throws F1Exception {
        // The old and new formats are combined before any cell is created.
        createNewValueCells(iFirstRow, iFirstCol, iLastRow, iLastCol,
                combineFormats(fOld, fNew));
    }

    public void createNewValueCells(final int iFirstRow, final int iFirstCol,
                                    final int iLastRow, final int iLastCol, final Format f) {
        final int changeCount = m_book.m_relatedBooks.getNewChangeCount();
        // Rows, and then each row's cells, are grown first so that initRow() and cells[col] stay
        // in range up to the last row and column.
        growRows(iLastRow);
        for (int row = iFirstRow; row <= iLastRow; row++) {
            final Row rw = initRow(row);
            rw.growCells(iLastCol);
            final Cell[] cells = rw.m_cells;
            for (int col = iFirstCol; col <= iLastCol; col++) {
                Cell cell = cells[col];
                // Only empty slots get a new cell. Existing cells keep their format and change
                // count, and all new cells share one change count.
                if (cell == null) {
                    cell = new Cell(this, f);
                    cells[col] = cell;
                    cell.setLastChangeCount(changeCount);
                }
            }
        }
    }

    private void deleteRow(int rowIndex) {
        // Rows past getRow2() or rows that do not exist are left alone.
        if (rowIndex <= getRow2() && getRow(rowIndex) != null) {
            setRow(rowIndex, null);
        }
    }

    public void deleteCells(CellAxis axis, int iFirstRow, int iFirstCol, int iLastRow, int iLastCol) throws AccessDeniedException, DataConflictException {
        assert (iLastRow >= iFirstRow && iFirstRow >= 0 && iLastRow <= 1073741823);
        assert (iLastCol >= iFirstCol && iFirstCol >= 0 && iLastCol <= 32767);
        // An entire-axis delete is rejected: deleting rows may not cover both row 0 and the last
        // row.
        assert (axis != CellAxis.ROWS || iFirstRow > 0 || iLastRow < 1073741823);
        assert (axis != CellAxis.COLUMNS || iFirstCol > 0 || iLastCol < 32767);
        assert (axis == CellAxis.ROWS || axis == CellAxis.COLUMNS);
        if (axis == CellAxis.ROWS) {
            // Deleting rows moves everything below the block up by the block's height, limited to
            // the given columns. For example, deleting rows 5..7 moves rows 8..1073741823 by 5 - 7
            // - 1 = -3.
            move(iLastRow + 1, iFirstCol, 1073741823, iLastCol, iFirstRow - iLastRow - 1, 0, false, true, true, false, 0);
        } else {
            // Deleting columns moves everything to the right of the block left by the block's
            // width, limited to the given rows.
            move(iFirstRow, iLastCol + 1, iLastRow, 32767, 0, iFirstCol - iLastCol - 1, false, true, true, false, 0);
        }
    }

    /**
     * This returns true as soon as any column info item has a format other than f, compared by
     * reference rather than by equals(). The list must have a first item, because getFormat() is
     * called on it before any null check.
     */
    boolean modifiesColFormats(final Format f) {
        final RCInfoItem itm = m_colInfo.getFirstItem();
        RCInfoItem iterator = itm;

        do {

            if (f == iterator.getFormat()) {/* does not change the col format */
                iterator = iterator.m_next;
            } else {
                return true;
            }

        } while (iterator != null);
        return false;
    }

    /**
     * This class sorts the anchors touched by a block move, insert or delete into singly linked
     * hit lists. Each list's head is an m_first field, and entries are chained through
     * setNextHit().
     */
    private class _Move {
        private final boolean m_finished;

        private int m_nFirstSrcRow;
        private int m_nFirstSrcCol;
        private int m_nLastSrcRow;
        private int m_nLastSrcCol;
        private int m_nRowOffset;
        private int m_nColOffset;

        private boolean m_bInserting;
        private boolean m_bDeleting;
        private boolean m_bFixupFormulas;
        private boolean m_bRetainUnlockedCells;
        private int m_iFixupFlags;

        private Anchor m_firstMove;
        private Anchor m_firstSize;
        private Anchor m_firstReplicateDownward;
        private Anchor m_firstReplicateUpward;
        private Anchor m_firstDelete;
        private Anchor m_firstCollapse;
        private Anchor m_firstMoveToTop;
        private Anchor m_firstMoveAndSize;
        private Anchor m_firstFloat;

        private Anchor.Params m_anchorParams;

        private final Anchor.Fragmenter m_fragmenter = new Fragmenter();

        private CellAxis getCellAxis() {
            assert (m_bInserting || m_bDeleting);
            // Exactly one of the two offsets is nonzero, which tells which axis is being inserted
            // or deleted.
            assert ((m_nRowOffset != 0) != (m_nColOffset != 0));
            return m_nRowOffset != 0 ? CellAxis.ROWS : CellAxis.COLUMNS;
        }

        private _Move(int nFirstSrcRow, int nFirstSrcCol, int nLastSrcRow, int nLastSrcCol,
                      int nRowOffset, int nColOffset, boolean bInserting, boolean bDeleting,
                      boolean bFixupFormulas, boolean bRetainUnlockedCells, int iFixupFlags)
                throws DataConflictException {
            // A zero offset in both directions is a no-op. All other fields then keep their
            // defaults and no anchors are collected.
            m_finished = (nRowOffset == 0 && nColOffset == 0);
            if (m_finished) {
                return;
            }
            m_nFirstSrcRow = nFirstSrcRow;
            m_nFirstSrcCol = nFirstSrcCol;
            m_nLastSrcRow = nLastSrcRow;
            m_nLastSrcCol = nLastSrcCol;
            m_nRowOffset = nRowOffset;
            m_nColOffset = nColOffset;
            m_bInserting = bInserting;
            m_bDeleting = bDeleting;
            m_bFixupFormulas = bFixupFormulas;
            m_bRetainUnlockedCells = bRetainUnlockedCells;
            m_iFixupFlags = iFixupFlags;
            boolean finished = false;
            try {
                // Flag 0x10 suppresses appending and flag 0x20 suppresses prepending for anchors
                // at the insertion line.
                final boolean bNoAppend = (iFixupFlags & 0x10) != 0;
                final boolean bNoPrepend = (iFixupFlags & 0x20) != 0;

                final boolean bByCol = nColOffset != 0;
                {
                    // The source is clamped to the sheet (rows 0..1073741823, columns 0..32767),
                    // and the destination is derived from the clamped bounds. For example, a first
                    // source row of -2 with a row offset of 3 becomes 0, giving a first
                    // destination row of 3.
                    if (nFirstSrcRow < 0) {
                        nFirstSrcRow = 0;
                    }
                    if (nLastSrcRow > 1073741823) {
                        nLastSrcRow = 1073741823;
                    }
                    if (nFirstSrcCol < 0) {
                        nFirstSrcCol = 0;
                    }
                    if (nLastSrcCol > 32767) {
                        nLastSrcCol = 32767;
                    }
                }

                // A range that is empty after clamping collects nothing.
                if (!(nFirstSrcRow <= nLastSrcRow && nFirstSrcCol <= nLastSrcCol)) {
                    return;
                }
                int nFirstDstRow = nFirstSrcRow + nRowOffset;
                int nLastDstRow = nLastSrcRow + nRowOffset;
                int nFirstDstCol = nFirstSrcCol + nColOffset;
                int nLastDstCol = nLastSrcCol + nColOffset;
                TArea srcArea = new TArea(nFirstSrcRow, nFirstSrcCol, nLastSrcRow, nLastSrcCol);
                TArea dstArea = new TArea(nFirstDstRow, nFirstDstCol, nLastDstRow, nLastDstCol);

                // The move parameters are computed once and shared by every fragmentation pass and
                // every check call.
                m_anchorParams = Anchor.Params.getMoveParams(SheetImpl.this, nFirstSrcRow, nFirstSrcCol, nLastSrcRow, nLastSrcCol,
                        SheetImpl.this, nFirstDstRow, nFirstDstCol, bInserting, bDeleting);
                // Each pass rebuilds every hit list from scratch, and the loop repeats while the
                // fragmenter split anchors during the pass. Split anchors change the tree, so the
                // lists from the previous pass are discarded by clearAnchors() first.
                do {
                    clearAnchors();
                    // The query covers both the source and destination areas, and the iterator is
                    // released even if a check throws.
                    RTree.Iterator iterator = m_anchors.getIterator(null, srcArea, dstArea);
                    try {
                        while (iterator.next()) {

                            final Anchor anchor = (Anchor) iterator.get();

                            // bMove means the anchor lies wholly in the source, and bDest means it
                            // lies wholly in the destination. An anchor can be both.
                            final boolean bMove = anchor.isContainedBy(nFirstSrcRow, nFirstSrcCol, nLastSrcRow, nLastSrcCol);
                            final boolean bDest = anchor.isContainedBy(nFirstDstRow, nFirstDstCol, nLastDstRow, nLastDstCol);

                            if (bInserting) {
                                if (!bMove && !bDest) {
                                    // Neither inside source nor destination, and starting at or
                                    // after the insertion line along the axis: such an anchor is
                                    // sheared.
                                    if (bByCol ? anchor.getCol1() >= nFirstSrcCol : anchor.getRow1() >= nFirstSrcRow) {/* everybody in shear is checked indiscriminately*/
                                        checkShear(anchor);
                                    } else {
                                        // The anchor starts before the insertion line and lies
                                        // within the source's span on the other axis, so it
                                        // straddles the inserted cells. It either grows with them
                                        // or is treated as a partial change.
                                        if (bByCol ? anchor.getCol1() < nFirstSrcCol && anchor.getRow1() >= nFirstSrcRow && anchor.getRow2() <= nLastSrcRow :
                                                anchor.getRow1() < nFirstSrcRow && anchor.getCol1() >= nFirstSrcCol && anchor.getCol2() <= nLastSrcCol) {
                                            if (anchor.sizesWithCells(bByCol)) {
                                                if (anchor.fragmentOnPartialChange()) {
                                                    m_fragmenter.add(anchor);
                                                } else {
                                                    anchor.checkSize(m_anchorParams);
                                                    anchor.setNextHit(m_firstSize);
                                                    m_firstSize = anchor;
                                                }
                                            } else {
                                                checkPartialChange(anchor);
                                                if (anchor.floatsOverCells()) {
                                                    anchor.setNextHit(m_firstFloat);
                                                    m_firstFloat = anchor;
                                                }
                                            }
                                        } else {
                                            checkPartialChange(anchor);
                                        }

                                    }
                                } else if (anchor.isContainedBy(nFirstSrcRow, nFirstSrcCol, bByCol ? nLastDstRow : 1073741823, bByCol ? 32767 : nLastDstCol)) {
                                    final boolean bPrepends = !bNoPrepend && anchor.prependsByDefault(bByCol);
                                    final boolean bShouldReplicate = bNoAppend || bPrepends;
                                    final boolean bFirstRow = bByCol ? anchor.getCol1() == nFirstSrcCol : anchor.getRow1() == nFirstSrcRow;
                                    if (bFirstRow && bShouldReplicate && anchor.replicatesWithCells(getCellAxis())) {
                                        anchor.checkReplicate(m_anchorParams);
                                        anchor.setNextHit(m_firstReplicateUpward);
                                        m_firstReplicateUpward = anchor;
                                    } else if (bFirstRow && bShouldReplicate && anchor.sizesWithPrepend(bByCol)) {
                                        anchor.checkSize(m_anchorParams);
                                        anchor.setNextHit(m_firstSize);
                                        m_firstSize = anchor;
                                    } else if (anchor.movesWithCells()) {
                                        anchor.checkMove(m_anchorParams);
                                        anchor.setNextHit(m_firstMove);
                                        m_firstMove = anchor;
                                    } else if (anchor.floatsOverCells()) {
                                        anchor.setNextHit(m_firstFloat);
                                        m_firstFloat = anchor;
                                    }
                                }
                                // Only an anchor that was just pushed onto the move or size list
                                // can be its head here, so this checks exactly the anchors that
                                // will shift. For example, inserting 3 columns throws when an
                                // anchor ends at column 32766, because 32767 - 3 = 32764 < 32766.
                                if (m_firstMove == anchor || m_firstSize == anchor) {
                                    if (bByCol ? 32767 - nColOffset < anchor.getCol2() : 1073741823 - nRowOffset < anchor.getRow2()) {
                                        throw new DataConflictException(DataConflictException.eInsertShiftOffWorkbook);
                                    }
                                }
                            }/* inserting */
                            else if (bDeleting) {
                                {
                                    if (bMove || bDest) {

                                        if (bMove) {
                                            if (anchor.movesWithCells()) {
                                                anchor.checkMove(m_anchorParams);
                                                anchor.setNextHit(m_firstMove);
                                                m_firstMove = anchor;
                                            } else if (anchor.floatsOverCells()) {
                                                anchor.setNextHit(m_firstFloat);
                                                m_firstFloat = anchor;
                                            }
                                        } else if (bDest) {
                                            // The anchor reaches into the surviving source cells,
                                            // so it spans both the deleted and the kept cells.
                                            // Otherwise it sits wholly inside the deleted cells
                                            // and the first matching rule below decides its fate.
                                            if (bByCol ? anchor.getCol2() >= nFirstSrcCol : anchor.getRow2() >= nFirstSrcRow) {
                                                if (anchor.sizesWithCells(bByCol)) {
                                                    anchor.checkSize(m_anchorParams);
                                                    anchor.checkMove(m_anchorParams);
                                                    anchor.setNextHit(m_firstMoveAndSize);
                                                    m_firstMoveAndSize = anchor;
                                                } else if (!anchor.floatsOverCells()) {
                                                    checkPartialChange(anchor);
                                                } else if (anchor.movesWithCells()) {
                                                    anchor.checkMove(m_anchorParams);
                                                    anchor.setNextHit(m_firstMoveToTop);
                                                    m_firstMoveToTop = anchor;
                                                } else {
                                                    anchor.setNextHit(m_firstFloat);
                                                    m_firstFloat = anchor;
                                                }
                                            } else if (anchor.replicatesWithCells(getCellAxis())) {/*this takes precedence over anchor.diesWithCells() */
                                                anchor.checkDie(m_anchorParams);
                                                anchor.setNextHit(m_firstDelete);
                                                m_firstDelete = anchor;
                                            } else if (anchor.diesWithCells((short) 7)) {
                                                anchor.checkDie(m_anchorParams);
                                                anchor.setNextHit(m_firstDelete);
                                                m_firstDelete = anchor;
                                            } else if (anchor.sizesWithCells(bByCol)) {
                                                anchor.checkMove(m_anchorParams);
                                                anchor.checkSize(m_anchorParams);
                                                anchor.setNextHit(m_firstCollapse);
                                                m_firstCollapse = anchor;
                                            } else if (anchor.movesWithCells()) {
                                                anchor.checkMove(m_anchorParams);
                                                anchor.setNextHit(m_firstMoveToTop);
                                                m_firstMoveToTop = anchor;
                                            } else if (anchor.floatsOverCells()) {
                                                anchor.setNextHit(m_firstFloat);
                                                m_firstFloat = anchor;
                                            }
                                        }
                                    } else if (bByCol ? anchor.getCol1() >= nFirstDstCol : anchor.getRow1() >= nFirstDstRow) {/* everybody in shear is checked indiscriminately*/
                                        checkShear(anchor);
                                    } else if (bByCol ? anchor.getCol1() < nFirstDstCol && anchor.getRow1() >= nFirstDstRow && anchor.getRow2() <= nLastDstRow
                                            : anchor.getRow1() < nFirstDstRow && anchor.getCol1() >= nFirstDstCol && anchor.getCol2() <= nLastDstCol) {
                                        if (anchor.sizesWithCells(bByCol)) {
                                            anchor.checkSize(m_anchorParams);
                                            anchor.setNextHit(m_firstSize);
                                            m_firstSize = anchor;
                                        } else {
                                            checkPartialChange(anchor);
                                            if (anchor.floatsOverCells()) {
                                                anchor.setNextHit(m_firstFloat);
                                                m_firstFloat = anchor;
                                            }
                                        }
                                    } else {
                                        checkPartialChange(anchor);
                                    }
                                }/* deleting */
                            } else if (bMove) {
                                if (!anchor.isProtected()) {
                                    if (anchor.movesWithCells()) {
                                        anchor.checkMove(m_anchorParams);
                                        anchor.setNextHit(m_firstMove);
                                        m_firstMove = anchor;
                                    }
                                }
                            } else if (bDest) {
                                // An unprotected anchor wholly inside a plain move's destination
                                // is queued for deletion when it dies with cells.
                                if (!anchor.isProtected()) {
                                    if (anchor.diesWithCells((short) 7)) {
                                        anchor.checkDie(m_anchorParams);
                                        anchor.setNextHit(m_firstDelete);
                                        m_firstDelete = anchor;
                                    }
                                }
                            } else {
                                checkPartialChange(anchor);
                            }
                        } // while
                    } finally {
                        iterator.release();
                    }
                    // Only the single row or column just before the insertion line is scanned
                    // here.
                    if (bInserting) {
                        // anchors just before the insertion point may grow into the inserted cells
                        RTree.Iterator neighbourIterator = bByCol ? m_anchors.getIterator(null, nFirstSrcRow, nFirstSrcCol - 1, nLastSrcRow, nFirstSrcCol - 1) :
                                m_anchors.getIterator(null, nFirstSrcRow - 1, nFirstSrcCol, nFirstSrcRow - 1, nLastSrcCol);
                        try {
                            while (neighbourIterator.next()) {
                                final Anchor anchor = (Anchor) neighbourIterator.get();
                                // Only anchors lying wholly before the insertion line, within the
                                // source span on the other axis, are eligible to grow into the
                                // inserted cells.
                                if (bByCol ? anchor.isContainedBy(nFirstSrcRow, 0, nLastSrcRow, nFirstSrcCol - 1) : anchor.isContainedBy(0, nFirstSrcCol, nFirstSrcRow - 1, nLastSrcCol)) {
                                    final boolean bAppends = !bNoAppend && anchor.appendsByDefault(bByCol);
                                    final boolean bShouldPrepend = bNoPrepend || bAppends;
                                    if (bShouldPrepend) {
                                        if (anchor.replicatesWithCells(getCellAxis())) {
                                            anchor.checkReplicate(m_anchorParams);
                                            anchor.setNextHit(m_firstReplicateDownward);
                                            m_firstReplicateDownward = anchor;
                                        } else if (anchor.sizesWithAppend(bByCol)) {
                                            anchor.checkSize(m_anchorParams);
                                            anchor.setNextHit(m_firstSize);
                                            m_firstSize = anchor;
                                        }
                                    }
                                }
                            } // while
                        } finally {
                            neighbourIterator.release();
                        }
                    }
                } while (m_fragmenter.fragment(srcArea, dstArea));
                // Any exit before this line, including the early return for an empty range, leaves
                // finished false, so dispose() runs in the finally block.
                finished = true;
            } finally {
                if (!finished) {
                    dispose();
                }
            }
        }/* _Move.constructor */

        /**
         * This drops every hit chain so that no anchor is left linked from an earlier pass.
         */
        private void clearAnchors() {
            if (m_firstMove != null) {
                m_firstMove.clearHits();
                m_firstMove = null;
            }
            if (m_firstSize != null) {
                m_firstSize.clearHits();
                m_firstSize = null;
            }
            if (m_firstReplicateDownward != null) {
                m_firstReplicateDownward.clearHits();
                m_firstReplicateDownward = null;
            }
            if (m_firstReplicateUpward != null) {
                m_firstReplicateUpward.clearHits();
                m_firstReplicateUpward = null;
            }
            if (m_firstDelete != null) {
                m_firstDelete.clearHits();
                m_firstDelete = null;
            }
            if (m_firstCollapse != null) {
                m_firstCollapse.clearHits();
                m_firstCollapse = null;
            }
            if (m_firstMoveToTop != null) {
                m_firstMoveToTop.clearHits();
                m_firstMoveToTop = null;
            }
            if (m_firstMoveAndSize != null) {
                m_firstMoveAndSize.clearHits();
                m_firstMoveAndSize = null;
            }
            if (m_firstFloat != null) {
                m_firstFloat.clearHits();
                m_firstFloat = null;
            }
        }

        /**
         * The check may throw DataConflictException. An anchor that fragments on partial change is
         * queued, which causes another pass.
         */
        private void checkShear(Anchor anchor)
                throws DataConflictException {
            anchor.checkShear(m_anchorParams);
            if (anchor.fragmentOnPartialChange()) {
                m_fragmenter.add(anchor);
            }
        }

        /**
         * The check may throw DataConflictException. An anchor that fragments on partial change is
         * queued, which causes another pass.
         */
        private void checkPartialChange(Anchor anchor)
                throws DataConflictException {
            anchor.checkPartialChange(m_anchorParams);
            if (anchor.fragmentOnPartialChange()) {
                m_fragmenter.add(anchor);
            }
        }
    }/* class _Move */
}
