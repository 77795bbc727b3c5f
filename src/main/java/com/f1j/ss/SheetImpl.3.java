package com.f1j.ss;
import com.f1j.data.DataRangeCollection;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import java.util.HashMap;
import java.util.Map;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
    private class Fragmenter extends Anchor.Fragmenter {
        @Override
        protected void finish() {
            // Sampled before super.finish() runs, so coalescing is decided by the fragments
            // gathered in this pass and not by whatever state that call leaves behind.
            boolean bFragmentedAny = getNumFragments() > 0;

            super.finish();

            if (bFragmentedAny) {
                m_conditionalFormatInfos.coalesce();
            }
        }
    }

    private class _Clear {
        private final int m_nRow1;
        private final int m_nCol1;
        private final int m_nRow2;
        private final int m_nCol2;
        private final boolean m_bDeleteRows;
        private final short m_nClearType;
        private final boolean m_bCreateEmptyCellsIfNeeded;
        private final boolean m_bClearAnchors;
        private final boolean m_bClearForMove;
        private final Anchor.Fragmenter m_fragmenter = new Fragmenter();
        private Anchor m_firstAnchorToDie;
        private Anchor.Params m_anchorParams;

        private _Clear(int nRow1, int nCol1, int nRow2, int nCol2,
                boolean bDeleteRows, short nCheckLockedFlags, short nClearType, boolean bCreateEmptyCellsIfNeeded,
                boolean bClearAnchors, boolean bClearForMove, boolean bFixup) throws AccessDeniedException,
                DataConflictException {
            m_nRow1 = nRow1;
            m_nCol1 = nCol1;
            m_nRow2 = nRow2;
            m_nCol2 = nCol2;
            m_bDeleteRows = bDeleteRows;
            m_nClearType = nClearType;
            m_bCreateEmptyCellsIfNeeded = bCreateEmptyCellsIfNeeded;
            m_bClearAnchors = bClearAnchors;
            m_bClearForMove = bClearForMove;

            boolean bSuspectLeak = true;
            try {
                // Deleting rows is only valid across the full column span 0..32767.
                assert !bDeleteRows || (nCol1 == 0) && (nCol2 == 32767);

                if (bClearAnchors) {
                    m_anchorParams = Anchor.Params.getClearParams(nClearType,
                            SheetImpl.this, nRow1, nCol1, nRow2, nCol2);

                    // Each pass that splits anchors makes fragment() return true, and the range is
                    // rescanned. The hit list from the previous pass is unlinked first, because
                    // the same anchors are collected again.
                    do {
                        if (m_firstAnchorToDie != null) {
                            m_firstAnchorToDie.clearHits();
                            m_firstAnchorToDie = null;
                        }

                        RTree.Iterator iter = m_anchors.getIterator(null,
                                nRow1, nCol1, nRow2, nCol2);

                        try {
                            while (iter.next()) {
                                Anchor anc = (Anchor) iter.get();

                                // During a move, auto-filter anchors are left in place.
                                if (m_bClearForMove && (anc.getType()
                                        == Anchor.eAutoFilter)) {
                                    continue;
                                }

                                if (anc.isContainedBy(nRow1, nCol1, nRow2, nCol2)) {
                                    // In fixup mode, anchors are collected if they move with
                                    // cells, and checkDie is skipped. Otherwise they are collected
                                    // only if they die under this clear type.
                                    if (bFixup ? anc.movesWithCells()
                                            : anc.diesWithCells(nClearType)) {
                                        if (!bFixup) {
                                            anc.checkDie(m_anchorParams);
                                        }

                                        // Anchors are pushed onto the front of a list linked
                                        // through setNextHit. finish() deletes them in the reverse
                                        // of the order they were found, and dispose() unlinks them
                                        // if construction fails.
                                        anc.setNextHit(m_firstAnchorToDie);
                                        m_firstAnchorToDie = anc;
                                    }
                                } else {
                                    // Anchors only partly inside the range are checked and may be
                                    // queued for splitting.
                                    checkPartialChange(anc);
                                }
                            }
                        } finally {
                            iter.release();
                        }
                    } while (m_fragmenter.fragment(nRow1, nCol1, nRow2, nCol2));
                }

                checkLocked(nRow1, nCol1, nRow2, nCol2, nCheckLockedFlags);

                // Checks run in the constructor and all changes run in finish(), so a thrown
                // AccessDeniedException or DataConflictException leaves the sheet untouched. On
                // failure, dispose() unlinks any hit list built so far.
                bSuspectLeak = false;
            } finally {
                if (bSuspectLeak) {
                    dispose();
                }
            }
        }

        private void checkPartialChange(Anchor anc) throws DataConflictException {
            anc.checkPartialChange(m_anchorParams);

            // Splitting is only requested when anchors are being cleared; the partial-change check
            // always runs.
            if (m_bClearAnchors && anc.fragmentOnPartialChange()) {
                m_fragmenter.add(anc);
            }
        }

        private void finish() {
            // Clamped to the sheet's last row so whole-column clears don't loop over empty rows.
            // For example, rows 0..1073741823 on a sheet whose last row is 50 loop only 51 times.
            int nRow2 = m_nRow2;

            // Rows beyond the last row would hit nothing in m_rows, so clamping changes nothing
            // except the loop length.
            if (nRow2 > SheetImpl.this.getRow2()) {
                nRow2 = SheetImpl.this.getRow2();
            }

            boolean bFixRowInfoFormats = false;
            boolean bFixColInfoFormats = false;
            boolean bClearFormat = (m_nClearType & 1) != 0;
            // For a move with protection enabled, cleared cells get the unlocked variant of the
            // default format.
            Format defaultFmt = m_bClearForMove && m_bEnableProtection
                    ? m_book.getDefaultFormat().getUnlockedFormat(m_book)
                    : m_book.getDefaultFormat();

            if (bClearFormat) {
                // A range covering rows 0 to 1073741823 is treated as whole columns, so the column
                // info format is set directly. Any narrower range needs per-cell fixing later.
                if ((m_nRow1 == 0) && (m_nRow2 == 1073741823)) {
                    m_colInfo.setFormat(m_nCol1, m_nCol2, defaultFmt);
                } else {
                    bFixColInfoFormats = true;
                }

                // Likewise, columns 0 to 32767 count as whole rows.
                if ((m_nCol1 == 0) && (m_nCol2 == 32767)) {
                    m_rowInfo.setFormat(m_nRow1, m_nRow2, defaultFmt);
                } else {
                    bFixRowInfoFormats = true;
                }
            }

            int nNewChangeCount = m_book.m_relatedBooks.getNewChangeCount();

            for (int nRow = m_nRow1; nRow <= nRow2; nRow += 1) {
                if (m_bDeleteRows) {
                    deleteRow(nRow);
                    continue;
                }

                Row row = m_rows.get(nRow);

                if (row != null) {
                    // Both low clear-type bits are set. The whole column span is dropped at once,
                    // unless empty cells must carry a non-book default format, such as the
                    // unlocked variant used for moves under protection.
                    if ((((m_nClearType & 3) == 3) && ((defaultFmt
                            == getBookDefaultFormat()) || !m_bCreateEmptyCellsIfNeeded))) {
                        row.clear(m_nCol1, m_nCol2 - m_nCol1 + 1);
                    } else {
                        int nRowCol2 = row.getCell2();

                        if (nRowCol2 > m_nCol2) {
                            nRowCol2 = m_nCol2;
                        }

                        for (int nCol = m_nCol1; nCol <= nRowCol2; nCol++) {
                            Cell cell = row.m_cells[nCol];

                            if (cell != null) {
                                cell.setLastChangeCount(nNewChangeCount);
                                // With the format bit set, the cell is kept and only its format is
                                // reset. Otherwise the value is cleared: a cell with the default
                                // format is removed, a plain cell is cleared in place, and an
                                // extended cell is replaced by a fresh Cell keeping its format.
                                if ((m_nClearType & 1) != 0) {
                                    cell.setFormat(defaultFmt);
                                } else {
                                    Format fmt = cell.getFormat();

                                    if (fmt == defaultFmt) {
                                        row.clear(nCol);
                                    } else if (!cell.isExtendedCell()) {
                                        cell.clearValue();
                                    } else {
                                        row.clear(nCol);
                                        cell = new Cell(SheetImpl.this, fmt);
                                        row.setCell(nCol, cell);
                                    }
                                }

                                // Repeated here because the cell may have just been replaced by a
                                // new Cell that has no change count yet.
                                cell.setLastChangeCount(nNewChangeCount);
                                cell.setHyperlinkFollowed(false);
                            }
                        }
                    }

                    m_rows.shrink(nRow);
                }
            }

            // Where a row or column format differs from defaultFmt, cells holding defaultFmt are
            // created so the cleared area shows defaultFmt rather than the row's or column's own
            // format.
            if (m_bCreateEmptyCellsIfNeeded) {
                if (bFixRowInfoFormats) {
                    RCInfoItem rcii;
                    // Steps one run of identical row info at a time: getLastRC() is the last row
                    // of the current run, clamped to the cleared range.
                    for (int nRow = m_nRow1;
                            nRow <= m_nRow2;
                            nRow = rcii.getLastRC() + 1) {
                        rcii = getRowInfo(nRow);
                        Format rowFmt = rcii.getFormat();

                        if (rowFmt != defaultFmt) {
                            int nRowRow2 = rcii.getLastRC();
                            if (nRowRow2 > m_nRow2) {
                                nRowRow2 = m_nRow2;
                            }
                            createNewValueCells(nRow, m_nCol1, nRowRow2, m_nCol2,
                                    defaultFmt);
                        }
                    }
                }

                if (bFixColInfoFormats) {
                    for (int nCol = m_nCol1; nCol <= m_nCol2;) {
                        RCInfoItem rcii = getColInfo(nCol);
                        Format colFmt = rcii.getFormat();

                        if (colFmt != defaultFmt) {
                            int nColRow2 = rcii.getLastRC();
                            if (nColRow2 > m_nCol2) {
                                nColRow2 = m_nCol2;
                            }
                            createNewValueCells(m_nRow1, nCol, m_nRow2, nColRow2,
                                    defaultFmt);
                        }
                        nCol = rcii.getLastRC() + 1;
                    }
                }
            }

            // Anchors are deleted only after cell contents are cleared.
            for (Anchor anc = m_firstAnchorToDie; anc != null; anc = anc.getNextHit()) {
                anc.deleteAnchor(SheetImpl.this, false);
            }

            m_fragmenter.finish();
            SheetImpl.super.shrink();
            m_book.m_relatedBooks.clearedCells();
            invalidateOrder();
            m_book.scheduleGC();
            // Run last, after anchors, shrinking and order invalidation, over the unclamped row
            // range.
            updateRows(m_nRow1, m_nRow2, false, true);
        }

        private void dispose() {
            AnchorIndex.clearAnchorHits(m_firstAnchorToDie);
            m_anchorParams = null;
        }
    }

    public final BookImpl m_book;
    public final Row.Array m_rows = new Row.Array();
    public RCInfoList m_colInfo;
    public RCInfoList m_rowInfo;
    private _Clear m_clear;
    boolean m_bEnableProtection;
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();
    public final AnchorIndex m_anchors = new AnchorIndex();

    @Override
    public void checkAllowed(int nFlags) throws AccessDeniedException {
        // Throws if any of the given permission flags is not allowed on this sheet.
        if (!isAllowed(nFlags)) {
            throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
        }
    }

    /**
     * Clears anchors too, and is neither a move nor a fixup.
     */
    @Override
    public void clear(int nRow1, int nCol1, int nRow2, int nCol2,
            boolean bDeleteRows, short nCheckLockedFlags, short nClearType,
            boolean bCreateEmptyCellsIfNeeded) throws F1Exception {
        clear(nRow1, nCol1, nRow2, nCol2, bDeleteRows, nCheckLockedFlags,
                nClearType, bCreateEmptyCellsIfNeeded, true, false, false);
    }

    /**
     * The first phase of a two-phase clear: it validates locks and anchors, then changes nothing
     * until finishClear().
     */
    public void prepareForClear(int nRow1, int nCol1, int nRow2, int nCol2,
            boolean bDeleteRows, short nCheckLockedFlags, short nClearType,
            boolean bCreateEmptyCellsIfNeeded) throws AccessDeniedException,
            DataConflictException {
        prepareForClear(nRow1, nCol1, nRow2, nCol2, bDeleteRows,
                nCheckLockedFlags, nClearType, bCreateEmptyCellsIfNeeded,
                true, false, false);
    }

    private void prepareForClear(int nRow1, int nCol1, int nRow2, int nCol2,
            boolean bDeleteRows, short nCheckLockedFlags, short nClearType,
            boolean bCreateEmptyCellsIfNeeded, boolean bClearAnchors,
            boolean bClearForMove, boolean bFixup)
            throws AccessDeniedException, DataConflictException {
        // Only one clear may be pending per sheet. prepareForClear must be matched by finishClear
        // or cleanupClear.
        assert m_clear == null;

        m_clear = new _Clear(nRow1, nCol1, nRow2, nCol2, bDeleteRows,
                nCheckLockedFlags, nClearType, bCreateEmptyCellsIfNeeded,
                bClearAnchors, bClearForMove, bFixup);
    }

    /**
     * Safe to call more than once. It releases anchor hits without touching cells, so it abandons
     * a prepared clear.
     */
    public void cleanupClear() {
        if (m_clear != null) {
            m_clear.dispose();

            m_clear = null;
        }
    }

    private void clear(int nRow1, int nCol1, int nRow2, int nCol2,
            boolean bDeleteRows, short nCheckLockedFlags, short nClearType,
            boolean bCreateEmptyCellsIfNeeded, boolean bClearAnchors,
            boolean bClearForMove, boolean bFixup)
            throws AccessDeniedException, DataConflictException {
        prepareForClear(nRow1, nCol1, nRow2, nCol2, bDeleteRows,
                nCheckLockedFlags, nClearType, bCreateEmptyCellsIfNeeded,
                bClearAnchors, bClearForMove, bFixup);

        finishClear();
    }

    /**
     * cleanupClear runs in finally, so m_clear is reset even if finish() throws.
     */
    public void finishClear() {
        assert m_clear != null;

        try {
            m_clear.finish();
        } finally {
            cleanupClear();
        }
    }

    private void fixupEverything(BookImpl SrcBook, int nRow1Src, int nCol1Src,
            int nRow2Src, int nCol2Src, int iSheetSrc, int nTypeSrc,
            BookImpl DstBook, int nRow1Dst, int nCol1Dst, int nRow2Dst,
            int nCol2Dst, int iSheetDst, int nTypeDst, int nDeltaRC,
            boolean updateCalcEngine_dataRangeCollection) {
        // The calc engine is updated only when the flag is set. The data range collection is
        // always fixed up when present, with the flag passed on.
        if (m_book.getCalcEngine() != null && updateCalcEngine_dataRangeCollection) {
            m_book.getCalcEngine().fixup(SrcBook, nRow1Src, nCol1Src,
                    nRow2Src, nCol2Src, iSheetSrc, nTypeSrc, DstBook,
                    nRow1Dst, nCol1Dst, nRow2Dst, nCol2Dst, iSheetDst, nTypeDst,
                    nDeltaRC);
        }

        DataRangeCollection drc = getDataRangeCollection();
        if (drc != null) {
            drc.fixup(SrcBook, nRow1Src, nCol1Src, nRow2Src, nCol2Src,
                    iSheetSrc, nTypeSrc, DstBook, nRow1Dst, nCol1Dst, nRow2Dst,
                    nCol2Dst, iSheetDst, nTypeDst, nDeltaRC,
                    updateCalcEngine_dataRangeCollection);
        }
    }

    /**
     * True only for merged-cell areas that overlap the range without lying fully inside it, so
     * that the range would cut them.
     */
    public boolean hasIntersectingMergedCells(int nRow1, int nCol1, int nRow2,
            int nCol2) {
        for (Anchor anc = m_anchors.getAnchorsLinkedList(Anchor.eMergedCell,
                nRow1, nCol1, nRow2, nCol2); anc != null;
                anc = anc.getNextHit()) {
            if (!anc.isContainedBy(nRow1, nCol1, nRow2, nCol2) && anc.intersects(
                    nRow1, nCol1, nRow2, nCol2)) {
                return true;
            }
        }

        return false;
    }

    private class _CopyRange {
        private TArea m_dst;
        private Sheet m_ss;
        private TAreaConst m_src;
        private Sheet m_cs;
        private boolean m_bEnlargeSingleCellRange;
        private short m_what;
        private boolean m_bCutPasteAcrossSheets;
        private final boolean m_isCopyForMove;
        private final boolean m_bRetainUnlockedCells;
        private final Anchor.Fragmenter m_fragmenter = new Fragmenter();
        private Anchor m_firstDeleteAnchor;
        private Anchor m_firstCopyAnchor;
        private Anchor m_firstMoveAnchor;
        private Anchor.Params m_anchorParams;
        private Map<CalcFormula, TAreaConst> m_arrayFormulas = new HashMap<>();

        private _CopyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs,
                short nCheckLockedFlags, boolean bEnlargeSingleCellRange,
                short what, boolean bCutPasteAcrossSheets, boolean isCopyForMove,
                boolean bRetainUnlockedCells) throws AccessDeniedException,
                DataConflictException, SelectionException {
            // A copy made for a move may only carry flag 4.
            assert !isCopyForMove || (what == 4);

            m_dst = new TArea(dst);
            m_ss = ss;
            m_src = src;
            m_cs = cs;
            m_bEnlargeSingleCellRange = bEnlargeSingleCellRange;
            m_what = what;
            m_bCutPasteAcrossSheets = bCutPasteAcrossSheets;
            m_isCopyForMove = isCopyForMove;
            m_bRetainUnlockedCells = bRetainUnlockedCells;

            boolean bSuspectLeak = true;

            try {
                checkCanCopy();
                checkLocked(dst.getRow1(), dst.getCol1(), dst.getRow2(),
                        dst.getCol2(), nCheckLockedFlags);

                SheetImpl srcImpl = (SheetImpl) ss;
                short nDiesFlags = 0;

                if ((m_what & 4) != 0) {
                    nDiesFlags |= 1;

                    // A single cell pasted onto a merged area that exactly equals the target drops
                    // flag 4 and its die flag, so that merged area survives the paste.
                    if (src.isSingleCell()) {
                        Cell tgtLeftCell = getCell(dst.getRow1(), dst.getCol1());
                        Cell tgtRightCell = getCell(dst.getRow2(), dst.getCol2());

                        if ((tgtLeftCell != null)
                                && (tgtRightCell != null)
                                && tgtLeftCell.getFormat().isMergedCell()
                                && tgtRightCell.getFormat().isMergedCell()) {
                            RTree.Iterator iter = getMergedCellsIterator(
                                    dst.getRow1(), dst.getCol1(), dst.getRow2(),
                                    dst.getCol2());
                            try {
                                AreaAnchor mca = (AreaAnchor) iter.getNext();
                                if (mca != null) {
                                    if (mca.equals(dst)) {
                                        m_what &= (~4);
                                        nDiesFlags &= (~1);
                                    }
                                }
                            } finally {
                                iter.release();
                            }
                        }
                    }
                }

                // Flags 1 or 2 in m_what make anchors with die flags 2 and 4 eligible to die.
                if ((m_what & 3) != 0) {
                    nDiesFlags |= 6;
                }

                // Copies made for a move skip anchor handling entirely.
                if (!m_isCopyForMove) {
                    m_anchorParams = Anchor.Params.getCopyParams(m_what,
                            srcImpl, src.getRow1(), src.getCol1(),
                            src.getRow2(), src.getCol2(), SheetImpl.this,
                            dst.getRow1(), dst.getCol1(), m_bCutPasteAcrossSheets);

                    do {
                        clearAnchors();

                        // On the same sheet, one iterator covers both source and target. Cut-paste
                        // across sheets never takes this path.
                        if (srcImpl == SheetImpl.this) {
                            assert !m_bCutPasteAcrossSheets;

                            RTree.Iterator iter = m_anchors.getIterator(null,
                                    src, dst);
                            try {
                                while (iter.next()) {
                                    Anchor anc = (Anchor) iter.get();
                                    boolean bCopiedContained = anc.isContainedBy(
                                            src.getRow1(), src.getCol1(),
                                            src.getRow2(), src.getCol2());
                                    boolean bCopiedIntoContained = anc.isContainedBy(
                                            dst.getRow1(), dst.getCol1(),
                                            dst.getRow2(), dst.getCol2());

                                    // so we intersect with src
                                    boolean bIntercsctSrc = !bCopiedContained
                                            && anc.intersects(src.getRow1(),
                                            src.getCol1(), src.getRow2(),
                                            src.getCol2());
                                    // or, failing that, with the target
                                    boolean bIntercsctDst = !bIntercsctSrc
                                            && !bCopiedIntoContained
                                            && anc.intersects(dst.getRow1(),
                                            dst.getCol1(), dst.getRow2(),
                                            dst.getCol2());
                                    if (bIntercsctSrc || bIntercsctDst) {
                                        checkPartialChange(anc);
                                    }

                                    // Protected anchors still get the partial-change check but are
                                    // never copied, moved or deleted.
                                    if (anc.isProtected()) {
                                        continue;
                                    }

                                    boolean bCopies = bCopiedContained
                                            && anc.copiesWithCells(m_what);
                                    boolean bDies = anc.diesWithCells(nDiesFlags)
                                            && bCopiedIntoContained;

                                    if (bCopies) {
                                        anc.checkCopy(m_anchorParams);

                                        // An anchor inside the source that also dies in the target
                                        // goes on the move list. Otherwise it goes on the copy or
                                        // delete list.
                                        if (bDies) {
                                            anc.checkDie(m_anchorParams);

                                            anc.setNextHit(m_firstMoveAnchor);
                                            m_firstMoveAnchor = anc;
                                        } else {
                                            anc.setNextHit(m_firstCopyAnchor);
                                            m_firstCopyAnchor = anc;
                                        }
                                    } else if (bDies) {
                                        anc.checkDie(m_anchorParams);

                                        anc.setNextHit(m_firstDeleteAnchor);
                                        m_firstDeleteAnchor = anc;
                                    }
                                }
                            } finally {
                                iter.release();
                            }
                        } else {
                            RTree.Iterator srcIter = srcImpl.m_anchors.getIterator(
                                    null, src);
                            try {
                                while (srcIter.next()) {
                                    Anchor anc = (Anchor) srcIter.get();
                                    if (anc.isContainedBy(src.getRow1(),
                                            src.getCol1(), src.getRow2(),
                                            src.getCol2())) {
                                        // For cut-paste across sheets, only anchors that move with
                                        // cells are copied, and they must also pass checkMove.
                                        if (!anc.isProtected()
                                                && anc.copiesWithCells(m_what)
                                                && (!m_bCutPasteAcrossSheets
                                                || anc.movesWithCells())) {
                                            anc.checkCopy(m_anchorParams);

                                            if (m_bCutPasteAcrossSheets) {
                                                anc.checkMove(m_anchorParams);
                                            }

                                            anc.setNextHit(m_firstCopyAnchor);
                                            m_firstCopyAnchor = anc;
                                        }
                                    } else {
                                        checkPartialChange(anc);
                                    }
                                }
                            } finally {
                                srcIter.release();
                            }

                            RTree.Iterator dstIter = m_anchors.getIterator(null,
                                    dst);
                            try {
                                while (dstIter.next()) {
                                    Anchor anc = (Anchor) dstIter.get();

                                    // Target anchors fully inside the range may die. Protected or
                                    // partly overlapping ones get the partial-change check
                                    // instead.
                                    if (!anc.isProtected()
                                            && anc.isContainedBy(dst.getRow1(),
                                            dst.getCol1(), dst.getRow2(),
                                            dst.getCol2())) {
                                        if (anc.diesWithCells(nDiesFlags)) {
                                            anc.checkDie(m_anchorParams);

                                            anc.setNextHit(m_firstDeleteAnchor);
                                            m_firstDeleteAnchor = anc;
                                        }
                                    } else {
                                        checkPartialChange(anc);
                                    }
                                }
                            } finally {
                                dstIter.release();
                            }
                        }
                    } while (m_fragmenter.fragment(src, dst));
                }

                bSuspectLeak = false;
            } finally {
                if (bSuspectLeak) {
                    dispose();
                }
            }
        }

        /**
         * Unlinks all three hit lists before a rescan, because the same anchors are collected
         * again.
         */
        private void clearAnchors() {
            if (m_firstDeleteAnchor != null) {
                m_firstDeleteAnchor.clearHits();
                m_firstDeleteAnchor = null;
            }

            if (m_firstCopyAnchor != null) {
                m_firstCopyAnchor.clearHits();
                m_firstCopyAnchor = null;
            }

            if (m_firstMoveAnchor != null) {
                m_firstMoveAnchor.clearHits();
                m_firstMoveAnchor = null;
            }
        }

        private void checkPartialChange(Anchor anc) throws DataConflictException {
            anc.checkPartialChange(m_anchorParams);

            if (anc.fragmentOnPartialChange()) {
                m_fragmenter.add(anc);
            }
        }

        private void checkCanCopy() throws DataConflictException, SelectionException {
            assert m_src != null;
            assert m_dst != null;

            // Overlapping copies on the same sheet are allowed when sizes differ only if the
            // target is offset by whole multiples of the source size. For example, a 2-row source
            // at rows 2..3 allows a target at row 6 (offset 4) but throws at row 5 (offset 3).
            if (m_ss == SheetImpl.this) {
                if (m_src.intersects(m_dst)) {
                    if ((m_src.getNrCols() != m_dst.getNrCols()) || (m_src.getNrRows()
                            != m_dst.getNrRows())) {
                        if (((m_dst.getRow1() - m_src.getRow1())
                                % m_src.getNrRows() != 0) || ((m_dst.getCol1()
                                - m_src.getCol1()) % m_src.getNrCols() != 0)) {
                            throw new SelectionException(SelectionException.eCopyPasteOverlap);
                        }
                    }

                    // An overlapping source that holds an array formula is refused, since pasting
                    // would split it.
                    if (containsArrayFormula(m_src.getRow1(), m_src.getCol1(),
                            m_src.getRow2(), m_src.getCol2())) {
                        throw new DataConflictException(DataConflictException.ePartialArrayFormula);
                    }
                }
            }
        }
    }
}
