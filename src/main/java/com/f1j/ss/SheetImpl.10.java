package com.f1j.ss;
import com.obvivio.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
    private _Move m_move;
    public final BookImpl m_book;
    int m_nSheet;
    boolean m_bEnableProtection;
    HdrNames m_rowNames = new HdrNames();
    HdrNames m_colNames = new HdrNames();
    public RCInfoList m_rowInfo;
    public RCInfoList m_colInfo;
    public final Row.Array m_rows = new Row.Array();
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();
    public final AnchorIndex m_anchors = new AnchorIndex();
    public final AnchorIndex m_anchorsEx = new AnchorIndex();

    /**
     * State of a pending move of a cell block, together with the anchors
     * that have to follow it.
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

        private _Move(int nFirstSrcRow, int nFirstSrcCol, int nLastSrcRow, int nLastSrcCol, int nRowOffset,
                int nColOffset, boolean bInserting, boolean bDeleting, boolean bFixupFormulas,
                boolean bRetainUnlockedCells, int iFixupFlags) throws DataConflictException {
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
            m_finished = false;
        }

        private void finish() throws AccessDeniedException, DataConflictException {
            if (m_finished) {
                return;
            }
            // An empty source, where first is past last, changes nothing.
            if (this.m_nFirstSrcRow <= this.m_nLastSrcRow && this.m_nFirstSrcCol <= this.m_nLastSrcCol) {
                boolean bRowsMoved = m_nRowOffset != 0;
                boolean bColsMoved = m_nColOffset != 0;
                // source bounds before they are clamped to the sheet
                int nFirstSrcRow = this.m_nFirstSrcRow;
                int nLastSrcRow = this.m_nLastSrcRow;
                int nFirstSrcCol = this.m_nFirstSrcCol;
                int nLastSrcCol = this.m_nLastSrcCol;
                int nFirstDstRow = this.m_nFirstSrcRow + m_nRowOffset;
                int nLastDstRow = this.m_nLastSrcRow + m_nRowOffset;
                int nFirstDstCol = this.m_nFirstSrcCol + m_nColOffset;
                int nLastDstCol = this.m_nLastSrcCol + m_nColOffset;
                if (this.m_nFirstSrcRow < 0) {
                    this.m_nFirstSrcRow = 0;
                }
                if (this.m_nLastSrcRow > 1073741823) {
                    this.m_nLastSrcRow = 1073741823;
                }
                if (this.m_nFirstSrcCol < 0) {
                    this.m_nFirstSrcCol = 0;
                }
                if (this.m_nLastSrcCol > 32767) {
                    this.m_nLastSrcCol = 32767;
                }
                TArea srcArea = new TArea(this.m_nFirstSrcRow, this.m_nFirstSrcCol, this.m_nLastSrcRow, this.m_nLastSrcCol);
                TArea dstArea = new TArea(nFirstDstRow, nFirstDstCol, nLastDstRow, nLastDstCol);
                // Taken before growRows, so only rows that already exist count as source.
                int rowCount = SheetImpl.this.getRowCount();
                // whole columns shifted sideways / whole rows shifted vertically
                int wholeColsMove = this.m_nFirstSrcRow == 0 && this.m_nLastSrcRow == 1073741823 && m_nColOffset != 0 ? 1 : 0;
                int wholeRowsMove = this.m_nFirstSrcCol == 0 && this.m_nLastSrcCol == 32767 && m_nRowOffset != 0 ? 1 : 0;
                try {
                    for (Anchor anchor = this.m_firstFloat; anchor != null; anchor = anchor.getNextHit()) {
                        // When moving toward lower indexes, the smaller of source and destination
                        // start is passed. For example, first row 10 with offset -3 passes 7. This
                        // runs before any cell moves, so it sees the layout from before the move.
                        Debug.verify(anchor.prepareForFixup(bRowsMoved, bColsMoved,
                                m_nRowOffset < 0 ? this.m_nFirstSrcRow + m_nRowOffset : this.m_nFirstSrcRow,
                                m_nColOffset < 0 ? this.m_nFirstSrcCol + m_nColOffset : this.m_nFirstSrcCol));
                    }
                    for (Anchor anchor = this.m_firstMoveToTop; anchor != null; anchor = anchor.getNextHit()) {
                        if (anchor.floatsOverCells()) {
                            // Move-to-top anchors are prepared at the destination start, since
                            // they are later cropped to it.
                            Debug.verify(anchor.prepareForFixup(bRowsMoved, bColsMoved, this.m_nFirstSrcRow + m_nRowOffset,
                                    this.m_nFirstSrcCol + m_nColOffset));
                        }
                    }
                    for (Anchor anchor = this.m_firstMove; anchor != null; anchor = anchor.getNextHit()) {
                        // Only floating anchors that do not stretch with cells along a moved axis
                        // need to be repositioned.
                        if (anchor.floatsOverCells()
                                && (bRowsMoved && !anchor.sizesWithCells(false) || bColsMoved && !anchor.sizesWithCells(true))) {
                            Debug.verify(anchor.prepareForFixup(bRowsMoved, bColsMoved, this.m_nFirstSrcRow, this.m_nFirstSrcCol));
                        }
                    }
                    // clear the part of the destination that the source does not cover
                    for (TArea area : dstArea.subtract(srcArea)) {
                        SheetImpl.this.clear(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
                                area.isWholeRows(), (short) 6, (short) 7, false, false, true, false);
                    }
                    // Rows at or beyond the count taken before growRows hold no data, so the loop
                    // skips them. If no source row exists, nothing is moved.
                    if (srcArea.getRow2() >= rowCount) {
                        srcArea.setRow2(rowCount - 1);
                    }
                    if (srcArea.getRow2() >= srcArea.getRow1()) {
                        // The last destination row must exist before rows are set or initialized
                        // past the current end.
                        SheetImpl.this.growRows(srcArea.getRow2() + m_nRowOffset);
                        int rowStep = 1;
                        int colStep = 1;
                        // walk against the move direction so no source is overwritten before it is moved
                        if (m_nColOffset > 0) {
                            srcArea.switchCols();
                            // For example, moving rows 2..4 down by 1 starts at row 4, which goes
                            // to 5, then row 3 goes to 4.
                            colStep = -1;
                        }
                        if (m_nRowOffset > 0) {
                            srcArea.switchRows();
                            rowStep = -1;
                        }
                        int nRow = srcArea.getRow1();
                        while (true) {
                            Row row = SheetImpl.this.getRow(nRow);
                            // The whole Row object is moved. The source slot is emptied before the
                            // destination is set, so a row is never held in two slots.
                            if (wholeRowsMove != 0) {
                                SheetImpl.this.setRow(nRow, null);
                                SheetImpl.this.setRow(nRow + m_nRowOffset, row);
                            } else if (m_nRowOffset == 0) {
                                if (row != null) {
                                    row.move(this.m_nFirstSrcCol, this.m_nFirstSrcCol + m_nColOffset,
                                            this.m_nLastSrcCol - this.m_nFirstSrcCol + 1);
                                    row.shrink();
                                }
                            } else {
                                // -1 marks a missing source row, which sends it to the branch that
                                // only clears the destination span.
                                int nLastCol = -1;
                                if (row != null) {
                                    nLastCol = this.m_nLastSrcCol;
                                    // Columns past the row's last cell hold nothing to move.
                                    if (nLastCol > row.getCell2()) {
                                        nLastCol = row.getCell2();
                                    }
                                }
                                if (nLastCol >= this.m_nFirstSrcCol) {
                                    Row dstRow = SheetImpl.this.initRow(nRow + m_nRowOffset);
                                    dstRow.growCells(nLastCol + m_nColOffset);
                                    int nCol = srcArea.getCol1();
                                    int nEndCol = srcArea.getCol2();
                                    while (true) {
                                        Cell cell = row.getCell(nCol);
                                        if (cell != null) {
                                            row.setCell(nCol, null);
                                            dstRow.setCell(nCol + m_nColOffset, cell);
                                        } else {
                                            // An empty source cell still clears its destination,
                                            // so old contents do not survive under the moved
                                            // block.
                                            dstRow.clear(nCol + m_nColOffset);
                                        }
                                        if (nCol == nEndCol) {
                                            break;
                                        }
                                        nCol += colStep;
                                    }
                                } else {
                                    Row dstRow = SheetImpl.this.getRow(nRow + m_nRowOffset);
                                    if (dstRow != null) {
                                        dstRow.clear(this.m_nFirstSrcCol + m_nColOffset,
                                                this.m_nLastSrcCol - this.m_nFirstSrcCol + 1);
                                    }
                                }
                                // Both slots may now hold empty rows.
                                SheetImpl.this.m_rows.shrink(nRow);
                                SheetImpl.this.m_rows.shrink(nRow + m_nRowOffset);
                            }
                            if (nRow == srcArea.getRow2()) {
                                // The sheet is shrunk once, after the last row, not after each
                                // row.
                                SheetImpl.super.shrink();
                                break;
                            }
                            nRow += rowStep;
                        }
                    }
                    if (wholeRowsMove != 0) {
                        SheetImpl.this.m_rowNames.move(this.m_nFirstSrcRow, this.m_nFirstSrcRow + m_nRowOffset,
                                this.m_nLastSrcRow - this.m_nFirstSrcRow + 1);
                        SheetImpl.this.m_rowNames.shrink();
                        SheetImpl.this.m_rowInfo.move(this.m_nFirstSrcRow + m_nRowOffset, this.m_nFirstSrcRow,
                                this.m_nLastSrcRow - this.m_nFirstSrcRow + 1);
                    }
                    if (wholeColsMove != 0) {
                        SheetImpl.this.m_colNames.move(this.m_nFirstSrcCol, this.m_nFirstSrcCol + m_nColOffset,
                                this.m_nLastSrcCol - this.m_nFirstSrcCol + 1);
                        SheetImpl.this.m_colNames.shrink();
                        SheetImpl.this.m_colInfo.move(this.m_nFirstSrcCol + m_nColOffset, this.m_nFirstSrcCol,
                                this.m_nLastSrcCol - this.m_nFirstSrcCol + 1);
                    }
                    // srcArea was clipped to the row count and possibly reversed above. It is
                    // reset to the full clamped source for the steps below and for the redraw.
                    srcArea.set(this.m_nFirstSrcRow, this.m_nFirstSrcCol, this.m_nLastSrcRow, this.m_nLastSrcCol);
                    if (m_bInserting) {
                        // inserted cells take the formats of the row or column before them
                        int copyFormats = 0;
                        TArea insertedArea = new TArea(this.m_nFirstSrcRow, this.m_nFirstSrcCol, this.m_nLastSrcRow,
                                this.m_nLastSrcCol);
                        TArea formatArea = new TArea(insertedArea);
                        // Only the newly opened rows or columns get formats. Inserting 3 rows at
                        // row 5 copies row 4's formats into rows 5 to 7. Nothing is copied when
                        // inserting at row or column 0, because there is nothing before it.
                        if (m_nRowOffset != 0) {
                            if (this.m_nFirstSrcRow != 0) {
                                formatArea.setRows(this.m_nFirstSrcRow - 1, this.m_nFirstSrcRow - 1);
                                insertedArea.setRow2(this.m_nFirstSrcRow + m_nRowOffset - 1);
                                copyFormats = 1;
                            }
                        } else if (this.m_nFirstSrcCol != 0) {
                            formatArea.setCols(this.m_nFirstSrcCol - 1, this.m_nFirstSrcCol - 1);
                            insertedArea.setCol2(this.m_nFirstSrcCol + m_nColOffset - 1);
                            copyFormats = 1;
                        }
                        if (copyFormats != 0) {
                            try {
                                SheetImpl.this.copyRange(insertedArea, SheetImpl.this, formatArea, null, (short) 0, false,
                                        (short) 4, false, true, null);
                            } catch (SelectionException e) {
                                // The copy is within this sheet. A selection failure here is
                                // treated as an internal error, not reported to the caller.
                                throw new F1InternalError(e);
                            }
                            BorderFixer fixer = new BorderFixer(SheetImpl.this, insertedArea, m_nRowOffset != 0);
                            try {
                                fixer.changeFormats(false, false);
                            } catch (F1Exception e) {
                                Debug.logExceptionAndAssert(e,
                                        "changeFormats should never throw an Exception in the context of fixing up borders");
                            }
                        }
                    } else if (!m_bDeleting && SheetImpl.this.m_bEnableProtection && m_bRetainUnlockedCells) {
                        for (TArea area : srcArea.subtract(dstArea)) {
                            SheetImpl.this.clear(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
                                    area.isWholeRows(), (short) 0, (short) 7, true, false, true, false);
                        }
                    }
                    // Each anchor is taken out of the sheet's index before its bounds change and
                    // put back afterwards. The test for fixup matches the one used when it was
                    // prepared.
                    for (Anchor anchor = this.m_firstMove; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.deleteAnchor(SheetImpl.this, true);
                        anchor.offset(m_nRowOffset, m_nColOffset);
                        if (anchor.floatsOverCells()
                                && (bRowsMoved && !anchor.sizesWithCells(false) || bColsMoved && !anchor.sizesWithCells(true))) {
                            anchor.fixup(bRowsMoved, bColsMoved, nFirstDstRow, nFirstDstCol);
                        }
                        anchor.insertAnchor(SheetImpl.this, true);
                    }
                    // Size, replicate, collapse, move-to-top and move-and-size lists are only
                    // expected for inserts or deletes, as the asserts below state.
                    assert this.m_firstSize == null || m_bInserting || m_bDeleting;
                    for (Anchor anchor = this.m_firstSize; anchor != null; anchor = anchor.getNextHit()) {
                        assert !anchor.replicatesWithCells(getCellAxis());
                        anchor.deleteAnchor(SheetImpl.this, true);
                        // The condition groups as (m_bDeleting && bColsMoved), so every other case
                        // tests rows. When columns are deleted with source starting at 8 and
                        // offset -3, an anchor ending at column 7 is cropped to end at 4; any
                        // other anchor has its size changed by the offset.
                        if (m_bDeleting && bColsMoved ? anchor.getCol2() < this.m_nFirstSrcCol
                                : anchor.getRow2() < this.m_nFirstSrcRow) {
                            if (bColsMoved) {
                                anchor.cropRight(nFirstDstCol - 1);
                            } else {
                                anchor.cropBottom(nFirstDstRow - 1);
                            }
                        } else {
                            anchor.addSize(m_nRowOffset, m_nColOffset);
                        }
                        anchor.insertAnchor(SheetImpl.this, true);
                    }
                    assert this.m_firstReplicateDownward == null || m_bInserting;
                    for (Anchor anchor = this.m_firstReplicateDownward; anchor
                            != null; anchor = anchor.getNextHit()) {
                        assert bColsMoved ? anchor.getCol2() == anchor.getCol1()
                                : anchor.getRow2() == anchor.getRow1();
                        // One copy is made per inserted row or column. An offset of 3 places
                        // copies at +3, +2 and +1.
                        for (int n = bColsMoved ? m_nColOffset : m_nRowOffset; n > 0; n--) {
                            Anchor copy = anchor.replicate(getCellAxis(), false);
                            copy.offset(bColsMoved ? 0 : n, bColsMoved ? n : 0);
                            copy.insertAnchor(SheetImpl.this, false);
                        }
                    }
                    assert this.m_firstReplicateUpward == null || m_bInserting;
                    for (Anchor anchor = this.m_firstReplicateUpward; anchor != null; anchor = anchor.getNextHit()) {
                        assert bColsMoved ? anchor.getCol2() == anchor.getCol1()
                                : anchor.getRow2() == anchor.getRow1();
                        assert !anchor.floatsOverCells();
                        // The anchor itself moves past the inserted span. Its copies then fill the
                        // span behind it: with an offset of 3, they go at -3, -2 and -1 from its
                        // new place.
                        anchor.offset(m_nRowOffset, m_nColOffset);
                        for (int n = bColsMoved ? -m_nColOffset : -m_nRowOffset; n < 0; n++) {
                            Anchor copy = anchor.replicate(getCellAxis(), true);
                            copy.offset(bColsMoved ? 0 : n, bColsMoved ? n : 0);
                            copy.insertAnchor(SheetImpl.this, false);
                        }
                    }
                    assert this.m_firstCollapse == null || m_bDeleting;
                    for (Anchor anchor = this.m_firstCollapse; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.deleteAnchor(SheetImpl.this, true);
                        // Both edges are cropped against the same boundary.
                        if (bColsMoved) {
                            anchor.cropLeft(nFirstDstCol);
                            anchor.cropRight(nFirstDstCol - 1);
                        } else {
                            anchor.cropTop(nFirstDstRow);
                            anchor.cropBottom(nFirstDstRow - 1);
                        }
                        anchor.insertAnchor(SheetImpl.this, true);
                    }
                    assert this.m_firstMoveToTop == null || m_bDeleting;
                    for (Anchor anchor = this.m_firstMoveToTop; anchor != null; anchor = anchor.getNextHit()) {
                        assert !anchor.sizesWithCells(bColsMoved);
                        anchor.deleteAnchor(SheetImpl.this, true);
                        if (bColsMoved) {
                            anchor.cropLeft(nFirstDstCol);
                        } else {
                            anchor.cropTop(nFirstDstRow);
                        }
                        if (anchor.floatsOverCells()) {
                            anchor.fixup(bRowsMoved, bColsMoved, nFirstDstRow, nFirstDstCol);
                        }
                        anchor.insertAnchor(SheetImpl.this, true);
                    }
                    assert this.m_firstMoveAndSize == null || m_bDeleting;
                    for (Anchor anchor = this.m_firstMoveAndSize; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.deleteAnchor(SheetImpl.this, true);
                        anchor.offset(m_nRowOffset, m_nColOffset);
                        if (bColsMoved) {
                            anchor.cropLeft(nFirstDstCol);
                        } else {
                            anchor.cropTop(nFirstDstRow);
                        }
                        anchor.insertAnchor(SheetImpl.this, true);
                    }
                    for (Anchor anchor = this.m_firstFloat; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.deleteAnchor(SheetImpl.this, true);
                        anchor.fixup(bRowsMoved, bColsMoved, nFirstDstRow, nFirstDstCol);
                        anchor.insertAnchor(SheetImpl.this, true);
                    }
                    // These anchors are only removed. This runs after every list that reinserts
                    // anchors.
                    for (Anchor anchor = this.m_firstDelete; anchor != null; anchor = anchor.getNextHit()) {
                        anchor.deleteAnchor(SheetImpl.this, false);
                    }
                    // The insert flag is 128 and the delete flag is 1, combined with the caller's
                    // flags. (a | b) != 0 is true only when some offset is nonzero.
                    if (m_bFixupFormulas && (m_nRowOffset | m_nColOffset) != 0) {
                        SheetImpl.this.fixupEverything(SheetImpl.this.m_book, SheetImpl.this.m_nSheet, nFirstSrcRow,
                                nFirstSrcCol, SheetImpl.this.m_nSheet, nLastSrcRow, nLastSrcCol,
                                SheetImpl.this.m_book, SheetImpl.this.m_nSheet, nFirstSrcRow + m_nRowOffset,
                                nFirstSrcCol + m_nColOffset, SheetImpl.this.m_nSheet, nLastSrcRow + m_nRowOffset,
                                nLastSrcCol + m_nColOffset,
                                (m_bInserting ? 128 : 0) | (m_bDeleting ? 1 : 0) | m_iFixupFlags, true);
                    }
                } finally {
                    // This runs on success and on failure: the hit lists are unlinked and the
                    // book's error cleanup always happens.
                    m_fragmenter.finish();
                    dispose();
                    SheetImpl.this.m_book.cleanupAfterError();
                }
                // Whole-row or whole-column moves repaint everything. Otherwise only the source
                // rows and the clamped destination rows are updated.
                if ((wholeRowsMove | wholeColsMove) != 0) {
                    SheetImpl.this.invalidateAll(false, true);
                } else {
                    SheetImpl.this.updateRows(srcArea.getRow1(), srcArea.getRow2(), false, true);
                    srcArea.add(m_nRowOffset, m_nColOffset);
                    srcArea.constrain();
                    SheetImpl.this.updateRows(srcArea.getRow1(), srcArea.getRow2(), false, true);
                }
                SheetImpl.this.invalidateOrder();
                SheetImpl.this.m_book.m_relatedBooks.clearedCells();
                SheetImpl.this.m_book.scheduleGC();
                assert SheetImpl.this.m_anchors.assertValid();
                assert SheetImpl.this.m_anchorsEx.assertValid();
                return;
            }
        }

        /**
         * Called both from finish and from cleanupMove, so it runs twice on the normal path.
         */
        private void dispose() {
            AnchorIndex.clearAnchorHits(m_firstMove);
            AnchorIndex.clearAnchorHits(m_firstSize);
            AnchorIndex.clearAnchorHits(m_firstReplicateDownward);
            AnchorIndex.clearAnchorHits(m_firstReplicateUpward);
            AnchorIndex.clearAnchorHits(m_firstDelete);
            AnchorIndex.clearAnchorHits(m_firstCollapse);
            AnchorIndex.clearAnchorHits(m_firstMoveToTop);
            AnchorIndex.clearAnchorHits(m_firstMoveAndSize);
            AnchorIndex.clearAnchorHits(m_firstFloat);
            m_anchorParams = null;
        }
    }

    /**
     * Only one move may be pending per sheet. Each prepareForMove must be followed by finishMove
     * or cleanupMove.
     */
    public void prepareForMove(int nFirstSrcRow, int nFirstSrcCol, int nLastSrcRow, int nLastSrcCol, int nRowOffset,
            int nColOffset, boolean bInserting, boolean bDeleting, boolean bFixupFormulas,
            boolean bRetainUnlockedCells, int iFixupFlags) throws DataConflictException {
        assert m_move == null;
        m_move = new _Move(nFirstSrcRow, nFirstSrcCol, nLastSrcRow, nLastSrcCol, nRowOffset, nColOffset, bInserting,
                bDeleting, bFixupFormulas, bRetainUnlockedCells, iFixupFlags);
    }

    public void cleanupMove() {
        if (m_move != null) {
            m_move.dispose();
            m_move = null;
        }
    }

    /**
     * Does prepareForMove and finishMove in one call.
     */
    public void move(int nFirstSrcRow, int nFirstSrcCol, int nLastSrcRow, int nLastSrcCol, int nRowOffset,
            int nColOffset, boolean bInserting, boolean bDeleting, boolean bFixupFormulas,
            boolean bRetainUnlockedCells, int iFixupFlags) throws AccessDeniedException, DataConflictException {
        prepareForMove(nFirstSrcRow, nFirstSrcCol, nLastSrcRow, nLastSrcCol, nRowOffset, nColOffset, bInserting,
                bDeleting, bFixupFormulas, bRetainUnlockedCells, iFixupFlags);
        finishMove();
    }

    /**
     * m_move is cleared even if finish throws, so a later prepareForMove is allowed.
     */
    public void finishMove() throws AccessDeniedException, DataConflictException {
        assert m_move != null;
        try {
            m_move.finish();
        } finally {
            cleanupMove();
        }
    }

    /**
     * Does nothing when formats is null or empty, or tacs is null. All areas go into one Region
     * added to the info.
     */
    private void addConditionalFormats(ConditionalFormat[] formats, TAreaConst[] tacs) {
        if (formats != null && formats.length != 0 && tacs != null) {
            // reuse an existing info with the same formats, if any
            ConditionalFormatInfo info = null;
            int conditionalFormatInfoCount = getConditionalFormatInfoCount();
            for (int i = 0; i < conditionalFormatInfoCount; i++) {
                ConditionalFormatInfo conditionalFormatInfo = getConditionalFormatInfo(i);
                // Equal formats share one info instead of creating a second one.
                if (conditionalFormatInfo.equals(formats)) {
                    info = conditionalFormatInfo;
                    break;
                }
            }
            if (info == null) {
                info = ConditionalFormatInfo.create(this);
                for (ConditionalFormat format : formats) {
                    info.add(format);
                }
                m_conditionalFormatInfos.add(info);
            }
            Region region = new Region();
            for (TAreaConst tac : tacs) {
                region.add(tac);
            }
            info.add(region);
            return;
        }
    }
}
