package com.f1j.ss;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataSet;
import com.f1j.data.SharedDataSet;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientTextbox;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.FormatImpl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.LSize;
import com.f1j.impl.paint.RTree;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.io.DataIO;
import com.f1j.io.StringDataIO;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.filter.DataFilter;
import com.f1j.ss.filter.RWDataFilter;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.hyperlink.RWHyperlink;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.matrix.SheetInfo;
import com.f1j.ss.matrix.SheetPropertiesImpl;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.pivot.RWPivotRange;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.ReportRangeCollectionImpl;
import com.f1j.ss.report.functions.SheetProperties;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyStrategy;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.Obj;
import com.f1j.util.ObjectArray;
import com.f1j.util.OnDemandFactory;
import com.f1j.util.ParseConstants;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.Shared;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.SharedObjEx;
import com.f1j.util.SharedWithClient;
import com.f1j.util.StringParser;
import com.f1j.util.TextConverter;
import com.f1j.util.UnsupportedFeatureException;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;
import com.f1j.util.ValueFormat;
import com.obvivio.io.OutputStream;
import com.obvivio.util.Collections;
import com.obvivio.util.Debug;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sheet holding rows, row and column formatting, header names and conditional formats, and
 * performing cell edits and sorts on behalf of its owning book.
 */
public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
	public interface CopyRangeListener
	{
		/**
		 * Called once per iteration of a range copy, with the state of that step.
		 */
		void onCopyIteration(CopyInfo copyInfo);
	}	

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
                            int nColCol2 = rcii.getLastRC();
                            if (nColCol2 > m_nCol2) {
                                nColCol2 = m_nCol2;
                            }
                            createNewValueCells(m_nRow1, nCol, m_nRow2, nColCol2,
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

    /**
     * State of one pending copy, held from prepareForCopyRange until cleanupCopyRange.
     */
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
        /**
         * Maps each cloned array formula to its destination range, already clipped to m_dst, for
         * the fixup after the cell loop.
         */
        private Map<CalcFormula, TAreaConst> m_arrayFormulas = new HashMap<CalcFormula, TAreaConst>();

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

        private CalcFormula cloneFormula(int row, int col, Cell srcCell, CopyInfo info) {
            CalcFormula fmla = srcCell.getFormula();
            if (!fmla.isArrayFormula()) {
                return fmla.clone(info);
            }

            int arrRow1 = fmla.getArrayRow1();
            int arrCol1 = fmla.getArrayCol1();
            int arrRow2 = fmla.getArrayRow2();
            int arrCol2 = fmla.getArrayCol2();

            // Return the same formula object, not a clone, when the target cell lies inside the
            // source array's own range on this sheet. This covers a copy onto an overlapping area
            // of the same sheet.
            if (row >= arrRow1 && row <= arrRow2 && col >= arrCol1 && col <= arrCol2 &&
                    srcCell.m_sheet == SheetImpl.this) {
                return fmla;
            } else {
                // Clip the array's range to the source selection, so only the copied part of the
                // array moves. For example, an array in rows 2..5 copied from rows 3..10 is
                // treated as rows 3..5.
                if (arrRow1 < m_src.getRow1()) {
                    arrRow1 = m_src.getRow1();
                }
                if (arrRow2 > m_src.getRow2()) {
                    arrRow2 = m_src.getRow2();
                }
                if (arrCol1 < m_src.getCol1()) {
                    arrCol1 = m_src.getCol1();
                }
                if (arrCol2 > m_src.getCol2()) {
                    arrCol2 = m_src.getCol2();
                }
                int eRow = srcCell.getRow();
                int eCol = srcCell.getCol();

                // Only the top-left cell of the clipped array creates a new formula. Its
                // destination range keeps the clipped size and is clipped again to m_dst. For
                // example, clipped rows 3..5 pasted at row 20 give rows 20..22.
                if (eRow == arrRow1 && eCol == arrCol1) {
                    CalcFormula newFmla = fmla.clone(info);

                    int eRow1 = row;
                    int eCol1 = col;
                    int eRow2 = eRow1 + (arrRow2 - arrRow1);
                    int eCol2 = eCol1 + (arrCol2 - arrCol1);

                    if (eRow1 < m_dst.getRow1()) {
                        eRow1 = m_dst.getRow1();
                    }
                    if (eRow2 > m_dst.getRow2()) {
                        eRow2 = m_dst.getRow2();
                    }
                    if (eCol1 < m_dst.getCol1()) {
                        eCol1 = m_dst.getCol1();
                    }
                    if (eCol2 > m_dst.getCol2()) {
                        eCol2 = m_dst.getCol2();
                    }

                    newFmla.setArrayRange(m_book.getCalcEngine(), eRow1, eCol1, eRow2, eCol2);

                    TArea arrayFmlaRange = new TArea(eRow1, eCol1, eRow2, eCol2);
                    m_arrayFormulas.put(newFmla, arrayFmlaRange);

                    return newFmla;
                } else {
                    // Every other array cell takes the formula already in the destination at the
                    // array's top-left position, or null if that slot is empty. So the result
                    // depends on which cells the loop order has already written.
                    Cell eCell = getCell(row - (eRow - arrRow1), col - (eCol - arrCol1));
                    return (eCell != null ) ? eCell.getFormula() : null;
                }
            }
        }

        private void finish(CopyRangeListener copyRangeListener) {
            SheetImpl cs = (SheetImpl) m_cs;
            SheetImpl ss = (SheetImpl) m_ss;
            boolean completed = false;
            boolean bGCNecessary = false;
            try {
                // what flags: 1 = formulas, 2 = values, 4 = formats
                boolean bCopyFormulas = (m_what & 1) != 0;
                if (bCopyFormulas) {
                    m_what |= 2;
                }
                boolean bCopyValues = (m_what & 2) != 0;
                boolean bCopyFormats = (m_what & 4) != 0;
                final CopyInfo info = new CopyInfo(SheetImpl.this, ss);
                // Every cell this copy changes is stamped with this change count.
                int newChangeCount = m_book.m_relatedBooks.getNewChangeCount();

                if (bCopyFormulas) {
                    // A copy between calc engines first runs checkEverything on the destination
                    // book's engine.
                    if (info.isCopyBetweenCalcEngines()) {
                        ss.m_book.getCalcEngine().checkEverything();
                    }
                }

                // bump row and/or col range if we are dealing with a single cell selected on the dest,
                // we will make the range the same size as source range
                if (m_dst.getNrRows() == 1 && m_dst.getNrCols() == 1 && m_bEnlargeSingleCellRange) {
                    // Enlarge the single destination cell to the source's size, clamped to row
                    // 1073741823 and column 32767. For example, row 1073741820 plus 10 source rows
                    // is clamped to 1073741823.
                    int row2 = m_dst.getRow1() + m_src.getNrRows() - 1;
                    if (row2 > 1073741823) {
                        row2 = 1073741823;
                    }
                    m_dst.setRow2(row2);

                    int col2 = m_dst.getCol1() + m_src.getNrCols() - 1;
                    if (col2 > 32767) {
                        col2 = 32767;
                    }
                    m_dst.setCol2(col2);
                }

                int nDstRows = m_dst.getNrRows();
                int nDstCols = m_dst.getNrCols();
                int nSrcRows = m_src.getNrRows();
                int nSrcCols = m_src.getNrCols();

                // copy anchors
                for (int y = m_dst.getRow1(); y <= m_dst.getRow2(); y += m_src.getNrRows()) {
                    for (int x = m_dst.getCol1(); x <= m_dst.getCol2(); x += m_src.getNrCols()) {
                        // Each pass is one tile of the destination, stepping by the source size.
                        // For example, source rows 1..3 tiled into rows 10..18 start tiles at rows
                        // 10, 13 and 16. Copy anchors are cloned per tile, and the listener sees
                        // each tile inside the begin/end iteration pair.
                        info.beginIteration();
                        try {
                            for (Anchor a = m_firstCopyAnchor; a != null; a = a.getNextHit()) {
                                a.cloneAtOffset(info, y - m_src.getRow1(), x - m_src.getCol1())
                                        .insertAnchor(SheetImpl.this, false);
                            }
                            if (copyRangeListener != null) {
                                copyRangeListener.onCopyIteration(info);
                            }
                        } finally {
                            info.endIteration();
                        }
                    }
                }

                // Move anchors are cloned once, at the offset of the destination's top-left
                // corner, and then removed from the source sheet ss.
                for (Anchor a = m_firstMoveAnchor; a != null; a = a.getNextHit()) {
                    a.cloneAtOffset(info, m_dst.getRow1() - m_src.getRow1(), m_dst.getCol1() - m_src.getCol1())
                            .insertAnchor(SheetImpl.this, false);
                    a.deleteAnchor(ss, false);
                }

                for (Anchor a = m_firstDeleteAnchor; a != null; a = a.getNextHit()) {
                    a.deleteAnchor(SheetImpl.this, false);
                }

                invalidateExternalData();
                invalidateOrder();

                // grow rows if necessary - but be sensitive to the case where
                //  the move is just a shift up or down that shouldn't require
                //  any extra rows in the matrix.
                updateRows(m_dst.getRow1(), m_dst.getRow2(), false, true);
                int gR = nDstRows;

                // if the destination has as many rows as the source..
                if (gR == nSrcRows) {
                    // If the last row of the area we want to be pasted already
                    // exists (i.e. it was copied as well as other rows+cols) then
                    // we don't need to grow that far (potentially excessively)
                    int existingRows = Math.min(m_src.getRow2() - ss.getRow2(),
                            m_dst.getRow2() - SheetImpl.this.getRow2());
                    // existingRows is positive only when both areas reach past getRow2() of their
                    // sheets. Those trailing rows are not grown or copied. For example, with 10
                    // rows and both areas 4 rows past, gR becomes 6. If existingRows exceeds gR,
                    // no rows are processed at all.
                    if (existingRows > gR) {
                        gR = 0;
                    } else if (existingRows > 0) {
                        gR -= existingRows;
                    }
                }

                if (gR > 0) {
                    // Grow the row array up to the last destination row that will be written.
                    growRows(m_dst.getRow1() + gR - 1, true);
                }

                CalcEngine ce = m_book.getCalcEngine();
                // On the same sheet, when the destination covers the source's last row, rows are
                // walked bottom-up. This way source rows that the destination overlaps are read
                // before they are overwritten. It also marks the array ranges as needing the fixup
                // below.
                boolean bArrayFmlas = (ss == SheetImpl.this) && (m_dst.getRow1() <= m_src.getRow2()) &&
                        (m_dst.getRow2() >= m_src.getRow2());
                boolean bIsArrayFixupNecessary = bArrayFmlas;

                int iStart = (bArrayFmlas) ? gR - 1 : 0;
                int iEnd = (bArrayFmlas) ? -1 : gR;
                int iStep = (bArrayFmlas) ? -1 : 1;
                for (int i = iStart; i != iEnd; i += iStep) {
                    // i % nSrcRows repeats the source rows across a larger destination. For
                    // example, 3 source rows pasted into 7 give source offsets 0,1,2,0,1,2,0.
                    Row row = ss.getRow(m_src.getRow1() + (i % nSrcRows));
                    int r = m_dst.getRow1() + i;
                    Row dstRow = initRow(r);

                    // grow columns if necessary
                    int gCol = nDstCols;

                    // if the destination has as many columns as the source...
                    if (gCol == nSrcCols) {
                        // This is the per-row counterpart of the row trimming, based on the column
                        // counts of the source row and the destination row.
                        int existingCols = Math.min(m_src.getCol2() - (((row != null) ? row.getColCount() : 0) - 1),
                                m_dst.getCol2() - (dstRow.getColCount() - 1));
                        if (existingCols > gCol) {
                            gCol = 0;
                        } else if (existingCols > 0) {
                            gCol -= existingCols;
                        }
                    }

                    if (gCol > 0) {
                        dstRow.growCells(m_dst.getCol1() + gCol - 1, true);
                    }

                    // The same bottom-up rule is applied to columns, row by row. The fixup flag is
                    // kept if any row needs it.
                    bArrayFmlas = (ss == SheetImpl.this) && (m_dst.getCol1() <= m_src.getCol2()) &&
                            (m_dst.getCol2() >= m_src.getCol2());
                    bIsArrayFixupNecessary |= bArrayFmlas;

                    int jStart = (bArrayFmlas) ? gCol - 1 : 0;
                    int jEnd = (bArrayFmlas) ? -1 : gCol;
                    int jStep = (bArrayFmlas) ? -1 : 1;
                    for (int j = jStart; j != jEnd; j += jStep) {
                        int c = m_src.getCol1() + (j % nSrcCols);
                        Cell srcCell = (row != null) ? row.getCell(c) : null;
                        c = m_dst.getCol1() + j;
                        // The cell array is indexed directly; it was grown above for the columns
                        // this loop visits.
                        Cell dstCell = dstRow.m_cells[c];
                        Format dstFmt = (dstCell != null) ? dstCell.getFormat() : m_book.getDefaultFormat();
                        Format srcFmt = dstFmt;
                        MFTextRuns textRuns = null;

                        // For a move, the copied format loses its merged-cell state, as the assert
                        // checks.
                        boolean unlockDstFormat = m_isCopyForMove;

                        if (bCopyFormats) {
                            srcFmt = ss.m_book.getDefaultFormat();
                            if (srcCell != null) {
                                srcFmt = srcCell.getFormat();
                                if (bCopyValues) {
                                    textRuns = srcCell.getTextRuns();
                                }
                            }

                            // Between books, the format is converted to its equivalent in the
                            // destination book.
                            if (info.isCopyBetweenBooks()) {
                                srcFmt = srcFmt.getDstCopy(info);
                            }

                            if (unlockDstFormat) {
                                srcFmt = srcFmt.getMergedFormat(m_book, false);
                                assert !srcFmt.isMergedCell();
                            }

                            // With protection enabled and unlocked cells retained, pasted formats
                            // are unlocked.
                            if (m_bEnableProtection && m_bRetainUnlockedCells) {
                                srcFmt = srcFmt.getUnlockedFormat(m_book);
                            }
                        }

                        // There is a special rule here for copying Matrix parts of a Matrix
                        // If we are doing a copy with Fmlas, copy only src matrix cells that fall within a destination matrix range. ie. don't create new matrices
                        // on copy.
                        boolean bSrcIsFormula = (srcCell != null) && srcCell.isFormula();
                        boolean bDstIsFormula = (dstCell != null) && dstCell.isFormula();
                        boolean bSrcIsMatrix = (srcCell != null) && srcCell.isMatrix();
                        boolean bDstIsMatrix = (dstCell != null) && dstCell.isMatrix();
                        // Overwriting formula cells when copying formulas leaves old formula
                        // objects behind, so a GC is scheduled at the end.
                        bGCNecessary |= bDstIsFormula & bCopyFormulas;
                        boolean dstNeedsReplacement = false;
                        boolean createMatrix = false;

                        // Dest only becomes a formula if we want to replace a value with a formula
                        dstNeedsReplacement |= bCopyFormulas ? bSrcIsFormula : !bCopyValues && bDstIsFormula;

                        // Dest only becomes a matrix if we want to replace a value with a matrix
                        createMatrix |= bCopyFormulas ? bSrcIsMatrix && (getMatrixRange(r, c) != null) : !bCopyValues && bDstIsMatrix;

                        // bResetFormulas if we're are not copying fmlas or the dest cell should
                        // not be replaced (in terms of being a formula or Matrix)
                        boolean bResetFormulas =
                                (bCopyFormulas && bSrcIsFormula) ||
                                        (bCopyFormulas && bSrcIsMatrix) ||
                                        (bDstIsFormula != dstNeedsReplacement) ||
                                        (bDstIsMatrix != createMatrix) ||
                                        (bCopyFormats && (dstFmt != srcFmt)) ||
                                        (bCopyValues && (srcCell != null) && srcCell.isValue());
                        if (bResetFormulas) {
                            // Keep the existing Cell object when it is already the right kind,
                            // formula or matrix. Otherwise a new Cell replaces it in the row.
                            if ((dstCell != null) && (bDstIsFormula == dstNeedsReplacement) &&
                                    (bDstIsMatrix == createMatrix)) {
                                if (bCopyFormulas && bSrcIsFormula) {
                                    dstCell.setFormula(cloneFormula(r, c, srcCell, info));
                                } else if (bCopyFormulas && bSrcIsMatrix && bDstIsMatrix) {
                                    com.f1j.ss.matrix.Cell mc = (com.f1j.ss.matrix.Cell) srcCell;
                                    ((com.f1j.ss.matrix.Cell) dstCell).setCommands((Commands) mc.getMatrixCommands().clone(info));
                                }

                                // Copy formats if desired
                                if (bCopyFormats) {
                                    dstCell.setFormat(srcFmt);
                                }

                                if (bCopyValues) {
                                    if (srcCell != null) {
                                        dstCell.copyValue(srcCell);
                                        if (textRuns != null) {
                                            dstCell.copyTextRuns(textRuns, info);
                                        }
                                    } else {
                                        dstCell.clearValue();
                                    }
                                }
                            } else {
                                // Replace the Cell object
                                Cell newDstCell;

                                // Precedence is formula cell, then matrix cell, then plain cell.
                                if (dstNeedsReplacement) {
                                    newDstCell = ce.getFormulaCell(SheetImpl.this,
                                            (bCopyFormats) ? srcFmt : dstFmt, r, c,
                                            cloneFormula(r, c, srcCell, info));
                                } else if (createMatrix) {
                                    Cell.Factory matrixCellFactory =
                                            m_book.getMatrixGroupImpl().getCellFactory();
                                    com.f1j.ss.matrix.Cell mc = (com.f1j.ss.matrix.Cell) srcCell;
                                    com.f1j.ss.matrix.Cell newCell = (com.f1j.ss.matrix.Cell)
                                            matrixCellFactory.create(SheetImpl.this,
                                                    (bCopyFormats) ? srcFmt : dstFmt, r, c);

                                    newCell.setCommands((Commands) mc.getMatrixCommands().clone(info));
                                    newDstCell = newCell;
                                } else {
                                    newDstCell = new Cell(SheetImpl.this, (bCopyFormats) ? srcFmt : dstFmt);
                                }

                                if (bCopyValues) {
                                    if (srcCell != null) {
                                        newDstCell.copyValue(srcCell);
                                        if (textRuns != null) {
                                            newDstCell.copyTextRuns(textRuns, info);
                                        }
                                    }
                                } else if (dstCell != null) {
                                    newDstCell.copyValue(dstCell);
                                }

                                dstCell = newDstCell;
                                dstRow.m_cells[c] = newDstCell;
                            }

                            // A cell left with no value, no extension and the book default format
                            // is dropped from the row, and related books are told that cells were
                            // cleared.
                            if (dstCell != null) {
                                dstCell.setLastChangeCount(newChangeCount);
                                if (!dstCell.isValue() && !dstCell.isExtendedCell() &&
                                        (dstCell.getFormat() == getBookDefaultFormat())) {
                                    dstRow.m_cells[c] = null;
                                    m_book.m_relatedBooks.clearedCells();
                                }
                            }
                        } else if (dstCell != null) //////// don't replace same type, and don't replace same cell
                        {
                            if (srcCell == null) {
                                // When formulas, values and formats are all copied, an empty
                                // source slot empties the destination slot completely.
                                if (m_what == 7) {
                                    dstRow.m_cells[c] = null;
                                    m_book.m_relatedBooks.clearedCells();
                                    continue;
                                }

                                if (bCopyFormats) {
                                    dstCell.setFormat(m_book.getDefaultFormat());
                                }
                            }

                            if (bCopyValues) {
                                // This branch is reached only if the source holds no value;
                                // otherwise bResetFormulas would have been true.
                                assert (srcCell == null) || !srcCell.isValue();
                                if (dstCell.isValue()) {
                                    dstCell.clearValue();
                                    dstCell.setLastChangeCount(newChangeCount);
                                }
                            }

                            // the cell can go if it holds no value and only default formats apply to it
                            boolean bProcessed = !dstCell.isValue() &&
                                    (dstCell.getFormat() == getBookDefaultFormat()) &&
                                    (getRowInfo(i).getFormat() == getBookDefaultFormat()) &&
                                    (getColInfo(j).getFormat() == getBookDefaultFormat());
                            // Here the source is not a formula, so when formulas are copied the
                            // destination formula is dropped. Its current value is kept in a plain
                            // cell unless the cell can be removed entirely.
                            if (dstCell.isFormula()) {
                                if (bCopyFormulas) {
                                    if (bProcessed) {
                                        dstRow.m_cells[c] = null;
                                        m_book.m_relatedBooks.clearedCells();
                                        continue;
                                    } else {
                                        Cell cx = new Cell(SheetImpl.this, dstCell.getFormat());
                                        cx.copyValue(dstCell);
                                        dstRow.m_cells[c] = cx;
                                        cx.setLastChangeCount(newChangeCount);
                                    }
                                } else {
                                    dstCell.setLastChangeCount(newChangeCount);
                                }
                            } else if (dstCell.isMatrix()) {
                                if (bCopyFormulas) {
                                    if (bProcessed) {
                                        dstRow.m_cells[c] = null;
                                        m_book.m_relatedBooks.clearedCells();
                                        continue;
                                    } else {
                                        Cell cx = new Cell(SheetImpl.this, dstCell.getFormat());
                                        cx.copyValue(dstCell);
                                        dstRow.m_cells[c] = cx;
                                        cx.setLastChangeCount(newChangeCount);
                                    }
                                } else {
                                    dstCell.setLastChangeCount(newChangeCount);
                                }
                            } else if (bProcessed) {
                                dstRow.m_cells[c] = null;
                                m_book.m_relatedBooks.clearedCells();
                            }
                        }

                        // If we're doing a full copy and the source had a followed hyperlink,
                        // we will mark the dest as being a followed hyperlink
                        if (bCopyFormulas && bCopyValues && bCopyFormats &&
                                (srcCell != null) && srcCell.isHyperlinkFollowed()) {
                            if (dstCell != null) {
                                dstCell.setHyperlinkFollowed(true);
                            }
                        }
                    }
                    // Trim the row's storage once all of its cells are written.
                    m_rows.shrink(r);
                }

                SheetImpl.super.shrink();

                int copiedWholeDimensions = 0;

                // Copy any row information that may exist
                if (m_src.isWholeRows() && m_dst.isWholeRows()) {
                    // Row formats and row names are copied only when both source and destination
                    // are whole rows. Formats go with the format flag, names with the values flag.
                    if (bCopyFormats) {
                        m_rowInfo.copyInfo(m_dst.getRow1(), m_dst.getNrRows(), m_src.getRow1(), m_src.getNrRows(),
                                ss.m_rowInfo, m_isCopyForMove, info);
                    }

                    // Copy naming information (value)
                    if (bCopyValues) {
                        m_rowNames.copyNames(m_dst.getRow1(), m_dst.getRow2(), ss.m_rowNames,
                                m_src.getRow1(), m_src.getNrRows());
                    }

                    copiedWholeDimensions++;
                }

                // copy any column information that may exist
                if (m_src.isWholeCols() && m_dst.isWholeCols()) {
                    if (bCopyFormats) {
                        m_colInfo.copyInfo(m_dst.getCol1(), m_dst.getNrCols(), m_src.getCol1(), m_src.getNrCols(),
                                ss.m_colInfo, m_isCopyForMove, info);
                    }

                    // Copy naming information (value)
                    if (bCopyValues) {
                        m_colNames.copyNames(m_dst.getCol1(), m_dst.getCol2(), ss.m_colNames,
                                m_src.getCol1(), m_src.getNrCols());
                    }

                    copiedWholeDimensions++;
                }

                // Copying whole rows or columns invalidates the whole display. The top-left text
                // comes along only when both dimensions are whole and values are copied.
                if (copiedWholeDimensions != 0) {
                    invalidateAll(false, true);
                    if (bCopyValues && (copiedWholeDimensions == 2)) {
                        setTopLeftText(ss.getTopLeftText());
                    }
                }

                // Ok.. when people copy cells, we should fix up references..
                if (bCopyValues || bCopyFormulas) {
                    // If we encountered any array formulas while cloning, then need to set the
                    // ranges for them as they were copied using the source selection range.
                    if (bIsArrayFixupNecessary) {
                        // Each array formula cloned by cloneFormula is set on every cell of its
                        // recorded destination range. This overrides whatever formula objects the
                        // loop order left in those cells.
                        for (CalcFormula fmla : m_arrayFormulas.keySet()) {
                            TAreaConst aiRange = m_arrayFormulas.get(fmla);
                            int aiRow1 = aiRange.getRow1();
                            int aiRow2 = aiRange.getRow2();
                            int aiCol1 = aiRange.getCol1();
                            int aiCol2 = aiRange.getCol2();

                            for (int r = aiRow1; r <= aiRow2; r++) {
                                // Get all the cells at once
                                Row row = ss.getRow(r);

                                // For each column
                                for (int c = aiCol1; c <= aiCol2; c++) {
                                    row.getCell(c).setFormula(fmla);
                                }
                            }
                        }
                    }

                    // References count as cross-sheet for an explicit cs, a cut-paste across
                    // sheets, or a move.
                    boolean bCrossSheet = (cs != null) || m_bCutPasteAcrossSheets || m_isCopyForMove;
                    // References are rewritten relative to cs when it is given, otherwise relative
                    // to ss.
                    SheetImpl sheet = (cs != null) ? cs : ss;
                    fixupEverything(sheet.m_book, sheet.m_nSheet,
                            m_src.getRow1(), m_src.getCol1(), sheet.m_nSheet, m_src.getRow2(), m_src.getCol2(),
                            SheetImpl.this.m_book, SheetImpl.this.m_nSheet, m_dst.getRow1(), m_dst.getCol1(), SheetImpl.this.m_nSheet, m_dst.getRow2(), m_dst.getCol2(),
                            6, bCrossSheet);
                }
                completed = true;
            } finally {
                // This runs even on failure. The fragmenter is finished and the order is
                // invalidated again, and the book is cleaned up only when the copy did not
                // complete.
                m_fragmenter.finish();
                if (!completed) {
                    m_book.cleanupAfterError();
                }
                invalidateOrder();
                if (bGCNecessary) {
                    m_book.scheduleGC();
                }
            }
        }

        private void dispose() {
            // Clear the anchor hit lists collected for this copy.
            AnchorIndex.clearAnchorHits(m_firstDeleteAnchor);
            AnchorIndex.clearAnchorHits(m_firstCopyAnchor);
            AnchorIndex.clearAnchorHits(m_firstMoveAnchor);
            m_anchorParams = null;
        }
    }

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

        private CellAxis getCellAxis() {
            assert (m_bInserting || m_bDeleting);
            // Exactly one of the two offsets is nonzero, which tells which axis is being inserted
            // or deleted.
            assert ((m_nRowOffset != 0) != (m_nColOffset != 0));
            return m_nRowOffset != 0 ? CellAxis.ROWS : CellAxis.COLUMNS;
        }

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
     * The begin() and finish() calls must bracket every fixup(). oneStepFixup runs finish() even
     * when the fixup throws.
     */
    public class CalcDataExtensionFixup {

        public void oneStepFixup(ReportRange rng, TArea area, boolean updateCells) {
            begin(rng);
            try {
                fixup(area, true);
            } finally {
                finish();
            }
        }

        public void begin(ReportRange rng) {
            CalcEngine ce = m_book.getCalcEngine();
            ce.beginDataExtensionFixup(rng.getCalcFieldSource(), rng.getCalcGroupingSource(), rng.getCalcVirtualNameSource());
        }

        /**
         * Only formula cells are fixed up. With updateCells, each fixed cell is also pushed
         * through updateCell.
         */
        public void fixup(TArea area, boolean updateCells) {
            BookIterator iter = new BookIterator(SheetImpl.this, area);
            for (boolean more = iter.getFirst(); more; more = iter.getNext()) {
                Cell cell = iter.m_cell;
                if (cell.isFormula()) {
                    cell.fixupDataExtensions(m_book.getCalcEngine());
                    if (updateCells) {
                        updateCell(iter.m_nRow, iter.m_nCol, cell);
                    }
                }
            }
        }

        public void finish() {
            m_book.getCalcEngine().endDataExtensionFixup();
        }
    }

    /**
     * Shared handle for the whole sheet; copying it copies the sheet itself.
     */
    public class CacheSheet extends SharedIndexObj {
        private CacheSheet() {
        }

        private CacheSheet(CacheSheet src, com.f1j.util.CopyInfo cp) {
            super(src, cp);
        }

        public final SheetImpl getSheet() {
            return SheetImpl.this;
        }

        public Mutable sharedNewInstance(com.f1j.util.CopyInfo cp) {
            // The new handle is created as an inner object of the new sheet instance.
            return ((SheetImpl) getSheet().newInstance(cp)).new CacheSheet(this, cp);
        }

        public void sharedCopy(Const Src, com.f1j.util.CopyInfo cp) {
            CacheSheet src = (CacheSheet) Src;
            // A generic copy info is wrapped so that it can record this sheet as the copy of the
            // source sheet.
            CopyInfo ci = (cp instanceof CopyInfo) ? (CopyInfo) cp : new CopyInfo(cp);

            ci.init(getSheet(), src.getSheet());
            getSheet().copy(((CacheSheet) Src).getSheet(), ci);
        }

        public int compare(Const Val) {
            // Only the same object compares equal; any other value gives 1 and never a negative
            // result.
            return (Val == this) ? 0 : 1;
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

    /**
     * Lets the drawing layer reach this sheet for coordinate conversion, protection checks, the
     * shape registry and the anchor index.
     */
    private class DrawingClientImpl extends Obj implements DrawingClient {
        private SheetImpl getSheetImpl() {
            return SheetImpl.this;
        }

        public boolean hasDstCopy(com.f1j.util.CopyInfo cp) {
            return SheetImpl.this.hasDstCopy(cp);
        }

        public SharedConst getDstCopy(com.f1j.util.CopyInfo cp) {
            // When this sheet already has a copy, that copy's drawing client is returned, so the
            // copied drawing stays paired with the copied sheet.
            return SheetImpl.this.hasDstCopy(cp)
                    ? ((SheetImpl) SheetImpl.this.getDstCopy(cp)).getDrawingClient()
                    : (DrawingClientImpl) clone(cp);
        }

        public void setDstCopy(SharedConst dst, com.f1j.util.CopyInfo cp) {
            SheetImpl.this.setDstCopy(((DrawingClientImpl) dst).getSheetImpl(), cp);
        }

        public Mutable newInstance(com.f1j.util.CopyInfo cp) {
            return ((SheetImpl) SheetImpl.this.newInstance(CopyInfo.getCopyInfo(cp,
                            (DrawingImpl) SheetImpl.this.m_drawingFactory.getObjectIfThere()))).getDrawingClient();
        }

        public void copy(Const src, com.f1j.util.CopyInfo cp) {
            super.copy(src, cp);
            // Copying a drawing client directly is only done for undo.
            assert cp.isUndo();
            SheetImpl sheet = ((DrawingClientImpl) src).getSheetImpl();
            m_anchors.directCopy(sheet.m_anchors, cp);
            m_anchorsEx.directCopy(sheet.m_anchorsEx, cp);
            m_shapes.shallowCopy(sheet.m_shapes, cp);
            m_nLastObjID = sheet.m_nLastObjID;
        }

        public void checkAllowNewShapes() throws AccessDeniedException {
            if (!SheetImpl.this.isAllowed(1)) {
                throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
            }
        }

        public void checkAllowSelection(ShapeImpl shape, short selectObjectType) throws AccessDeniedException {
            boolean allowSelect = false;
            switch (selectObjectType) {
            // Any selection type other than 0 and 5 is denied.
            default:
                assert false;
                break;
            case 0:
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
                allowSelect = true;

                // An always-locked shape is never selectable, whatever the protection state.
                if (cd.m_bAlwaysLocked) {
                    allowSelect = false;

                } else if (!SheetImpl.this.isAllowed(1) && cd.m_bLocked) {
                    allowSelect = false;
                }
                break;

            case 5:
                // Text selection needs a client textbox; without one it is denied.
                if (shape.hasClientTextbox()) {
                    ClientTextboxImpl textbox = (ClientTextboxImpl) shape.m_ct;

                    allowSelect = true;
                    if (!SheetImpl.this.isAllowed(1) && textbox.m_bLocked) {
                        allowSelect = false;
                    }

                } else {
                    allowSelect = false;
                }
                break;
            }
            if (!allowSelect) {
                throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
            }
        }

        public void checkAllowChanges(ShapeImpl shape) throws AccessDeniedException {
            ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
            if (!SheetImpl.this.isAllowed(1) && cd.m_bLocked) {
                throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
            }
        }

        public com.f1j.drawing.DrawingImpl createDrawing(DrawingGroupImpl dg) {
            return new DrawingImpl(this, dg);
        }

        public com.f1j.drawing.DrawingImpl createDrawing(DrawingGroupImpl dg, int nObjectSizeBytes, Reader reader) {
            return new DrawingImpl(this, dg, nObjectSizeBytes, reader);
        }

        public ClientAnchor getClientAnchor(long x1, long y1, long x2, long y2) {
            assert x1 <= x2;
            assert y1 <= y2;
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            emusToRange(anchor, x1, y1, x2, y2);
            return anchor;
        }

        public ClientAnchor getClientAnchor(ClientAnchor anchor, com.f1j.drawing.ShapeAnchor shapeAnchor) {
            // A null anchor produces a new one; otherwise the given anchor is filled in and
            // returned.
            if (anchor == null) {
                return new ClientAnchorImpl((ShapeAnchorImpl) shapeAnchor, SheetImpl.this);
            }
            ((ClientAnchorImpl) anchor).copy((ShapeAnchorImpl) shapeAnchor, SheetImpl.this);
            return anchor;
        }

        public com.f1j.drawing.ShapeAnchor getShapeAnchor(ClientAnchor clientAnchor) {
            return new ShapeAnchorImpl((ClientAnchorImpl) clientAnchor, SheetImpl.this);
        }

        public void getRectPixels(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            rc.top = m_rowInfo.getLPosPixels(ca.getRow1(), ca.m_nR1);
            rc.bottom = m_rowInfo.getLPosPixels(ca.getRow2(), ca.m_nR2);
            rc.left = m_colInfo.getLPosPixels(ca.getCol1(), ca.m_nC1);
            rc.right = m_colInfo.getLPosPixels(ca.getCol2(), ca.m_nC2);
        }

        public void getRectEMUs(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            // Twips are converted to EMUs by multiplying by 635, since one inch is 1440 twips and
            // 914400 EMUs; a one-inch edge of 1440 twips becomes 914400 EMUs.
            rc.top = m_rowInfo.getLPosTwips(ca.getRow1(), ca.m_nR1) * 635L;
            rc.bottom = m_rowInfo.getLPosTwips(ca.getRow2(), ca.m_nR2) * 635L;
            rc.left = m_colInfo.getLPosTwips(ca.getCol1(), ca.m_nC1) * 635L;
            rc.right = m_colInfo.getLPosTwips(ca.getCol2(), ca.m_nC2) * 635L;
        }

        public void getSizePixels(ClientAnchor anchor, LSize sz) {
            // The sheet's scratch rectangle is used, so any size getter or setter on this sheet
            // overwrites its content.
            getRectPixels(anchor, m_tmpLRect);
            sz.cx = m_tmpLRect.getWidth();
            sz.cy = m_tmpLRect.getHeight();
        }

        public void getSizeEMUs(ClientAnchor anchor, LSize sz) {
            getRectEMUs(anchor, m_tmpLRect);
            sz.cx = m_tmpLRect.getWidth();
            sz.cy = m_tmpLRect.getHeight();
        }

        public void setRectPixels(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            pixelsToRange(ca, rc.left, rc.top, rc.right, rc.bottom);
        }

        public void setRectEMUs(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            emusToRange(ca, rc.left, rc.top, rc.right, rc.bottom);
        }

        public void setSizePixels(ClientAnchor anchor, long lWidth, long lHeight) {
            getRectPixels(anchor, m_tmpLRect);
            // The top-left corner stays fixed; only width and height change.
            m_tmpLRect.right = m_tmpLRect.left + lWidth;
            m_tmpLRect.bottom = m_tmpLRect.top + lHeight;
            setRectPixels(anchor, m_tmpLRect);
        }

        public void setSizeEMUs(ClientAnchor anchor, long lWidth, long lHeight) {
            getRectEMUs(anchor, m_tmpLRect);
            m_tmpLRect.right = m_tmpLRect.left + lWidth;
            m_tmpLRect.bottom = m_tmpLRect.top + lHeight;
            setRectEMUs(anchor, m_tmpLRect);
        }

        public void initNewShape(ShapeImpl shape) {
            ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
            if (cd == null) {
                shape.m_cd = cd = new ClientDataImpl(shape);
            }
            // Each new shape gets an ID one above the highest seen on this sheet, so an ID freed
            // by a deleted shape is not handed out again here.
            cd.m_nID = ++m_nLastObjID;
        }

        public void onAddShape(ShapeImpl shape) {
            // Only shapes belonging to this sheet's drawing are tracked; shapes of any other
            // drawing leave the registry and the anchor index unchanged.
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                // A shape read without an ID (from Open XML) gets the next one, as a new shape does.
                if (cd.m_nID < 0)
                    initNewShape(shape);

                assert cd.m_nID >= 0;
                // Shapes are stored at the slot equal to their ID, so the array is grown to hold
                // that slot.
                m_shapes.growSize(cd.m_nID + 1);
                m_shapes.setObject(cd.m_nID, shape);

                // Shapes added with an ID already set can exceed the last handed-out ID; raising
                // it keeps later IDs from colliding with them.
                if (cd.m_nID > m_nLastObjID) {
                    m_nLastObjID = cd.m_nID;
                }
                // Only top-level shapes go into the anchor index; shapes inside a group are left
                // out.
                if (shape.isTopLevel()) {
                    m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onDeleteShape(ShapeImpl shape) {
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                // The slot is only cleared, never removed, so the slots of the other shapes still
                // match their IDs.
                m_shapes.setObject(cd.m_nID, null);
                if (shape.isTopLevel()) {
                    m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onGroupShape(ShapeImpl shape) {
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                // A shape that becomes part of a group leaves the anchor index; ungrouping puts it
                // back.
                m_anchors.delete(cd.getAnchor());
            }
        }

        /**
         * The anchor is removed before the shape is moved and reinserted once it is placed, so the
         * index always holds the shape under its current anchor. Client data can still be null
         * here, and then nothing is indexed.
         */
        public void onPlacingShape(ShapeImpl shape) {
            if (shape.isTopLevel() && shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                if (cd != null) {
                    assert cd.m_nID >= 0;
                    m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onPlacedShape(ShapeImpl shape) {
            if (shape.isTopLevel() && shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                if (cd != null) {
                    assert cd.m_nID >= 0;
                    m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onUngroupShape(ShapeImpl shape) {
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                m_anchors.insert(cd.getAnchor());
            }
        }

        public void setModified() {
            SheetImpl.this.setModified();
        }

        public ClientTextbox createClientTextbox() {
            ClientTextboxImpl textbox = new ClientTextboxImpl();
            textbox.setDefaultFont(m_book);
            return textbox;
        }

        public FormatImpl createShapeFormat(DrawingGroupImpl dg) {
            return new ShapeFormatImpl(SheetImpl.this, dg);
        }

        public com.f1j.util.CopyInfo getCopyInfo(DrawingClient client) {
            assert client instanceof DrawingClientImpl;
            return Helpers.getCopyInfoForDrawing(getSheetImpl(), ((DrawingClientImpl) client).getSheetImpl());
        }

        public int getXDPI() {
            return SheetImpl.this.m_xpi;
        }

        public int getYDPI() {
            return SheetImpl.this.m_ypi;
        }
    }

    public static class Array extends com.f1j.util.Array {
        public Array() {
            super(SheetImpl.class, new CustomStrategy());
        }

        public Mutable newInstance(com.f1j.util.CopyInfo cp) {
            return new Array();
        }

        /** return the sheet at position idx. */
        public SheetImpl get(int idx) {
            return m_sheets[idx];
        }

        /**
         * Moves the sheet at position idx to position newIndexes[idx], so {1, 0, 2} swaps the
         * first two sheets. The indexes must form a permutation of the positions and must not
         * leave every sheet in place.
         */
        void arrangeSheets(final int [] newIndexes) {
            assert (new Debug.AssertBlock() {
                        protected void run() {
                            assert newIndexes.length == Array.this.getSize();
                            boolean distinct = false;
                            boolean [] foundIndexes = new boolean [newIndexes.length];
                            for (int idx = 0; idx < newIndexes.length; ++idx) {
                                // Masking with 0x7FFFFFFF clears the top bit, so 0x80000002 is
                                // read as position 2.
                                int newIndex = newIndexes[idx] & 0x7FFFFFFF; // ignore the top bit
                                if (newIndex != idx) {
                                    distinct = true;
                                }
                                assert !foundIndexes[newIndex];
                                foundIndexes[newIndex] = true;
                            }
                            assert distinct;
                        }
                    }).result();

            // Sheets are gathered in a separate array because moving them in place would overwrite
            // sheets that have not been moved yet.
            final SheetImpl[] newSheets = new SheetImpl[m_sheets.length];
            for (int idx = 0; idx < newIndexes.length; ++idx) {
                int newIndex = newIndexes[idx] & 0x7FFFFFFF; // ignore the top bit
                newSheets[newIndex] = m_sheets[idx];
            }
            System.arraycopy(newSheets, 0, m_sheets, 0, m_sheets.length);
        }

        protected void setObjects(Object[] objs) {
            super.setObjects(objs);
            m_sheets = (SheetImpl[]) objs;
        }

        private SheetImpl[] m_sheets;


        public static class CustomStrategy extends Shared.ArrayStrategy {
            public void deepNewInstance(Object[] srcobjs, Object[] dstobjs, int nSrcBase, ObjectArray src, int nDstBase, com.f1j.util.CopyInfo cp) {
                assert nSrcBase == nDstBase;
                final SheetImpl[] objs1 = (SheetImpl[]) srcobjs;
                final SheetImpl[] objs2 = (SheetImpl[]) dstobjs;
                // For undo every sheet gets a new instance. Otherwise an existing destination
                // sheet of the same class is reused and mapped to its source, and any other slot
                // gets a new instance.
                if (cp != null && cp.isUndo()) {
                    for (int idx = 0; idx < nSrcBase; ++idx) {
                        dstobjs[idx] = com.f1j.util.Helpers.newInstance(objs1[idx], cp);
                    }
                } else {
                    for (int idx = 0; idx < nSrcBase; ++idx) {
                        SheetImpl obj1 = objs1[idx];
                        if (obj1 == null) {
                            objs2[idx] = null;
                        } else {
                            SheetImpl obj2 = objs2[idx];
                            // Sheets already mapped to their destination are skipped.
                            if (obj2 != obj1.getDstCopy(cp)) {
                                if (obj2 != null && obj2.getClass() == obj1.getClass()) {
                                    obj1.setDstCopy(obj2, cp, false);
                                    obj2.precopy(obj1, cp);
                                } else {
                                    obj2 = (SheetImpl) obj1.newInstance(cp);
                                    objs2[idx] = obj2;
                                }
                                // The sheet's own index is kept equal to its position in the
                                // array.
                                obj2.m_nSheet = idx;
                            }
                        }
                    }
                }
            }
        }
    }

    private final class SheetViewInfoCollection extends Obj {
        private SheetViewInfoCollection() {
            // Field initializers run before this body, so the array exists when the headless view
            // info is stored at slot 0.
            add(new SheetViewInfo(SheetImpl.this, m_book.m_headlessBookViewInfo));
        }

        private SheetImpl getSheet() {
            return SheetImpl.this;
        }

        public Mutable newInstance(com.f1j.util.CopyInfo cp) {
            // The new collection belongs to the destination sheet, so that sheet must already be
            // recorded as the copy.
            return ((SheetImpl) SheetImpl.this.getDstCopy(cp)).new SheetViewInfoCollection();
        }

        public void copy(Const src, com.f1j.util.CopyInfo cp) {
            SheetViewInfoCollection c1 = (SheetViewInfoCollection) src;
            // For undo every slot is copied. Otherwise slot 0, the headless view, is always
            // copied, and the other slots are cloned only when both sheets share a book.
            if (cp.isUndo()) {
                m_sheetViewInfos.copy(c1.m_sheetViewInfos, cp);
            } else {
                get(0).copy(c1.get(0), cp);
                if (c1.getSheet().m_book == m_book) {
                    for (int idx = 1; idx < c1.getSize(); ++idx) {
                        SheetViewInfo obj1 = c1.get(idx);
                        m_sheetViewInfos.growAndSetObject(idx, (obj1 == null) ? null : obj1.clone(cp));
                    }
                    // Slots beyond the source's size are cleared so no stale view info remains.
                    for (int idx = c1.getSize(); idx < getSize(); ++idx) {
                        m_sheetViewInfos.setObject(idx, null);
                    }
                } else {
                    // View indexes from another book do not apply here, so view infos are built
                    // for this book's own views. A missing view leaves its slot null so later
                    // slots keep their positions.
                    for (int idx = 1; idx < m_book.getBookViewInfoCount(); ++idx) {
                        BookViewInfo bvi = m_book.getBookViewInfo(idx);
                        if (bvi == null) {
                            m_sheetViewInfos.growAndSetObject(idx, null);
                        } else {
                            createSheetViewInfo(bvi);
                        }
                    }
                }
            }
        }

        private SheetViewInfo add(SheetViewInfo svi) {
            // The slot index is the view index of the owning book view.
            m_sheetViewInfos.growAndSetObject(svi.getBookViewInfo().getViewIndex(), svi);
            return svi;
        }

        private void remove(SheetViewInfo svi) {
            m_sheetViewInfos.setObject(svi.getBookViewInfo().getViewIndex(), null);
        }

        private SheetViewInfo get(int idx) {
            return (SheetViewInfo) m_sheetViewInfos.getObject(idx);
        }

        private SheetViewInfo getHeadless() {
            return get(0);
        }

        private int getSize() {
            return m_sheetViewInfos.getSize();
        }

        private final com.f1j.util.Array m_sheetViewInfos = new com.f1j.util.Array<>(SheetViewInfo.class);
    }

	final private class RWSheetImpl extends RWBase implements RWSheet
	{
        private RWSheetImpl(RWBase src) {
            super(src);
        }

        private SheetImpl getSheet() {
            return SheetImpl.this;
        }

        public Group getGroup() {
            return SheetImpl.this.m_book.getGroup();
        }

        public void setName(String name) {
            SheetImpl.this.setName(name, false, false);
        }

        public void setHiddenState(short nHiddenState) {
            SheetImpl.this.setHiddenState(nHiddenState, m_reader);
        }

        public void setRowArraySize(int rowArraySize) {
            SheetImpl.this.m_rows.setSize(rowArraySize, false);
        }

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
		public RWRCInfoItem getColInfo(RWRCInfoItem rwRCInfoItem, int index) {
			return SheetImpl.this.getColInfo(index).getRWRCInfoItem(rwRCInfoItem, this);
		}

		@Override
		public RWRCInfoItem getRowInfo(RWRCInfoItem rwRCInfoItem, int index) {
			return SheetImpl.this.getRowInfo(index).getRWRCInfoItem(rwRCInfoItem, this);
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
		public RWSheetView createSheetView(int windowNum, boolean useDefaultHdrRGB, boolean rightToLeft, boolean selected, boolean showFormulas, boolean showGridlines, boolean showGuts, 
										   boolean showRowColHeadings, boolean showZeroValues, int topRow, int leftCol, int magnification) {
			// The sheet view is tied to the book view of the given window number, and the reader
			// passed here is the one used by both setters.
			SheetViewInfo info = createSheetViewInfo(m_book.getBookViewInfo(windowNum));
			info.setWindow2(showFormulas, showGridlines, showRowColHeadings, false, showZeroValues, useDefaultHdrRGB, rightToLeft, showGuts, false, selected, topRow, leftCol, m_reader);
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
						Format cellFormat = bookIterator.getFormat();
						// Each existing cell in the area gets its format replaced by the merged
						// variant, after the anchor has been inserted.
						cellFormat = cellFormat.getMergedFormat(getBookImpl(), true);
						bookIterator.setCellFormat(cellFormat);
					}
					while (bookIterator.getNext());
				}
			}
		}
	}

	/**
	 * The four directions take the consecutive values 0 to 3.
	 */
	public static final short eLeft = 0;
	public static final short eRight = eLeft + 1;
	public static final short eUp = eRight + 1;
	public static final short eDown = eUp + 1;

	private static final short eVisible = 0;

	private _Clear              m_clear;

	// Copy
	private _CopyRange m_copyRange;

	/**
	 * Scratch objects that calls such as getLastCol and getText overwrite. A result must be read
	 * before the next such call.
	 */
	private final TArea m_tmpArea = new TArea();
	private final FormatBuffer  m_tmpBuffer  = new FormatBuffer();
	private StringParser		m_tmpStringParser;//Object used for string parsing
	private final LRect         m_tmpLRect  = new LRect();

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

	// Sort
	private TArea m_sortRange;
	private boolean           m_bSortRows;
	private int[]             m_sortKeys;
	private int               m_nSortKeys;

    //--------------------------------------------
    // Cell entry
    //--------------------------------------------
    private Cell m_saveCell;

    /**
     * One-element out-parameter that the calc engine's parse fills with the value format it
     * derives. It is reset before every parse.
     */
    private final ValueFormat[] m_newValueFormat = new ValueFormat[1];

	// Sheet parse
	private final short[] m_newValueFormatIndex = new short[1];

	private _Move m_move;

	private SheetImpl   	m_locationSheet;
	private int					m_iLocationRow;
	private int 				m_iLocationCol;

    // Nesting count of anchor fixups; only the outermost level touches the anchors
    private int m_iFixup;

	int							m_nBoundSheetRecordPos;
	int							m_nBOFRecordPos;

	// Attributes
	public final BookImpl m_book;

	int                 		m_nUpdateHeightRow1;
	int                 		m_nUpdateHeightRow2;
	private Entry               m_entry;

	int                         m_nCharWidth       = 7;
    /* default to a standard screen resolution */
    int m_xpi = 96;
	int 						m_ypi = 96;	

	private final DrawingClientImpl m_drawingClient = new DrawingClientImpl();

	/** index of this sheet in the book */
	int m_nSheet;

	////////////////////
	// Private Fields //
	////////////////////

	/**
		Indicates whether this object is valid for reading and writing
		or not.
	*/
	private boolean m_dead = false;
	public boolean             m_bLotusEvaluation;
	boolean             	    m_bEnableProtection;
	/**
	 * Each bit set here means the action stays allowed while the sheet is protected; a clear bit
	 * means it is locked. With flags 0, every isXxxLocked getter returns true. Whole-sheet
	 * protection is kept apart in m_bEnableProtection.
	 */
	int m_protectionFlags;
	short                   	m_nProtectionPassword;

	/** the maximum number of columns */
	private int m_nColCount = 255;

	/** the current hidden state of the sheet */
	short m_eHiddenState;

    // Sheet type
    public short m_eSheetType;

	/* top left cell name, like "D11" */
	private String m_topLeftName;

    /**
     * Names of rows and columns.
     */
    HdrNames m_rowNames = new HdrNames();
	HdrNames					m_colNames         = new HdrNames();

	/** the sheet name */
	private final Name.Default m_name;

	/* The VBA code name. */
	String m_strCodeName;

    /**
     * Row formatting objects.
     */
    public RCInfoList m_rowInfo;

    /**
     * Column formatting objects.
     */
    public RCInfoList m_colInfo;

	/**
		Represents a collection of all the rows on this sheet, and through
		them all of the cells. A row is created only when needed.
	*/
	public final Row.Array m_rows = new Row.Array();

	/** Manufacturer of cells */
	private final Cell.Factory m_cellFactory = new Cell.Factory();
    int m_nLastObjID; // last ID handed out to a shape on this sheet
    /**
     * Conditional formatting entities on this sheet.
     */
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos =
            new ConditionalFormatInfo.Array();

	/**
	 * The drawing is created on first use by getDrawingImpl and registered with the book's drawing
	 * group. hasDrawing does not create it.
	 */
	private final OnDemandFactory m_drawingFactory = new OnDemandFactory() {
		@Override
		protected SharedWithClient createObject() {
			DrawingGroupImpl drawingGroup = m_book.getDrawingGroupImpl();
			// Create a drawing referencing the given draw group.
			DrawingImpl drawing = new DrawingImpl(getDrawingClient(), drawingGroup);

			// A chart sheet's drawing is marked transient.
			if(isChartSheet())
			{
				drawing.setTransient(true);
			}

			// Add the new Drawing to the DrawingGroup
			drawingGroup.addDrawing(drawing);
			return drawing;
        }
        
        @Override
        protected SharedConst getFactoryBorrowingClient() {
            return getDrawingClient();
        }
	};

	// Report range imp.
    final ReportRangeCollectionImpl m_reportRangeCollection = new ReportRangeCollectionImpl(this);
    /**
     * <code>Hyperlink</code>s on this sheet.
     */
    private final com.f1j.util.Array m_hyperlinks = new com.f1j.ss.hyperlink.HyperlinkImpl.Array();

    // Matrix item
    private final com.f1j.util.Array<MatrixRangeImpl> m_matrixRanges = new com.f1j.util.Array<MatrixRangeImpl>(MatrixRangeImpl.class);

	// Pivot range
    private final com.f1j.util.Array m_pivotRanges = new com.f1j.util.Array<PivotRangeImpl>(PivotRangeImpl.class);

	/** print widget info */
	PrintInfo m_printInfo;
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

	/**
		<code>true</code> if this is a sheet for instance of a matrix script.
	*/
	private boolean m_isMatrixScriptInstance;
	private final SheetViewInfoCollection m_sheetViewInfos;
    /**
     * Format for the default header in the top left corner.
     */
    Format m_topLeftHdrFormat;
    /**
     * Format for the row header.
     */
    Format m_rowHdrFormat;
    /**
     * Format for the column header.
     */
    Format m_colHdrFormat;
    /**
     * Hyperlink format
     */
    private CellFormat m_hyperlinkFormat;
	private SharedDataSet       m_defaultDataSet;
	public final com.f1j.util.Array    m_shapes          = new com.f1j.util.Array<ShapeImpl>(ShapeImpl.class);
    /**
     * Merged cells and other anchors on this sheet
     */
    public final AnchorIndex m_anchors = new AnchorIndex();
	public final AnchorIndex m_anchorsEx = new AnchorIndex();// cell change dependent anchors

    private Group m_lastBookGroup = null;
    private Format m_lastBookDefaultFormat = null;
    /**
     * When set, changes on this sheet don't invalidate the book's recalc state.
     */
    private boolean m_bNeverRecalc;

    /**
		Constructs a new <code>SheetImpl</code>.

		@param bookAncestor the book owning this sheet
		@param nSheet index of this sheet
		@param bNeverRecalc whether this sheet is never recalculated
	*/
	protected SheetImpl(BookImpl bookAncestor, int nSheet, boolean bNeverRecalc)
	{
		// Must be set before initTemporaryMembers(), which reads m_book.getGroup().
		m_book = bookAncestor;
		m_sheetViewInfos = new SheetViewInfoCollection();

        initTemporaryMembers();

		m_bNeverRecalc = bNeverRecalc;

		m_nSheet = nSheet;

		m_name = new Name.Default(getGroup(), "");
		m_strCodeName = "";

		// row object
		m_rowInfo = new RCInfoList(this, false);
		// col object
		m_colInfo = new RCInfoList(this, true);

		// fill in row/col info structs
		initRCInfos();

		// init print info
		m_printInfo = new PrintInfo(this);

		invalidateSupBooks();
		invalidateOrder();
	}

    /**
	 * Copies sheet from one book into sheet in another book.
	 * @param sheetSrc source sheet from source book
	 * @param cpInfo copy information
	*/
	private SheetImpl(SheetImpl sheetSrc, com.f1j.util.CopyInfo cpInfo)
	{
		super(sheetSrc, cpInfo);

		// get our book dst
		m_book = (BookImpl) sheetSrc.m_book.getDstCopy(cpInfo);
		m_sheetViewInfos = new SheetViewInfoCollection();

		m_name = new Name.Default(getGroup(), "");
		initTemporaryMembers();

		// On undo copies, the code name and m_bNeverRecalc are not set and keep their field
		// defaults. Otherwise m_bNeverRecalc comes from the destination book, not from the source
		// sheet.
		if (!cpInfo.isUndo())
		{
			// check that we must not recalc this sheet
			m_bNeverRecalc = m_book.m_bNeverRecalc;
			m_strCodeName = sheetSrc.m_strCodeName;
		}
	}

	public static SheetImpl fromAPI(Sheet sheet) {
		return (SheetImpl) sheet;
	}

	public Sheet getSheetAPI() {
		return this;
	}

	RWSheet getRWSheet(RWBase rwBook) {
		return new RWSheetImpl(rwBook);
	}

	public final DrawingClient getDrawingClient() { return m_drawingClient; }

	public static SheetImpl fromDrawingClient(DrawingClient drawingClient) {
		// This is checked only when assertions are on; otherwise an unrelated client fails at the
		// cast.
		assert drawingClient instanceof DrawingClientImpl;
		DrawingClientImpl drawingClientImpl = (DrawingClientImpl) drawingClient;
		return drawingClientImpl.getSheetImpl();
	}

	/**
	 * Only drawing clients created by a sheet are of this type, so this separates sheet drawings
	 * from other owners.
	 */
	public static boolean isSheet(DrawingClient drawingClient) {
		if (drawingClient instanceof DrawingClientImpl) {
			return true;
		}
		return false;
	}

	public static ColorImpl getFilterColor() {
		return UIColor.blue;
	}

	public void addColPageBreak(int colBreak) {
		m_printInfo.getColBreaks().add(colBreak);
	}

	public GRObject addGRObject(short objectType, double x, double y, double width, double height) throws F1Exception {
		// Types are checked before any shape is created. A type that passes this check but has no
		// case below raises UnsupportedFeatureException.
		if (GRObject.isValidObjectType(objectType) == false) {
			throw new F1Exception((short) 37);
		}

		ClientAnchorImpl anchor  = new ClientAnchorImpl();
		anchor.set(x, y, width, height);

		// Object types map to auto shape types, a chart frame or a picture
		ShapeImpl graph;
		switch (objectType) {
		case 0:
			graph = getDrawingImpl().addAutoShape((short) 2, anchor);
			break;

		case 1:
			graph = getDrawingImpl().addAutoShape((short) 0, anchor);
			break;

		case 2:
			graph = getDrawingImpl().addAutoShape((short) 1, anchor);
			break;

		case 4:
			graph = ((DrawingImpl) getDrawingImpl()).addGraphicFrame(GraphicFrameTypes.CHART, anchor);
			break;

		case 5:
			graph = getDrawingImpl().addAutoShape((short) 3, anchor);
			break;

		case 7:
			graph = getDrawingImpl().addOldPicture(anchor);
			break;

		default:
			throw new UnsupportedFeatureException();
		}
		assert graph != null;
		return ((ClientDataImpl) graph.m_cd).getGRObject();
	}

	public void addRowPageBreak(int rowBreak) {
		m_printInfo.getRowBreaks().add(rowBreak);
	}	

	public void autoFill(int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2, int targetRow1, int targetCol1, int targetRow2) throws F1Exception {
		AutoFiller autoFiller = m_book.getAutoFiller();
		autoFiller.tryToFill(this, sourceRow1, sourceCol1, sourceRow2, sourceCol2, targetRow1, targetCol1, targetRow2);
	}

	public void clearRange(int row1, int col1, int row2, int col2, short clear) throws F1Exception {
		clear(row1, col1, row2, col2, false, (short) 0, clear, true);
	}

	public void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] arr) throws F1Exception {
		// Rows and cells are grown to row2 and col2 up front rather than once per setNumber.
		// arr[0][0] goes to (row1, col1), so arr must be at least (row2-row1+1) by (col2-col1+1).
		// For example, rows 5-7 and columns 2-3 need a 3x2 array.
		growRows(row2);
		for (int i = row1; i <= row2; i++) {
			Row row = initRow(i);
			row.growCells(col2);
			for (int j = col1; j <= col2; j++) {
				setNumber(i, j, arr[i - row1][j - col1]);
			}
		}
	}

	/**
	 * The same relative indexing applies: arr[i-row1][j-col1] receives cell (i, j).
	 */
	public void copyDataToArray(int row1, int col1, int row2, int col2, double[][] arr) throws F1Exception {
		for (int i = row1; i <= row2; i++) {
			for (int j = col1; j <= col2; j++) {
				arr[i - row1][j - col1] = getNumber(i, j, true);
			}
		}
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short copy) throws F1Exception {
		// Runtime failures from the copy are rethrown as F1Exception so that callers only deal
		// with the declared exception.
		try {
			TArea srcArea = new TArea(srcRow1, srcCol1, srcRow2, srcCol2);
			copyRange(new TArea(row1, col1, row2, col2), srcSheet, srcArea, null, (short) 0, false, copy, false);
		}
		catch (RuntimeException e) {
			throw new F1Exception(e);
		}
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, boolean bWassEnableEnlargeCell, short copy, boolean bCutPasteExternal, boolean bRetainUnlockedCells) throws F1Exception {
		copyRange(row1, col1, row2, col2, srcSheet, srcRow1, srcCol1, srcRow2, srcCol2, bWassEnableEnlargeCell, copy, bCutPasteExternal, bRetainUnlockedCells, null);
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, boolean bWassEnableEnlargeCell, short copy, boolean bCutPasteExternal, boolean bRetainUnlockedCells, CopyRangeListener listener) throws F1Exception {
		TArea srcArea = new TArea(srcRow1, srcCol1, srcRow2, srcCol2);
		copyRange(new TArea(row1, col1, row2, col2), srcSheet, srcArea, null, (short) 7, bWassEnableEnlargeCell, copy, bCutPasteExternal, false, bRetainUnlockedCells, listener);
	}

	public RangeRef getActiveRange() {
		// m_tmpArea is shared scratch storage and is filled just before the RangeRef is built from
		// it.
		getActiveRange(m_tmpArea);
		return new RangeRef(m_tmpArea, this);
	}	

	public RangeRef getArrayFormulaRange(int row, int col) {
		RangeRef range = null;
		Cell cell = getCell(row, col);

		if (cell != null) {
			CalcFormula arrayForm = cell.getFormula();

			// Returns null unless the cell exists and holds an array formula.
			if ((arrayForm != null) && arrayForm.isArrayFormula()) {
				range = new RangeRef(arrayForm.getArrayRow1(), arrayForm.getArrayCol1(), arrayForm.getArrayRow2(), arrayForm.getArrayCol2(), this);
			}
		}
		return range;
	}

	public Book getBook() {
		return m_book;
	}

	public BookImpl getBookImpl() {
		return m_book;
	}

	public int getColOutlineLevel(int col) {
		return m_colInfo.getOutlineLevel(col);
	}

	public short getColOutlineType(int col) {
		return m_colInfo.getOutlineType(col);
	}

	public String getColText(int col) {
		return m_colNames.getName(col);
	}

	public int getColWidth(int col) {
		return m_colInfo.getSize(col);
	}

	/**
	 * Reports an overlap between any two anchors, including two anchors of the same info, because
	 * every area is checked against the union of all earlier ones.
	 */
	private boolean hasOverlappingConditionalFormats() {
		Region coveredArea = new Region();
		int numberOfRanges = getConditionalFormatInfoCount();
		for (int ixFormat = 0; ixFormat < numberOfRanges; ++ixFormat) {
			ConditionalFormatInfo formatInfo = getConditionalFormatInfo(ixFormat);
			for (int ixArea = 0; ixArea < formatInfo.getAreaCount(); ++ixArea) {
				TAreaConst area = formatInfo.getAreaConst(ixArea);
                if( coveredArea.intersects(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()) ) {
                	return true;
                } else {
                	coveredArea.add(area);
                }
			} // for each area
		} // for each conditional format
		return false;
	}

	/** Reapplies the conditional formats.
	 */
	void reapplyConditionalFormats() {
		// Only rebuilds when two anchors intersect; otherwise the existing infos are left
		// untouched.
		if (hasOverlappingConditionalFormats()) {
			// Save the current conditional formats and their TArea anchors.
			List/*<TAreaConst[] anchors>*/ allAnchors = new ArrayList();
			List/*<ConditionalFormat[] cf>*/ allFormats = new ArrayList();
			int numberOfRanges = getConditionalFormatInfoCount();
			// Collects from the last info to the first, so list entry 0 holds the highest index.
			// The formats are copied out before anything is removed.
			for (int ixRange = numberOfRanges; --ixRange >= 0;) {
				ConditionalFormatInfo formatInfo = getConditionalFormatInfo(ixRange);
				allAnchors.add(formatInfo.getAreas());
				allFormats.add(formatInfo.getConditionalFormats(new CopyInfo()));
			}
			// Remove the conditional formats that currently span the ranges.
			for (Iterator ixRanges = allAnchors.iterator(); ixRanges.hasNext();) {
				TAreaConst[] areas = (TAreaConst[]) ixRanges.next();
				removeConditionalFormats(areas);
			}
			// Store the conditional formats again. They will be added as separate instances, i.e. not overlapping.
			m_conditionalFormatInfos.clear();
			// Re-adding in list order means the originally lower-indexed infos are set last. Each
			// set first removes its areas from the infos already re-added, so those lower-indexed
			// infos keep the overlapping cells.
			for (int ixRange = 0; ixRange < numberOfRanges; ++ixRange) {
				setConditionalFormats((ConditionalFormat[]) allFormats.get(ixRange), (TAreaConst[]) allAnchors.get(ixRange));
			}
		} // if has overlapping conditional formats
	} // reapplyConditionalFormats()

	public ConditionalFormat[] getConditionalFormats(int row, int col) {
		return getConditionalFormats(new TArea[]{new TArea(row, col)});
	}

	public ConditionalFormat[] getConditionalFormats(TAreaConst[] anchors) {
		int result = -1;
		// Combines the per-anchor results. Two anchors under different infos, or any partial
		// cover, give -2. Each anchor's result overwrites the previous one, so the last anchor
		// decides between -1 and an index.
		for (int ix = 0; ix < anchors.length; ++ix) {
			TAreaConst area = anchors[ix];
			int newResult = getConditionalFormat(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
			if (newResult == -2
					|| (newResult != -1 && result != -1 && newResult != result)) {
				// Multiple conditional format are affected.
				result = -2;
				break;
			}
			result = newResult;
		}
		if (result >= 0) {
			return getConditionalFormatInfo(result).getConditionalFormats(getBook().getNullCopyInfo());
		} else if (result == -1) {
			return new ConditionalFormat[0];
		} else {
			// With a partial or mixed cover, a single placeholder format with type 0 and operator
			// 0 is returned instead of any real format.
			ConditionalFormat cf = new ConditionalFormat(this);
			cf.setType((short) 0);
			cf.setOperator((short) 0);
			return new ConditionalFormat[] {cf};
		}
	}

	/** Finds out whether there is a conditional format at the given area.
	 * @param row1 the first row of the area.
	 * @param col1 the first column of the area.
	 * @param row2 the last row of the area.
	 * @param col2 the last column of the area.
	 * @return <code>-1</code> if there is no conditional format at the given
	 *  area; <code>-2</code> if there is a condition format at part
	 *  of the area but not at the whole area; and zero or positive if
	 *  the whole area contains a conditional format. In the latest case,
	 *  the return value is the index of the conditional format
	 *  ( {@link #getConditionalFormatInfo(int)}.
	 */
	int getConditionalFormat(int row1, int col1, int row2, int col2) {
		// Scans the infos from last to first and looks only at the first anchor of each info that
		// touches the area. A second info touching the area, or an anchor that only partly covers
		// it, gives -2. For example, rows 2-4 lying inside one anchor of info 3 and touching no
		// other info give 3.
		int iRange = -1;
		for (int ixRange = getConditionalFormatInfoCount(); ixRange-- > 0;) {
			ConditionalFormatInfo formatInfo = getConditionalFormatInfo(ixRange);
			if (formatInfo.intersects(row1, col1, row2, col2)) {
				for (int ixAnchor = formatInfo.getAreaCount(); ixAnchor-- > 0;) {
					TAreaConst anchor = formatInfo.getArea(ixAnchor);
					if (anchor.intersects(row1, col1, row2, col2)) {
						if (iRange == -1 && anchor.contains(row1, col1) && anchor.contains(row2, col2)) {
							iRange = ixRange;
						} else {
							return -2; // A non contained area is intersected.
						}
						break;
					}
				}
			}
		}
		return iRange;
	}

	public void setConditionalFormats(ConditionalFormat[] formats,
			TAreaConst[] anchors) {
		removeConditionalFormats(anchors);
		addConditionalFormats(formats, anchors);
	}

	public void setConditionalFormats(ConditionalFormat[] formats, int row,
			int col) {
		setConditionalFormats(formats, new TArea[]{new TArea(row, col)});
	}

	/** Removes a {@link ConditionalFormatInfo}. The parameter <code>ciRange</code>
	 * must be one of the initially retrieved entities by {@link #getConditionalFormatInfo(int)}
	 * and must currently be part of {@link #m_conditionalFormatInfos}.
	 * @param ciRange an element of {@link #m_conditionalFormatInfos}.
	 */
	public void removeConditionalFormat(ConditionalFormatInfo ciRange) {
		m_conditionalFormatInfos.remove(ciRange);
	}

	/** Tests whether the given {@link ConditionalFormatInfo} is contained in the
	 * {@link #m_conditionalFormatInfos}.
	 * @param ciRange an element of {@link #m_conditionalFormatInfos}.
	 */
	boolean containsConditionalFormat(ConditionalFormatInfo ciRange) {
		return m_conditionalFormatInfos.contains(ciRange);
	}

	/** Removes all conditional formats from the given areas.
	 * @param anchors the areas from which to remove conditional formats.
	 */
	void removeConditionalFormats(TAreaConst[] anchors) {
		for (TAreaConst area : anchors) {
			removeConditionalFormats(area);
		}
	}

	/** Removes all conditional formats from the given area.
	 * @param area the area from which to remove conditional formats.
	 */
	public void removeConditionalFormats(TAreaConst area) {
		removeConditionalFormats(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
	}

	void removeConditionalFormats(int row1, int col1, int row2, int col2) {
		// The rows in the range are updated before any format is removed.
		updateRows(row1, row2, false, true);
		// Walks from the end so the indices still to visit are unaffected if an info leaves the
		// list during removal.
		for (int ixRange = getConditionalFormatInfoCount() - 1; ixRange >= 0; --ixRange) {
			ConditionalFormatInfo ciRange = getConditionalFormatInfo(ixRange);
			if (ciRange.intersects(row1, col1, row2, col2)) {
				ciRange.remove(row1, col1, row2, col2);
			}
		}
	}

	public void addConditionalFormats(ConditionalFormatInfo.Array conditionalFormatInfos, com.f1j.util.CopyInfo copyInfo) {
		CopyInfo sheetCopyInfo = (CopyInfo) copyInfo;
		// Each info replaces whatever is already in its areas, so where areas overlap the later
		// info in the array wins.
		for (ConditionalFormatInfo conditionalFormatInfo : (Iterable<ConditionalFormatInfo>) conditionalFormatInfos) {
			setConditionalFormats(conditionalFormatInfo.getConditionalFormats(sheetCopyInfo),
					conditionalFormatInfo.getAreas());
		}
	}

	/**
	 * Listeners are asked in order, and the first one that returns true ends the loop, so later
	 * listeners are not called.
	 */
	public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean bSetDefaults) throws F1Exception {
		final int nCount = m_book.getBookListenerCount();
		for (int i = 0; i < nCount; i++) {
			final BookListener bookListener = m_book.getBookListener(i);
			if (bookListener.setColumnWidthAuto(this, row1, col1, row2, col2, bSetDefaults)) {
				return;
			}
		}
	}

	/**
	 * As with column widths, the first listener that handles the request stops the loop.
	 */
	public void setRowHeightAuto(int row1, int row2, int nFlag, int eVisibilityVisible, boolean updateHeight) throws F1Exception {
		final int nCount = m_book.getBookListenerCount();
		for (int i = 0; i < nCount; i++) {
			final BookListener bookListener = m_book.getBookListener(i);
			if (bookListener.setRowHeightAuto(this, row1, row2, nFlag, eVisibilityVisible, updateHeight)) {
				return;
			}
		}
	}

	/**
	 * Unlike the range overload above, this one notifies every listener without stopping early.
	 */
	public void setColWidthAuto(RangeImpl range) throws F1Exception {
		final int nCount = m_book.getBookListenerCount();
		for (int i = 0; i < nCount; i++) {
			m_book.getBookListener(i).setColumnWidthAuto(this, range);
		}
	}

	/** Set the workbook-level default data set for the sheet.
	 *
	 *  @see Sheet#setDefaultDataSet(DataSet)
	 *
	 *  @param defaultDataSet - the data set, or null to remove the default data set from the sheet.
	 */
	void setSharedDefaultDataSet(SharedDataSet defaultDataSet) {
		// A non-null data set must already be registered in the book's query master collection.
		assert defaultDataSet == null || m_book.getDataQueryMasterCollection().exists(defaultDataSet.getName());
		m_defaultDataSet = defaultDataSet;
		// Matrix commands are revalidated because they may depend on the sheet's default data set.
		m_book.getMatrixGroupImpl().revalidateCommands();
		setModified();
	}

	/** Internal attribute accessor.
	 */
	public final SharedDataSet getSharedDefaultDataSet() {
		if (m_defaultDataSet != null) {
			// Drop the default data set once it no longer exists in the book
			if (! m_book.getDataQueryMasterCollection().exists(m_defaultDataSet.getName())) {
				m_defaultDataSet = null;
			}
		}
		return m_defaultDataSet;
	}

	public DataSet getDefaultDataSet() {
		getLock();
		try {
			return getSharedDefaultDataSet();
		}
		finally {
			releaseLock();
		}
	}

	public void setDefaultDataSet(DataSet defaultDataSet) throws InvalidArgumentException {
		getLock();
		try {
			// Only data sets that belong to this book are accepted; null clears the default. The
			// lock is held across both the check and the store.
			if ((defaultDataSet != null) && !m_book.hasDataSet(defaultDataSet)) {
				throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
			}
			setSharedDefaultDataSet((SharedDataSet) defaultDataSet);
		}
		finally {
			releaseLock();
		}
	}

	public DataRangeCollection getDataRangeCollection() {
		return m_reportRangeCollection;
	}

	public boolean isDataRangeInRegion(Region cellRegion) {
		boolean inRegion = false;
		// Stops at the first data range that intersects any area of the region. An empty
		// collection or an empty region gives false.
		for (int cntr = 0, size = m_reportRangeCollection.getSize(); cntr < size; cntr++) {
			TAreaConst dataRangeArea = m_reportRangeCollection.getDataRange(cntr).getRange();
			for (int nAreaCounter = cellRegion.getAreaCount() - 1; nAreaCounter >= 0; nAreaCounter--) {
				TAreaConst area = cellRegion.getArea(nAreaCounter);
				if (dataRangeArea.intersects(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2())) {
					inRegion = true;
					break;
				}
			}
			if (inRegion) {
				break;
			}
		}

		return inRegion;
	}

	public int getDefaultColWidth() {
		return m_colInfo.getDefSize();
	}

	public int getDefaultRowHeight() {
		return m_rowInfo.getDefSize();
	}

	public com.f1j.drawing.Drawing getDrawing() {
		return getDrawingImpl().getAPI();
	}

	/**
	 *	Return drawing layer; Used for internal purposes
	 *
	 *	@return	a drawing
	 */
	public final com.f1j.drawing.DrawingImpl getDrawingImpl() {
		return (DrawingImpl) m_drawingFactory.getObject();
	}

	public boolean hasDrawing() {
		return m_drawingFactory.hasObject();
	}

	public void setDrawing(DrawingImpl drawing, Reader r) {
		assert Reader.Auditor.verify(r, SheetImpl.class);
		m_drawingFactory.setObject(drawing);
	}

	/** Completely deletes drawing layer */
	public final void deleteDrawing() {
		m_drawingFactory.deepClear();
	}

	public String getEntry(int row, int col) {
		// m_tmpBuffer is scratch storage shared by the whole sheet. Its text is turned into a
		// String before returning, so the next call cannot change a result that was already
		// returned.
		getCellText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getEntry(String startCell) throws F1Exception {
		// getLocation fills the shared location fields, and the cell may be on another sheet. The
		// finally block clears them on both the normal and the exception path.
		getLocation(startCell);
		try {
			return m_locationSheet.getEntry(m_iLocationRow, m_iLocationCol);
		}
		finally {
			clearLocation();
		}
	}

	public GRObject getFirstGRObject() {
		int index = 0;
		ShapeImpl shape = null;
		// Null slots and deleted shapes are skipped, so this returns the first live shape, or null
		// when there is none.
		while (index < m_shapes.getSize()) {
			shape = getShape(index);
			if ((shape != null) && !shape.isDeleted()) {
				return ((ClientDataImpl) shape.m_cd).getGRObject();
			}
			++index;
		}
		return null;
	}

	GRObject getNextGRObject(int index) {
		ShapeImpl shape = null;
		// Starts after the given index and skips null and deleted shapes in the same way as
		// getFirstGRObject.
		do {
			++index;
			if (index >= m_shapes.getSize()) {
				return null;
			}
			shape = getShape(index);
		}
		while ((shape == null) || shape.isDeleted());

		return ((ClientDataImpl) shape.m_cd).getGRObject();
	}

	public String getFormattedText(int row, int col) throws F1Exception {
		getFormattedText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getFormula(int row, int col) throws F1Exception {
		return getFormula(row, col, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	public GRObject getGRObject(int index) {
		// Unlike the first/next walk, this returns deleted shapes too; only an index past the end
		// or an empty slot gives null.
		if (index < m_shapes.getSize()) {
			ShapeImpl shape = getShape(index);
			if (shape != null) {
				return ((ClientDataImpl) shape.m_cd).getGRObject();
			}
		}
		return null;
	}

	public GRObject getGRObject(String name) {
		ShapeImpl shape = null;
		int index = 0;
		// Returns the first shape whose name matches exactly, deleted shapes included.
		while (index < m_shapes.getSize()) {
			shape = getShape(index);
			if (shape != null) {
				if (name.equals(shape.getName())) {
					return ((ClientDataImpl) shape.m_cd).getGRObject();
				}
			}
			++index;
		}
		return null;
	}

	@Override
	public short getHiddenState() {
		return m_eHiddenState;
	}

	@Override
	public int getLastCol() {
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

	@Override
	public int getLastColForRow(int row) {
		Row r = getRow(row);
		// -1 means the row does not exist.
		return ((r == null) ? -1 : r.getCell2());
	}

	@Override
	public int getLastRow() {
		getActiveRange(m_tmpArea);
		return m_tmpArea.getRow2();
	}

	@Override
	public int getLastDataCol() {
		getActiveRange(m_tmpArea, false, true);
		return m_tmpArea.getCol2();
	}

	@Override
	public int getLastDataColForRow(int row) {
		Row r = getRow(row);
		return ((r == null) ? -1 : r.getLastDataCol());
	}

	@Override
	public int getLastDataRow() {
		getActiveRange(m_tmpArea, false, true);
		return m_tmpArea.getRow2();
	}

	@Override
	public boolean getLogical(int iRow, int iCol) throws F1Exception {
		return getLogical(iRow, iCol, true);
	}

	@Override
	public String getCodeName() {
		return m_strCodeName;
	}

	@Override
	public String getNextAvailableSheetName(boolean bStartFromBeginning, boolean bCheckCodeName) {
		String strSheetFormat = bStartFromBeginning ? com.f1j.ss.pvt.Resources.getResources(getBook().getGroup()).getString(1073741826) : com.f1j.ss.pvt.Resources
				.getResources(getBook().getGroup()).getString(1073741825);
		// Without bStartFromBeginning the search starts just after this sheet's own number.
		int iNewSheetNumber = bStartFromBeginning ? 1 : (m_nSheet + 1);
		while (true) {
			String strNewSheetName = Resources.formatString(strSheetFormat, Integer.toString(iNewSheetNumber));
			if (!bCheckCodeName && (m_book.findSheet(strNewSheetName) == null)) {
				return strNewSheetName;
			}
			else if (bCheckCodeName && (m_book.findSheetByCodeName(strNewSheetName) == null)) {
				return strNewSheetName;
			}
			iNewSheetNumber++;
			// Numbers wrap after 32768, so the search starts again at 1.
			if (iNewSheetNumber > 32768) {
				iNewSheetNumber = 1;
			}
		}
	}

	@Override
	public double getNumber(int iRow, int iCol) {
		return getNumber(iRow, iCol, true);
	}

	@Override
	public int getProtectionFlags() {
		return m_protectionFlags;
	}

	@Override
	public int getRowHeight(int iRow) {
		return m_rowInfo.getSize(iRow);
	}

	@Override
	public int getRowOutlineLevel(int iRow) {
		return m_rowInfo.getOutlineLevel(iRow);
	}

	@Override
	public short getRowOutlineType(int iRow) {
		return m_rowInfo.getOutlineType(iRow);
	}

	@Override
	public String getRowText(int iRow) {
		return m_rowNames.getName(iRow);
	}

	@Override
	public int getSheetNumber() {
		// Cache sheets (type 3) have no sheet number.
		assert m_eSheetType != 3;
		return m_nSheet;
	}

	@Override
	public short getSheetType() {
		return m_eSheetType;
	}

	/**
	 * Type 3 marks a cache sheet.
	 */
	public boolean isCacheSheet() {
		return getSheetType() == 3;
	}

	private void setHiddenState(short eHiddenState, Reader reader) {
		m_eHiddenState = eHiddenState;
	}

	@Override
	public void setHiddenState(short eHiddenState) throws F1Exception {
		if (m_book.isProtected())
			throw new AccessDeniedException(AccessDeniedException.eBookIsProtected);
		if (m_eHiddenState == eHiddenState)
			return;
		// Only states 0, 1 and 2 are accepted. Any other value fails with error 2.
		switch (eHiddenState) {
			case 1:
			case 2:
				// at least one other sheet has to stay visible
				int c = m_book.getSheetCount();
				// The count goes down from the last sheet. c ends at -1 only when no other sheet
				// is visible (state 0).
				while (c-- != 0) {
					SheetImpl rSheet = m_book.getSheetImpl(c);
					if (rSheet == this)
						continue;
					if (rSheet.getHiddenState() == 0)
						break;
				}
				if (c == -1) {
					throw new F1Exception((short) 56);
				}
				break;
			case 0:
				break;
			default:
				throw new F1Exception((short) 2);
		}
		m_eHiddenState = eHiddenState;
		m_book.fixupViewInfos();
		invalidateAll(false, false);
	}

	@Override
	public String getText(int iRow, int iCol) {
		getText(iRow, iCol, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	@Override
	public String getTopLeftText() {
		return m_topLeftName;
	}

	@Override
	public short getType(int iRow, int iCol) {
		Cell pCell = getCell(iRow, iCol);
		short iRetType = 0;
		if (pCell != null) {
			// A formula cell is recalculated first so the type matches its current value.
			if (pCell.isFormula()) {
				m_book.checkRecalc(true);
			}
			if (pCell.isNumber()) {
				iRetType = 1;
			}
			else if (pCell.isText()) {
				iRetType = 2;
			}
			else if (pCell.isLogical()) {
				iRetType = 3;
			}
			else if (pCell.isError()) {
				iRetType = 4;
			}
			// Extended cells report a negated code, so text in an extended cell gives -2. A
			// missing cell gives 0.
			iRetType = (short) (pCell.isExtendedCell() ? -iRetType : iRetType);
		}
		return iRetType;
	}

	@Override
	public boolean isAllowed(int flags) {
		int flagsActual = flags;
		if (!m_book.isDoingCallback() && m_bEnableProtection) {
			// these flags stay allowed on a protected sheet
			flagsActual &= (getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000);
		}
		// The request is allowed only if every requested bit survived the mask.
		return flagsActual == flags;
	}

	@Override
	public boolean isArrayFormula(int iRow, int iCol) {
		Cell pCell = getCell(iRow, iCol);
		return (pCell != null) && pCell.isArrayFormula();
	}

	/**
	 * This will tell us if there are any array formulas in the rectangle passed
	 * to it.
	 */
	private boolean containsArrayFormula(int iRow1, int iCol1, int iRow2, int iCol2) {
		for (int iRow = iRow1; iRow <= iRow2; iRow++) {
			for (int iCol = iCol1; iCol <= iCol2; iCol++) {
				Cell pCell = getCell(iRow, iCol);
				if ((pCell != null) && pCell.isArrayFormula()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isChartSheet() {
		return m_eSheetType == 1;
	}

	@Override
	public boolean isEnableProtection() {
		return isProtected();// same thing
	}

	@Override
	public boolean isProtected() {
		return m_bEnableProtection && !m_book.isDoingCallback();
	}

	@Override
	public boolean isPasswordProtected() {
		// The stored password is already encrypted, and 0 means none.
		return m_bEnableProtection && (m_nProtectionPassword != 0); // already
																	// encrypted
	}

	@Override
	public boolean isLotusEvaluation() {
		return m_bLotusEvaluation;
	}

	@Override
	public void removeGRObject(GRObject rObj) throws F1Exception {
		if (isChartSheet() && rObj.getType() == 4) {
			throwF1General();
		}
		getDrawingImpl().deleteShape(rObj.getShapeImpl());
	}

	@Override
	public void setArrayFormula(int row1, int col1, int row2, int col2, String formulaExposed) throws F1Exception {
		try {
			m_tmpStringParser.init(formulaExposed);
			setArrayFormula(row1, col1, row2, col2, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo(536870912));
		}
		catch (RuntimeException rex) {
			throw new F1Exception(rex);
		}
	}

	public void setColSummaryBeforeDetail(boolean bSummaryBeforeDetail) {
		m_colInfo.setSummaryBeforeDetail(bSummaryBeforeDetail);
		invalidateAll(false, true);
	}

	@Override
	public void setColOutlineLevel(int iCol1, int iCol2, int iLevel, boolean bDraw) throws F1Exception {
		// Anchors are prepared before the outline change and fixed up in finally, so they are
		// repaired even if setOutlineLevel throws.
		prepareAnchorsForFixup(false, true, 0, iCol1);
		try {
			m_colInfo.setOutlineLevel(iCol1, iCol2, iLevel, bDraw);
			invalidateAll(false, true);
		} finally {
			fixupAnchors(false, true, 0, iCol1);
		}
	}

	@Override
	public void setColOutlineCollapsed(int iCol, boolean bCollapsed) throws F1Exception {
		RCInfoItem colInfo = getColInfo(iCol);
		if (colInfo.isCollapsed() != bCollapsed) {
			m_colInfo.setCollapsed(iCol, bCollapsed);
		}
	}

	@Override
	public void setColText(int iCol, String strName) throws F1Exception {
		m_colNames.setName(iCol, strName);
		if (strName == null) {
			// A null name removes the header text, and shrink then drops the unused entries.
			m_colNames.shrink();
		}
		invalidateAll(false, false);
	}

	@Override
	public void setEnableProtection(boolean bEnableProtection) {
		// This overload cannot declare checked exceptions, so a password-protected sheet is
		// refused through an unchecked wrapper.
		if (m_bEnableProtection && (m_nProtectionPassword != 0))
			throw new UndeclaredThrowableException(
					new AccessDeniedException(AccessDeniedException.eInvalidPassword));
		m_bEnableProtection = bEnableProtection;
		// Enabling resets the flags to the default 17408. Disabling leaves the old flags in place.
		if (bEnableProtection) {
			m_protectionFlags = 17408;
		}
		m_nProtectionPassword = 0;
		m_book.modified(true);
		m_book.invalidate(131072);
	}

	@Override
	public void setEnableProtection(boolean bEnableProtection, String strPassword) throws F1Exception {
		try {
			setProtection(bEnableProtection, strPassword, 17408);
		} catch (RuntimeException ex) {
			throw new F1Exception(ex);
		}
	}

	@Override
	public void setProtection(boolean bEnableProtection, String strPassword, int iProtectionFlags) throws AccessDeniedException, InvalidArgumentException, ReportPreviewException {
		short passwd = 0;
		// A null or empty password is stored as 0, which means no password.
		if (strPassword != null && strPassword.length() > 0) {
			passwd = EncryptPassword.encryptPassword(strPassword, false, m_book.getGroup());
		}
		// A sheet already protected with a password can only be changed by giving the same
		// password. The encrypted forms are compared.
		if(m_bEnableProtection) {
			// If sheet already is protected, we have to have a matching password.
			if(m_nProtectionPassword != 0) {
				if(m_nProtectionPassword != passwd)
					throw new AccessDeniedException(AccessDeniedException.eInvalidPassword);
			}
		}
		m_bEnableProtection = bEnableProtection;
		if (m_bEnableProtection) {
			// Only bits 0..14 may be set, and bit 0x400 needs bit 0x4000 with it. The default
			// 17408 (0x4400) has both bits and passes, while 1024 alone is rejected.
			if(((iProtectionFlags & ~0x7fff) != 0) ||
			1024 == (iProtectionFlags & 0x4400)) {
				throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
			}
			m_protectionFlags = iProtectionFlags;
		}
		// Remove existing password if protection is disabled.
		m_nProtectionPassword = m_bEnableProtection ? passwd : 0;
		m_book.modified(true);
		m_book.invalidate(131072);
	}

	/**
	 * Packs the state into one int: the low 16 bits hold the encrypted password and bit 31 holds
	 * the enabled flag. A protected sheet with password 0x1234 gives 0x80001234. Protection stays
	 * off until resumeProtection gets this value back.
	 */
	public int suspendProtection() {
		int passwd = (m_nProtectionPassword & 0xFFFF);
		if(m_bEnableProtection) passwd |= 0x80000000;
		m_bEnableProtection = false;
		m_nProtectionPassword = 0;
		return passwd;
	}

	public void resumeProtection(long tag) {
		m_nProtectionPassword = (short)(tag & 0xFFFF);
		// An int tag with bit 31 set is negative and sign-extends to 0xFFFFFFFF80001234, so this
		// mask still sees the enabled flag.
		m_bEnableProtection = (tag & 0xFFFFFFFF80000000L) != 0;
	}

	@Override
	public void setEntry(int iRow, int iCol, String fmtEntry) throws F1Exception {
		enter(null, getBook().getGroup().getBasicLocaleInfo(), iRow, iCol, m_tmpBuffer.init(fmtEntry));
	}

	@Override
	public void setEntry(String strArea, String fmtEntry) throws F1Exception {
		// getLocation fills the location fields, and clearLocation resets them even when the entry
		// fails.
		getLocation(strArea);
		try {
			m_locationSheet.setEntry(m_iLocationRow, m_iLocationCol, fmtEntry);
		} finally {
			clearLocation();
		}
	}

	@Override
	public void setFormula(int iRow, int iCol, String formulaExposed) throws F1Exception {
		m_tmpStringParser.init(formulaExposed);
		setFormula(iRow, iCol, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	@Override
	public void setLogical(int iRow, int iCol, boolean bValue) throws F1Exception {
		checkLocked(iRow, iCol, iRow, iCol, (short) 8);
		if (wantsOnEntry()) {
			Entry pEntry = getCachedEntry();
			pEntry.m_value.setValue(bValue);
			// If the entry callback returns true it has handled the value, and no cell is written.
			if (onEntry(iRow, iCol, pEntry, true))
				return;
		}
		Cell rCell = newCell(iRow, iCol, false, true, true);
		rCell.setValue(bValue);
	}

	@Override
	public void setLotusEvaluation(boolean bLotusEvaluation) {
		if (m_bLotusEvaluation != bLotusEvaluation) {
			m_bLotusEvaluation = bLotusEvaluation;
			m_book.modified(true);
			invalidateRecalc();
		}
	}

	// sets the number without the lock and entry checks
	private void setNumberDirect(int iRow, int iCol, double dValue) {
		Cell rCell = newCell(iRow, iCol, false, true, true);
		rCell.setValue(dValue);
		// With precision as displayed, the stored value is adjusted to the cell's format after it
		// is set.
		if (m_book.isPrecisionAsDisplayed()) {
			rCell.getFormat().getValueFormat().setPrecisionAsDisplayed(getGroup(), rCell);
		}
	}

	@Override
	public void setNumber(int iRow, int iCol, double dValue) throws F1Exception {
		checkLocked(iRow, iCol, iRow, iCol, (short) 8);
		if (wantsOnEntry()) {
			Entry pEntry = getCachedEntry();
			pEntry.m_value.setValue(dValue);
			if (onEntry(iRow, iCol, pEntry, true))
				return;
		}
		setNumberDirect(iRow, iCol, dValue);
	}

	public void setRowSummaryBeforeDetail(boolean bSummaryBeforeDetail) {
		m_rowInfo.setSummaryBeforeDetail(bSummaryBeforeDetail);
		invalidateAll(false, true);
	}

	@Override
	public void setRowOutlineLevel(int iRow1, int iRow2, int iLevel, boolean bDraw) throws F1Exception {
		// The book lock is held across the whole prepare, change and fixup sequence.
		m_book.getLock();
		try {
			prepareAnchorsForFixup(true, false, iRow1, 0);
			try {
				m_rowInfo.setOutlineLevel(iRow1, iRow2, iLevel, bDraw);
				invalidateAll(false, true);
			} finally {
				fixupAnchors(true, false, iRow1, 0);
			}
		} finally {
			m_book.releaseLock();
		}
	}

	@Override
	public void setRowOutlineCollapsed(int iRow, boolean bCollapsed) throws F1Exception {
		RCInfoItem rowInfo = getRowInfo(iRow);
		if (rowInfo.isCollapsed() != bCollapsed) {
			m_rowInfo.setCollapsed(iRow, bCollapsed);
		}
	}

	@Override
	public void setRowText(int iRow, String strName) throws F1Exception {
		m_rowNames.setName(iRow, strName);
		// A null name removes the header text, and shrink then drops the unused entries.
		if (strName == null) {
			m_rowNames.shrink();
		}
		updateRow(iRow, true, false);
	}

	// static check for sheet name being valid
	public static void checkInvalidSheetName(String strName) throws InvalidNameException {
		// A null name passes. Otherwise the name must have 1 to 31 characters, none of : \ / ? * [
		// ], and no apostrophe at either end.
		if (strName != null) {
			if ((strName.length() < 1) || (strName.length() > 31) || (strName.indexOf(':') >= 0)
					|| (strName.indexOf('\\') >= 0) || (strName.indexOf('/') >= 0) || (strName.indexOf('?') >= 0)
					|| (strName.indexOf('*') >= 0) || (strName.indexOf('[') >= 0) || (strName.indexOf(']') >= 0)
					|| strName.startsWith("'") || strName.endsWith("'")) {
				throw new InvalidNameException(InvalidNameException.eInvalidSheetName);
			}
		}
	}

	// throws exception when sheet name is duplicated in the book
	private void checkDuplicateSheetName(String strName) throws DuplicateNameException {
		int c = m_book.getSheetCount();
		while (c-- > 0) {
			SheetImpl pSheet = m_book.getSheetImpl(c);
			// This sheet and unnamed sheets are skipped, so renaming a sheet to its own name is
			// allowed.
			if ((pSheet != this) && (pSheet.getName() != null) && pSheet.equalsSheetName(strName)) {
				throw new DuplicateNameException(DuplicateNameException.eDuplicateSheetName);
			}
		}
	}

	// throws exception when sheet name is not valid or is duplicated in the
	// book
	private void checkSheetName(String strName) throws InvalidNameException, DuplicateNameException {
		SheetImpl.checkInvalidSheetName(strName);
		checkDuplicateSheetName(strName);
	}

	@Override
	public void setName(String strName) throws F1Exception {
		checkSheetName(strName);
		setName(strName, true, true);
	}

	@Override
	public void setCodeName(String strCodeName) throws F1Exception {
		m_book.checkCodeName(strCodeName, this);
		m_strCodeName = strCodeName;
	}

	public void initializeCodeName() {
		// Code names follow the same numbering as sheet names but are checked only against other
		// code names.
		if ((m_strCodeName == null) || (m_strCodeName.length() < 1)) {
			m_strCodeName = getNextAvailableSheetName(false, true);
		}
	}

	@Override
	public void setSheetType(short eSheetType) {
		m_eSheetType = eSheetType;
	}

	@Override
	public void setText(int iRow, int iCol, String strValue) throws F1Exception {
		checkLocked(iRow, iCol, iRow, iCol, (short) 8);
		// Text longer than 32767 characters fails with error 25. Null passes this check.
		if ((strValue != null) && (strValue.length() > 32767)) {
			throw new F1Exception((short) 25);
		}
		if (wantsOnEntry()) {
			Entry pEntry = getCachedEntry();
			pEntry.m_value.setText(strValue);
			// If the entry callback returns true it has handled the value, and no cell is written.
			if (onEntry(iRow, iCol, pEntry, true)) {
				return;
			}
		}
		Cell rCell = newCell(iRow, iCol, false, true, true);
		rCell.setText(strValue);
	}

	@Override
	public void setTopLeftText(String strTopLeft) {
		m_topLeftName = strTopLeft;
		invalidateAll(false, false);
	}

	@Override
	public void setHeadlessSheetViewInfo(SheetViewInfo viewInfo) {
		getHeadlessSheetViewInfo().copy(viewInfo);
		m_book.modified(false);
	}

	@Override
	public void sort(int iRow1, int iCol1, int iRow2, int iCol2, boolean bRows, int[] aKeys) throws F1Exception {
		sort(iRow1, iCol1, iRow2, iCol2, bRows, aKeys, aKeys.length);
	}

	public boolean canMergeCells(TAreaConst area) {
		DataRangeCollection nlps = getDataRangeCollection();
		// Merging is refused across a data range boundary or over a pivot range.
		if (nlps != null && nlps.isOverAnyBoundary(area))
			return false;
		if (getPivotRange(area) != null)
			return false;
		return true;
	}

	@Override
	public boolean isCellLocked(int iRow, int iCol) {
		// without a cell the row format decides, else the column format
		Format c;
		Cell pCell = getCell(iRow, iCol);
		if (pCell == null) {
			c = getRowInfo(iRow).getFormat();
			if (!c.isUseLockedAndHidden()) {
				c = getColInfo(iCol).getFormat();
			}
		}
		else {
			c = pCell.getFormat();
		}
		return c.isLocked();
	}

	@Override
	public void checkLocked(int iRowFirstToCheck, int iColFirstToCheck, int iLastRowToCheck, int iLastColToCheck, short iWhatToCheck) throws AccessDeniedException, DataConflictException {
		// nothing is checked while a report is being viewed
		if (getBookImpl().getReportModel().getReason().isViewingReport()) {
			return;
		}
		// Bit 1 checks locked cells and bit 2 checks partial array formulas. Locked cells count
		// only when flag 268435456 is not allowed on this sheet.
		boolean bLockedCellsAreVetoed = ((iWhatToCheck & 1) != 0) && !isAllowed(268435456);
		boolean bPartialArrayFormulasAreVetoed = ((iWhatToCheck & 2) != 0) && m_book.isArrayFormulas();
		// Bit 0x4000 is handed on to the AnchorEx lock check.
		boolean bIgnoreLocked = (iWhatToCheck & 0x4000) != 0;
		if (bLockedCellsAreVetoed | bPartialArrayFormulasAreVetoed) {
			int r;
			int rLast;
			int cc;
			int c;
			int cLast;

			if (bLockedCellsAreVetoed && !isAllowed(536870912)) {
				throw new AccessDeniedException(AccessDeniedException.eLockedCells);
			}

			// last column whose column format still has to be checked
			cc = iLastColToCheck;
			r = iRowFirstToCheck;
			rLast = iLastRowToCheck;

			// Rows past getRow2 cannot exist, so the cell scan stops there and the loop below
			// handles the rest.
			if (rLast > getRow2())
				rLast = getRow2();

			// go thru rows looking for locked cells
			while (r <= rLast) { // for each row

				Cell pCell;

				c = iColFirstToCheck;
				cLast = iLastColToCheck;

				Row pRow = m_rows.get(r);
				if (pRow != null) { // if the row exists, check its cols
					if (cLast > pRow.getCell2())
						cLast = pRow.getCell2();

					// Array formulas that are being edited must be contained
					// fully within the area.
					while (c <= cLast) { // for each column
						pCell = pRow.m_cells[c];

						if (bLockedCellsAreVetoed) {
							Format cf;
							if (pCell == null) {
								cf = getRowInfo(r).getFormat();
								if (!cf.isUseLockedAndHidden()) {
									cf = getColInfo(c).getFormat();
								}
							}
							else {
								cf = pCell.getFormat();
							}
							if (cf.isLocked()) {
								throw new AccessDeniedException(AccessDeniedException.eLockedCells);
							}
						}
						// if there is no cell then we need not worry about
						// checking for an array formula because the cell must
						// exist in order to have an array formula in it.
						if ((pCell != null) && bPartialArrayFormulasAreVetoed && pCell.isArrayFormula()) {
							CalcFormula rArrayFormula = pCell.getFormula();
							if ((rArrayFormula.getArrayRow1() < iRowFirstToCheck)
									|| (rArrayFormula.getArrayRow2() > iLastRowToCheck)
									|| (rArrayFormula.getArrayCol1() < iColFirstToCheck)
									|| (rArrayFormula.getArrayCol2() > iLastColToCheck)) {
								throw new DataConflictException(DataConflictException.ePartialArrayFormula);
							}
						}
						c++;
					}
				} // end if row exists

				// if not all the cell positions were tested, then check the
				// row format or the column formats
				if (bLockedCellsAreVetoed && (c <= iLastColToCheck)) {
					RCInfoItem rowInfo = getRowInfo(r);
					Format cf = rowInfo.getFormat();
					if (cf.isUseLockedAndHidden()) {
						if (cf.isLocked()) {
							throw new AccessDeniedException(AccessDeniedException.eLockedCells);
						}
					}
					else if (c <= cc) // has to use default cols
					{
						// these cols are checked now, so later rows need not
						int li = cc;
						// Columns c..li are checked against their column formats here, so later
						// rows only need to check the columns before c.
						cc = c - 1;
						do {
							RCInfoItem colInfo = (getColInfo(c));
							cf = colInfo.getFormat();
							if (cf.isLocked()) {
								throw new AccessDeniedException(AccessDeniedException.eLockedCells);
							}
							// Each column info covers a run of columns, so the loop jumps past the
							// whole run.
							c = colInfo.getLastRC() + 1;
						} while (c <= li);
					}
				}
				r++;
			}

			// Rows after the last existing row have no cells, so only their row format, or else
			// the column formats, can lock them.
			if (bLockedCellsAreVetoed) {
				// rows below the last existing row only have their formats
				while (r <= iLastRowToCheck) {
					RCInfoItem rowInfo = getRowInfo(r);
					Format cf = rowInfo.getFormat();
					if (cf.isUseLockedAndHidden()) {
						if (cf.isLocked()) {
							throw new AccessDeniedException(AccessDeniedException.eLockedCells);
						}
					}
					else if (iColFirstToCheck <= cc) // use col headings
					{
						c = iColFirstToCheck;
						while (c <= cc) {
							RCInfoItem ci = getColInfo(c);
							cf = ci.getFormat();
							if (cf.isLocked()) {
								throw new AccessDeniedException(AccessDeniedException.eLockedCells);
							}
							c = ci.getLastRC() + 1;
						}
						cc = iColFirstToCheck;
					}
					// Row infos also cover runs, so rows that share a format are checked once.
					r = rowInfo.getLastRC() + 1;
				}
			}

		}

		if ((iWhatToCheck & 4) != 0) {
			final Anchor.Params ap = Anchor.Params.getCheckLockedParams(this, iRowFirstToCheck, iColFirstToCheck,
					iLastRowToCheck, iLastColToCheck);
			RTree.Iterator pIT = m_anchors.getIterator(null, iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
					iLastColToCheck);

			try {
				while (pIT.next()) {

					Anchor pAnchor = (Anchor) pIT.get();
					// only anchors not enclosed by the area are partially changed
					if (!pAnchor.isContainedBy(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck, iLastColToCheck)) {
						pAnchor.checkPartialChange(ap);
					}
				}
			}

			finally {
				pIT.release();
			}
		}

		// Bits 8, 0x10 and 0x20 choose which AnchorEx checks run. The iterator is released even
		// when a check throws.
		if ((iWhatToCheck & 0x38) != 0) {
			AnchorEx anchorEx;

			boolean bCheckLocked = (iWhatToCheck & 8) != 0;
			boolean bCheckNewArrayFormula = (iWhatToCheck & 0x10) != 0;
			boolean bCheckMultiSheetCellEdit = (iWhatToCheck & 0x20) != 0;

			RTree.Iterator pIT = m_anchorsEx.getIterator(null, iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
					iLastColToCheck);

			try {
				while (pIT.next()) {
					anchorEx = (AnchorEx) pIT.get();

					if (bCheckLocked) {
						anchorEx.checkLocked(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck, iLastColToCheck,
								bIgnoreLocked);
					}

					if (bCheckNewArrayFormula) {
						anchorEx.checkNewArrayFormula(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
								iLastColToCheck);
					}

					if (bCheckMultiSheetCellEdit) {
						anchorEx.checkMultiSheetCellEdit(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
								iLastColToCheck);
					}
				}
			}

			finally {
				pIT.release();
			}
		}
	}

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

    public void prepareForCopyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs,
            short what, boolean bWassEnableEnlargeCell, short resetWhat, boolean bCutPasteExternal, boolean bCopyForMove,
            boolean bRetainUnlockedCells)
            throws AccessDeniedException, DataConflictException, SelectionException {
        // Only one copy may be pending; cleanupCopyRange must run before the next prepare.
        assert m_copyRange == null;

        m_copyRange = new _CopyRange(dst, ss, src, cs, what,
                bWassEnableEnlargeCell, resetWhat, bCutPasteExternal, bCopyForMove, bRetainUnlockedCells);
    }

    public void cleanupCopyRange() {
        if (m_copyRange != null) {
            m_copyRange.dispose();
            m_copyRange = null;
        }
    }

    @Override
    public void copyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs,
            short what, boolean bWassEnableEnlargeCell, short resetWhat, boolean bCutPasteExternal)
            throws F1Exception {
        copyRange(dst, ss, src, cs, what, bWassEnableEnlargeCell, resetWhat, bCutPasteExternal, null);
    }

    public void copyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs,
            short what, boolean bWassEnableEnlargeCell, short resetWhat, boolean bCutPasteExternal,
            CopyRangeListener copyRangeListener)
            throws F1Exception {
        copyRange(dst, ss, src, cs, what, bWassEnableEnlargeCell, resetWhat, bCutPasteExternal, false, copyRangeListener);
    }

    /**
     * The three-step copy runs with retain-unlocked off: prepare, then finish.
     */
    private void copyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs,
            short what, boolean bWassEnableEnlargeCell, short resetWhat, boolean bCutPasteExternal, boolean bCopyForMove,
            CopyRangeListener copyRangeListener)
            throws AccessDeniedException, DataConflictException, SelectionException {
        prepareForCopyRange(dst, ss, src, cs, what, bWassEnableEnlargeCell, resetWhat, bCutPasteExternal, bCopyForMove, false);
        finishCopyRange(copyRangeListener);
    }

	private void copyRange(TAreaConst dst, Sheet ss, TAreaConst src,
			Sheet cs, short what, boolean bWassEnableEnlargeCell, short resetWhat,
			boolean bCutPasteExternal, boolean bCopyForMove, boolean bRetainUnlockedCells,
			CopyRangeListener listener) throws F1Exception
	{
		prepareForCopyRange(dst, ss, src, cs, what, bWassEnableEnlargeCell,
				resetWhat, bCutPasteExternal, bCopyForMove, bRetainUnlockedCells);
		// finishCopyRange clears the pending copy state even if finishing fails.
		finishCopyRange(listener);
	}

	/**
	 * This must follow prepareForCopyRange, which sets m_copyRange.
	 */
	void finishCopyRange(CopyRangeListener listener)
	{
		assert m_copyRange != null;
		try
		{
			m_copyRange.finish(listener);
		}
		finally
		{
			cleanupCopyRange();
		}
	}

	@Override
	public RCInfoItem getColInfo(int iCol)
	{
		return m_colInfo.getInfo(iCol);
	}

	@Override
	public RCInfoItem getRowInfo(int iRow)
	{
		return m_rowInfo.getInfo(iRow);
	}

	@Override
	public Format getTmpFormat(Cell srcCell, int row, int col, int eHiddenState)
	{
		return srcCell != null ? srcCell.getFormat() : getTmpFormat(row, col, eHiddenState);
	}

	@Override
	public void clear()
    {
		clear(false);
	}

	@Override
	protected Mutable newInstanceEx(com.f1j.util.CopyInfo ctx)
	{
		return new SheetImpl(this, ctx);
	}

	/**
	 * Compares two rows (or columns) by the active sort keys. Each key is a 1-based offset from
	 * the start of the sort range, and a negative key sorts that key descending. For example, with
	 * row sorting, key -2 reads column getCol1() + 1 and reverses its result. The result is
	 * negative, zero or positive.
	 */
	private int compare(int iCur1, int iCur2)
	{
		int iKey, result = 0;
		// With more than one key, up to three passes run, and each pass goes through
		// multiPassCompare with the pass number. A single key uses one plain compare.
		int cnt = m_nSortKeys > 1 ? 3 : 1;
		for (int j = 0; j < cnt; ++j)
		{
			for (int i = 0; i < m_nSortKeys; ++i)
			{
				iKey = m_sortKeys[i];

				if (iKey < 0)
				{
					iKey = -iKey;
				}

				final Cell cell1;
				final Cell cell2;

				if (m_bSortRows)
				{
					int nPos = m_sortRange.getCol1() + iKey - 1;
					cell1 = getCell(iCur1, nPos);
					cell2 = getCell(iCur2, nPos);
				}
				else
				{
					int nPos = m_sortRange.getRow1() + iKey - 1;
					cell1 = getCell(nPos, iCur1);
					cell2 = getCell(nPos, iCur2);
				}

				// An empty or missing cell always sorts after a filled one. The early returns skip
				// the sign flip below, so blanks stay last even for descending keys.
				if (cell1 == null || cell1.isEmpty())
				{
					if (cell2 == null || cell2.isEmpty())
					{
						result = 0;
					}
					else
					{
						result = 1;
						return result;
					}
				}
				else
				{
					if (cell2 == null || cell2.isEmpty())
					{
						result = -1;
						return result;
					}
					else
					{
						result =
								cnt > 1 ?
										cell1.multiPassCompare(j, m_book.getGroup(), cell2, true,
												true) : cell1.compare(m_book.getGroup(), cell2,
												true, true);
					}
				}

				if (result != 0)
				{
					// The sign of the original key, not the absolute value, decides the direction.
					if (m_sortKeys[i] < 0)
					{
						result = -result;
					}
					break;
				}
			}

			// the first differing key decides, no further passes
			if (result != 0)
			{
				break;
			}
		}

		// Equal rows fall back to their index difference, so ties keep their original order and
		// the result is never zero for two distinct positions.
		return result == 0 ? iCur1 - iCur2 : result;
	}

	public void propagateViewInfo(SheetViewInfo info)
    {
		propagateViewInfo(info, new CopyInfo());
	}

	/**
	 * The context is initialised for a cross-sheet copy only when the info belongs to another
	 * sheet. Every other view of this sheet receives a copy, each in its own iteration.
	 */
	void propagateViewInfo(SheetViewInfo info, CopyInfo ctx)
	{
		SheetImpl sheet = info.getSheet();

		if (sheet != this)
		{
			ctx.init(this, sheet);
		}
		else
		{
			assert !ctx.isCopyBetweenSheets();
		}

		for (int i = m_sheetViewInfos.getSize(); i-- > 0;)
		{
			SheetViewInfo destInfo = m_sheetViewInfos.get(i);

			if (destInfo != info)
			{
				ctx.beginIteration();
				try
				{
					destInfo.copy(info, ctx);
				}
				finally
				{
					ctx.endIteration();
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void copyEx(Const srcObj, com.f1j.util.CopyInfo ctx, CopyStrategy strategy)
	{
		SheetImpl src = (SheetImpl) srcObj;
		CopyInfo cptx = ctx instanceof CopyInfo ? (CopyInfo) ctx : new CopyInfo(ctx);
		cptx.init(this, src);

		boolean copyRowData = !cptx.isUndoNonCell();
		boolean doingUndoing = cptx.isUndoRegion();

		// A null subset copies everything. The drawing subset copies only the drawing parts, while
		// conditional formats, hyperlinks and view infos are copied in both cases.
		boolean all = ctx.getSubset() == null;
		boolean copyDrawings = all || ctx.getSubset() == DrawingGroupImpl.COPY_SUBSET;

		CopyStrategy.CopyMethod copier = strategy.borrowedFinal();
		if( all )
			copier.copy(src.m_book, m_book, ctx);

		CopyStrategy.CopyMethod peculiarCopier = strategy.peculiar();
		if( all )
		{
			m_nUpdateHeightRow1 = peculiarCopier.assign(src.m_nUpdateHeightRow1, m_nUpdateHeightRow1, ctx);
			m_nUpdateHeightRow2 = peculiarCopier.assign(src.m_nUpdateHeightRow2, m_nUpdateHeightRow2, ctx);
			m_entry = peculiarCopier.clone(src.m_entry, m_entry, ctx);
		}

		m_nSheet = strategy.identity(ctx).assign(src.m_nSheet, m_nSheet, ctx);

		CopyStrategy.CopyMethod cpier = strategy.full();
		if( all )
		{
			m_bLotusEvaluation = cpier.assign(src.m_bLotusEvaluation, m_bLotusEvaluation, ctx);
			m_bEnableProtection = cpier.assign(src.m_bEnableProtection, m_bEnableProtection, ctx);
			m_protectionFlags = cpier.assign(src.m_protectionFlags, m_protectionFlags, ctx);
			m_nProtectionPassword = cpier.assign(src.m_nProtectionPassword, m_nProtectionPassword, ctx);
			m_nColCount = cpier.assign(src.m_nColCount, m_nColCount, ctx);

			m_eHiddenState = cpier.assign(src.m_eHiddenState, m_eHiddenState, ctx);
			m_eSheetType = cpier.assign(src.m_eSheetType, m_eSheetType, ctx);
			m_topLeftName = (String) cpier.assign(src.m_topLeftName, m_topLeftName, ctx);

			m_rowNames = (HdrNames) cpier.clone(src.m_rowNames, m_rowNames, ctx);
			m_colNames = (HdrNames) cpier.clone(src.m_colNames, m_colNames, ctx);

			cpier.copy(src.m_name, m_name, ctx);

			m_strCodeName = (String) cpier.assign(src.m_strCodeName, m_strCodeName, ctx);

			if( copyRowData )
			{
				m_rowInfo = cpier.clone(src.m_rowInfo, m_rowInfo, ctx);
				m_colInfo = cpier.clone(src.m_colInfo, m_colInfo, ctx);
			}

			if( doingUndoing && strategy.isCopy() )
			{
				int count = src.getRowCount();
				// The destination is sized to the source row count, and the loops below stop at
				// that count.
				m_rows.setSize(count, true);
				Row.Array srcRows = src.m_rows;
				Row.Array destRows = m_rows;

				// rollback: restore the rows of the undo region
				if( cptx.isUndoRollback() )
				{
					RangeImpl region = cptx.getUndoRegion();
					for (int i = 0; i < region.getAreaCount(); ++i)
					{
						TAreaConst oArea = region.getAreaConst(i);
						for (int iRow = oArea.getRow1(); iRow <= oArea.getRow2() && iRow < count; ++iRow)
						{
							Row srcRow = srcRows.get(iRow);
							if( srcRow != null )
							{
								Row destRow = initRow(iRow);
								destRow.copy(srcRow, ctx);
							}
							else
								destRows.setObject(iRow, null);
						}
					}
				}
				// save: copy only rows that are not allocated yet
				else
				{
					assert cptx.isUndoSave();
					RangeImpl region = cptx.getUndoRegion();
					for (int i = 0; i < region.getAreaCount(); ++i)
					{
						TAreaConst oArea = region.getAreaConst(i);
						for (int iRow = oArea.getRow1(); iRow <= oArea.getRow2() && iRow < count; ++iRow)
						{
							Row srcRow = srcRows.get(iRow);
							if( srcRow != null && destRows.get(iRow) == null )
							{
								Row destRow = initRow(iRow);
								destRow.copy(srcRow, ctx);
							}
						}
					}
				}
			}
			else if( copyRowData )
				cpier.copy(src.m_rows, m_rows, ctx);

			m_nLastObjID = cpier.assign(src.m_nLastObjID, m_nLastObjID, ctx);
		}

		cpier.copy(src.m_conditionalFormatInfos, m_conditionalFormatInfos, ctx);

		if( copyDrawings )
			cpier.copy(src.m_drawingFactory, m_drawingFactory, ctx);

		if( all )
		{
			cpier.copy(src.m_reportRangeCollection, m_reportRangeCollection, ctx);
			cpier.copy(src.m_matrixRanges, m_matrixRanges, ctx);
			cpier.copy(src.m_pivotRanges, m_pivotRanges, ctx);
			m_printInfo = cpier.clone(src.m_printInfo, m_printInfo, ctx);

			cpier.copy(src.m_dataFilterFactory, m_dataFilterFactory, ctx);
			m_isMatrixScriptInstance = cpier.assign(src.m_isMatrixScriptInstance, m_isMatrixScriptInstance, ctx);
		}

		cpier.copy(src.m_hyperlinks, m_hyperlinks, ctx);
		cpier.copy(src.m_sheetViewInfos, m_sheetViewInfos, ctx);
		m_dead = src.m_dead;

		super.copyEx(srcObj, ctx, strategy);

		CopyStrategy.CopyMethod borrowedCopier = strategy.borrowed();
		if( all )
		{
			m_topLeftHdrFormat = borrowedCopier.clone(src.m_topLeftHdrFormat, m_topLeftHdrFormat, ctx);
			m_rowHdrFormat = borrowedCopier.clone(src.m_rowHdrFormat, m_rowHdrFormat, ctx);
			m_colHdrFormat = borrowedCopier.clone(src.m_colHdrFormat, m_colHdrFormat, ctx);
			m_hyperlinkFormat = borrowedCopier.clone(src.m_hyperlinkFormat, m_hyperlinkFormat, ctx);
			m_defaultDataSet = borrowedCopier.clone(src.m_defaultDataSet, m_defaultDataSet, ctx);
		}

		if( copyDrawings )
		{
			borrowedCopier.copy(src.m_shapes, m_shapes, ctx);
			borrowedCopier.copy(src.m_anchors, m_anchors, ctx);
			borrowedCopier.copy(src.m_anchorsEx, m_anchorsEx, ctx);
		}
	}

	/**
	 * nRows and nCols are inclusive end indexes, not counts. For example, rows 2 to 5 fill 4 array
	 * rows. Missing rows and cells become empty values.
	 */
	public void copyToArray(int nRow, int nCol, int nRows, int nCols, ValueArray array)
	{
		final int nRowsEx = nRows - nRow + 1;
		final int nColsEx = nCols - nCol + 1;

		array.setSize(nRowsEx, nColsEx);

		for (int i = 0; i < nRowsEx; ++i)
		{
			Row row = getRow(nRow + i);

			Value[] values = array.getRow(i);

			for (int j = 0; j < nColsEx; ++j)
			{
				Cell c = row != null ? row.getCell(nCol + j) : null;
				if( c != null )
					values[j].copy(c);
				else
					values[j].setEmpty();
			}
		}
	}

	public Entry parseEntry(String str, int row, int col, int formatType, Entry entryIn,
			BasicLocaleInfo locale) throws F1Exception
	{
		return parseEntry_F1Exception(new CharBuffer(str), row, col, formatType, entryIn, locale);
	}

	public Entry parseEntry_F1Exception(CharBuffer cbuf, int row, int col, int formatType,
			Entry entryIn, BasicLocaleInfo locale) throws F1Exception
	{
		try
		{
			// Runtime failures from parsing surface as F1Exception.
			return parseEntry(cbuf, row, col, formatType, entryIn, locale);
		}
		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
	}

	private Entry parseEntry(CharBuffer cbuf, int row, int col, int flags, Entry entryIn,
			BasicLocaleInfo locale) throws InvalidArgumentException
	{
		StringParser toks = getGroup().getStringParser(cbuf);

		final Entry entry;
		if( entryIn != null )
		{
			entryIn.clear();
			entry = entryIn;
		}
		else
		{
			entry = new Entry();
		}

		BookImpl book = m_book;

		// The flag bits are decoded here. The low five bits mark formula formatting, the sign bit
		// asks for entry parsing, bit 3 allows bad formulas, bit 4 marks array formatting, bit 28
		// forces text and bit 29 turns plain values into formulas.
		boolean bFormatFormula = (flags & 0x1f) != 0;

		boolean bParseEntry = (flags & 0x80000000) != 0;

		boolean bParseBad = (flags & (1 << 3)) != 0;

		boolean bFormatArray = (flags & (1 << 4)) != 0;

		boolean bForceText = (flags & (1 << 28)) != 0;

		// Formula-only needs bit 30 set and bit 28 clear. For example, 0x4000_0000 gives true and
		// 0x5000_0000 gives false, so forced text never takes the formula path.
		boolean bFormulaOnly = (flags & 0x5000_0000) == 0x4000_0000;

		boolean bValueToFormula = (flags & (1 << 29)) != 0;

		assert bFormulaOnly || !bFormatArray;

		assert bParseEntry || !bForceText;

		assert bParseEntry || bFormulaOnly;

		try
		{
			// formula entry
			if( bFormulaOnly && !bForceText && (toks.clipChar((short) '=') || !bParseEntry) )
			{
				entry.setFormula(book.getCalcEngine().parse(toks, book, this, row, col, flags,
						entry.m_valueFormat, locale));
			}
			else if( toks.isNextChar('#') && getMatrixRange(row, col) != null && toks.clipChar((short) '#') )
			{
				// matrix handling
				try
				{
					MatrixRangeImpl matrixRange = getMatrixRange(row, col);
					entry.setMatrix(book.getMatrixGroupImpl().parseCellCommands(matrixRange,
							cbuf.substring(1).toString(), locale));
				}
				catch (MatrixException e)
				{
					throw new InvalidArgumentException(e.getMessage(book.getMatrixGroupImpl()
							.getResources()));
				}
			}
			else
			{
				assert bParseEntry;

				// array formulas
				if( bFormatFormula && bFormatArray )
				{
					// The input is wrapped in braces and parsed as an array formula. Any runtime
					// failure just means it is not one.
					try
					{
						CharBuffer cbuf2 = new CharBuffer();
						cbuf2.append('{');
						cbuf2.append(cbuf);
						cbuf2.append('}');
						toks.init(cbuf2);

						entry.setFormula(book.getCalcEngine().parse(toks, book, this, row, col, flags,
								entry.m_valueFormat, locale));
					}
					catch (RuntimeException e)
					{
						// not an array formula
						entry.setFormula(null);
					}

					if( entry.m_formula == null )
					{
						// The tokenizer is pointed back at the unwrapped input so the value
						// parsing below sees the original text.
						toks.init(cbuf);
					}
				}

				if( entry.m_formula == null )
				{
					// When formula formatting was requested and no formula resulted, the entry is
					// rejected unless bad formulas are allowed.
					if( bFormatFormula && !bParseBad )
					{
						throw new InvalidArgumentException(
								InvalidArgumentException.eBadFormula);
					}

					// check for 123 prefix
					entry.m_b123Prefix = toks.clipChar((short) '\'');

					// check string length
					if( toks.getNrCharsLeft() > 0x7FFF )
					{
						throw new InvalidArgumentException(
								InvalidArgumentException.eStringTooLong);
					}

					// This array is reused on every call, so it is reset to -1. A negative index
					// leaves the value without a number format.
					m_newValueFormatIndex[0] = -1;
					if( entry.m_b123Prefix || bForceText
							|| !entry.m_value.stringToNumber(m_book.m_group, toks, m_newValueFormatIndex) )
					{
						entry.m_value.setValue(toks);

						// Input that is not a number is kept as text with its runs. A newline
						// anywhere turns on word wrap.
						entry.m_runs = MFCharBuffer.getTextRuns(cbuf);
						toks.restart();
						entry.m_bWordWrap = toks.findChar((short) '\n') >= 0;

						entry.m_valueFormat[0] = null;
					}
					else
					{
						short newformat = m_newValueFormatIndex[0];
						entry.m_valueFormat[0] = newformat < 0 ? null : this.m_book.getStyleSheetImpl()
								.getStandardValueFormat(newformat);
					}
				}

				if( bValueToFormula && entry.m_formula == null && !entry.m_value.isEmpty() )
				{
					entry.setFormula(book.getCalcEngine().valueToFormula(entry.m_value));
				}

			}
		}
		finally
		{
			// The pooled parser goes back to the group even when parsing throws.
			book.m_group.release(toks);
		}

		return entry;
	}

	/**
	 * Entry hooks are skipped while a report is being viewed. Otherwise they are needed only when
	 * cell-dependent anchors exist.
	 */
	private boolean wantsOnEntry()
	{
		if( this.getBookImpl().getReportModel().getReason().isViewingReport() )
		{
			return false;
		}
		else
		{
			return m_anchorsEx.getItemCount() != 0;
		}
	}

	/**
	 * The first anchor at the cell that handles the entry stops the search. The iterator is
	 * released in every case.
	 */
	private boolean onEntry(int row, int col, Entry entry, boolean bInRun) throws F1Exception
	{
		RTree.Iterator iterator = m_anchorsEx.getIterator(null, row, col, row, col);
		try
		{
			while (iterator.next())
			{
				AnchorEx anchor = (AnchorEx) iterator.get();
				if( anchor.onEntry(row, col, entry, bInRun) )
					return true;
			}
		}
		finally
		{
			iterator.release();
		}

		return false;
	}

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
                mergeSort(srcSort.clone(), srcSort, 0, nRows);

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

	////////////////////
	// Public Methods //
	////////////////////

	public void writeTabbedText(int nRow1, int nCol1, int nRow2, int nCol2,
			boolean bText, OutputStream out, CharBuffer cb, short nFileCodePage) throws Exception {
		// Output goes to exactly one place. With no CharBuffer, text is encoded through the code
		// page's converter and written to out. With a CharBuffer, it is appended to cb and out is
		// not used.
		TextConverter conv = cb == null ? Locale.getTextConverter(nFileCodePage) : null;
        TArea range = new TArea(nRow1, nCol1, nRow2, nCol2);
		FormatBuffer fb = new FormatBuffer();   // used for both formula text and formatted values

		byte cVals[] = new byte[48];    // used to hold converted value
		int iLen;

		// make sure we have a valid range
		boolean wholeRows = range.isWholeRows();
		boolean wholeCols = range.isWholeCols();
		// Clamps the scan limit to the last allocated row. Rows past it hold no cells.
		int row2 = m_rows.getSize()-1;
		if(row2 > range.getRow2())
			row2 = range.getRow2();

		if(wholeRows) // this is also true in the case of the whole sheet
		{
			if(wholeCols)
				getActiveRange(range);
			else
			{
				// get max active columns
				range.setCols(0, -1);
				for(int row = range.getRow1(); row <= row2; ++row)
				{
					Row rowObj = getRow(row);
					if(rowObj != null)
					{
						iLen = rowObj.getCell2();
						if(iLen > range.getCol2())
							range.setCol2(iLen);
					}
				} // for(row = nRow1; row <= row2; ++row)
			}
		}
		else if(wholeCols)
		{
			// find last row with data in it
			int row = row2;
			// Scans upward from the last row for one with a cell in the column span.
			// range.getRow1() itself is never tested, so the range always keeps at least its first
			// row.
			while(row > range.getRow1())
			{
				Row rowObj = getRow(row);
				if(rowObj != null)
				{
					Cell cell = null;
					for(int col = range.getCol1(); col <= range.getCol2(); ++col)
					{
						cell = rowObj.getCell(col);
						if(cell != null)
							break;
					}
					if(cell != null)
						break;
				}
				--row;
			}
			range.setRow2(row);
		}

		// (0, 0, -1, -1) makes the row loop below run zero times, so nothing past the converter's
		// leading bytes is written.
		if(range.isInvalid())
    	{
			range.set(0, 0, -1, -1);
    	}

		// start the conversion; the converter may emit leading bytes
		iLen = conv != null ? conv.fromUnicode(cVals, fb, 0, 0) : 0;

		if (iLen < 0)   // then allocate the needed size and repeat
		{
			cVals = new byte[conv.fromUnicode(null, fb, 0, 0)];
			iLen = conv.fromUnicode(cVals, fb, 0, 0);
    	}
		if (iLen > 0)
			out.write(cVals, 0, iLen);

		// now output all the cells with values
		for(int row = range.getRow1(); row <= range.getRow2(); ++row)
    	{
			Row rowObj = getRow(row);
			int col = range.getCol1();
			while(true)
			{
				// write the cell field
				if(rowObj != null)
				{
					Cell cell = rowObj.getCell(col);
					if(cell != null)
					{
						// get the cell's text or value
						if(bText)
							cell.getText(fb, getGroup());
						else
	        	            cell.getFormat().getValueFormat().format(getGroup(), cell, fb);

		            	if(conv != null) // then need to convert unicode
		            	{
		            		int nLen = fb.getLength();
		        			// try using existing byte buffer, if not big enough then allocate the needed size
		                	if((iLen = conv.continueFromUnicode(cVals, fb, 0, nLen)) < 0)
		                	{
		                		cVals = new byte[conv.continueFromUnicode(null, fb, 0, nLen)];
		                		iLen = conv.continueFromUnicode(cVals, fb, 0, nLen);
		                		assert(iLen >= 0);
		                	}
		        			out.write(cVals, 0, iLen);
		            	}
		            	else
		            	{
		            		cb.fastGrowSize(fb.length());
		            		cb.append(fb);
		            	}
					}
				}

				// Tabs go between cells only, never after the last column.
				if(col == range.getCol2())
					break;
				++col;
				if (conv != null) // then need to convert unicode
				{
					fb.clear();
					fb.append('\t');
					// A single tab is expected to fit in the current cVals, so no grow-and-retry
					// is done here.
					iLen = conv.continueFromUnicode(cVals, fb, 0, 1);
					assert(iLen >= 0);
					out.write(cVals, 0, iLen);
				}
				else
					cb.append('\t');
			}

			// The converter path ends each row with CR LF, but the CharBuffer path ends it with LF
			// only, so the two outputs differ in line endings.
			if (conv != null) // then need to convert unicode
			{
				fb.clear();
				fb.append('\r');
				fb.append('\n');
    			
				iLen = conv.continueFromUnicode(cVals, fb, 0, 2);
				assert(iLen >= 0);
				out.write(cVals, 0, iLen);
			}
			else
				cb.append('\n');
    	}    	
	}

	/**
	 * Copies the row info of another sheet into this sheet.
	 * The two sheets must have the same BookImpl.
	 * @param worksheet sheet whose row info is copied
	 * @param row1 first row
	 * @param row2 last row
	 */
	public void copyRowInfo(SheetImpl worksheet, int row1, int row2) {

        // Both sheets must share a book, because the copy uses this book's null copy info.
        assert m_book == worksheet.m_book;

		m_rowInfo.copy(worksheet.m_rowInfo, m_book.getNullCopyInfo());
	}

	/**
	 * Copies the column info of another sheet into this sheet.
	 * The two sheets must have the same BookImpl.
	 * @param worksheet sheet whose column info is copied
	 * @param col1 first column
	 * @param col2 last column
	 */
	public void copyColumnInfo(SheetImpl worksheet, int col1, int col2) {

        assert m_book == worksheet.m_book;

		m_colInfo.copy(worksheet.m_colInfo, m_book.getNullCopyInfo());
	}

    //////////////////////////
	// Private/Protected Methods //
	//////////////////////////

	private void initTemporaryMembers()
	{
		// Only m_tmpFormat is filled. The row and column scratch arrays start with three null
		// slots.
		m_tmpStringParser = new StringParser(m_book.getGroup());
		m_tmpFormat = new Format[3];
		m_rowTmpFormat = new Format[3];
		m_colTmpFormat = new Format[3];
	    for (int i = 0; i < 3; i++)
	    {
			m_tmpFormat[i] = new Format();
		}
	}

	void visitAllFormulas(boolean bVisitForRecalc, boolean bVisitForCompile
									  , boolean bCheckInterrupt, short statusBits) 
									  	throws InterruptedException
	{
		Group g = m_book.getGroup();
						  
		// With no group, no formula is visited at all.
		if(g == null)
			return;

		int rowCount = getRowCount();
		for(int i = 0; i < rowCount; ++i)
		{
			Row x_row = m_rows.get(i);
			if(x_row != null)
			{
				// The interrupt check runs once per allocated row, not once per cell. Interruption
				// surfaces as InterruptedException.
				if(bCheckInterrupt)
					g.checkForInterrupt();

				int col2 = x_row.getColCount();
            	Cell[] cells = x_row.m_cells;
				for(int j = 0; j < col2; ++j)
				{
					Cell x_cell = cells[j];
					if(x_cell != null && x_cell.isFormula())
						x_cell.visitFormula(bVisitForRecalc, bVisitForCompile);
				}
			}
		}
		
		// also visit the formulas of shapes and conditional formats
		if(bVisitForRecalc)                               
		{
			if(hasDrawing())
			{
				com.f1j.drawing.DrawingImpl drawingImpl = getDrawingImpl();
				for(int i = 0; i < drawingImpl.getShapeCount(); ++i)
				{
					ShapeImpl shapeImpl = drawingImpl.getShapeImpl(i);
					if(shapeImpl.m_cd != null)
						((ClientDataImpl) shapeImpl.m_cd).setFormulasAsUsed(statusBits);
				}
			}
			
			for(int i = getConditionalFormatInfoCount(); --i >= 0;)
			{
				ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
				cfi.setFormulasAsUsed();
			}
		}
	}

	public void setUsed() 
	{
		// mark all cells is used
		BookIterator bi = new BookIterator(this);

		if(bi.getFirst())
		{
			do {
				bi.m_cell.setUsed();
			} while(bi.getNext());
		}

		if(hasDrawing())
		{
			com.f1j.drawing.DrawingImpl drawingImpl = getDrawingImpl();
			for(int i = 0; i < drawingImpl.getShapeCount(); ++i)
				((ClientDataImpl) drawingImpl.getShapeImpl(i).m_cd).setFontsAsUsed();
		}                  

	    // mark row col info format used
		m_rowInfo.getFirst();
		do {
		    m_rowInfo.m_curItem.getFormat().hitIndexer();
		} while(m_rowInfo.getNext());       

		m_colInfo.getFirst();
		do {
		    m_colInfo.m_curItem.getFormat().hitIndexer();
		} while(m_colInfo.getNext());

		// These must be non-null here. init() sets them to null, and only checkTopLeftHdrFormat()
		// assigns them.
		m_topLeftHdrFormat.hitIndexer();
		m_rowHdrFormat.hitIndexer();
		m_colHdrFormat.hitIndexer();

		// also visit pivot ranges, data range collection
		// and conditional formats
		for(int i = 0; i < getPivotRangeCount(); ++i)
		    getPivotRangeImpl(i).setUsed();                
		DataRangeCollection dataRanges = getDataRangeCollection();
		if(dataRanges instanceof DataRangeCollectionImpl)
			((DataRangeCollectionImpl) dataRanges).setUsed();

		for(int i = getConditionalFormatInfoCount(); --i >= 0;)
		{
	        ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
	        cfi.hitIndexer();
		}
	}

	/** initialize row col info */
	private void initRCInfos()
	{
		m_rowInfo.init(1073741823, 255, 255, true);

		int nDefColWidth = 1600;
		int nColWidth = 2342;
		int nUnits = getBook().getColWidthUnits();

		// The defaults 1600 and 2342 are in the other unit and are converted when the book uses
		// unit 1. The converted values must fit in a short for m_colInfo.init.
		if(nUnits == 1)
		{
			nDefColWidth = (int) convertColWidth(nDefColWidth, true);
			nColWidth = (int) convertColWidth(nColWidth, true);
		}

		m_colInfo.init(32767, (short) nColWidth, (short) nDefColWidth, false);

		invalidateRowHeight(0, 1073741823);
	}

    /**
		Resets the member fields of the <code>SheetImpl</code> class to the
		initial default values.

		@param bResetRefCount if <code>true</code> the header formats are created
        @param setLocaleName passed to the print info; if <code>false</code> a new code name is set
	*/
	void init(boolean bResetRefCount, boolean setLocaleName)
    {
    	SheetViewInfo defSheetViewInfo = getHeadlessSheetViewInfo();

		initRCInfos();

		m_nLastObjID = 0;  							// number of last object (0==none)

		m_eHiddenState = 0;  						// hidden state of (visual) view
		m_bEnableProtection = false;  					// protection enabled

		m_protectionFlags = 17408;
		m_isMatrixScriptInstance = false;

		m_nProtectionPassword = 0;  				// protection password, 0 if no password

        m_colHdrFormat = null;
        m_rowHdrFormat = null;
        m_topLeftHdrFormat = null;
        defSheetViewInfo.init();

		// init print info
		m_printInfo.init(Locale.getBasicLocaleInfo(m_book.getGroup()), setLocaleName);

		// A new code name is generated only when setLocaleName is false.
		if(!setLocaleName)
			m_strCodeName = getNextAvailableSheetName(false, true);
			// initialize name with default
		setName(getNextAvailableSheetName(false, false), true, false);

		// proper default values for selections if none selected so far
		for (int i = 0; i < 4; ++i)
		{
			if (defSheetViewInfo.getSelection(i).getAreaCount() == 0)
				defSheetViewInfo.getSelection(i).setSelection(0, 0);
		}
		
		// The header formats nulled above are recreated only when bResetRefCount is true.
		if(bResetRefCount)
			checkTopLeftHdrFormat();  
    }    

    /**
     * Creates a new chart sheet.
     */
    public void initChartSheet()
    {
		setSheetType((short) 1);
    	getHeadlessSheetViewInfo().initChartSheet();
    }

    /**
		Resets the member fields of the <code>Sheet</code> class to the
		initial default values.  
	*/
	void clear(boolean bClearAllRows) 
	{
		super.clear();

		// Without bClearAllRows, only the base state is cleared. Names, row and column info, print
		// info and hyperlinks stay.
		if(bClearAllRows)
		{
			m_topLeftName = null;

			m_rowInfo.clear();
			m_colInfo.clear();

			initRCInfos();
			getHeadlessSheetViewInfo().clear();

			m_rowNames.clear();
			m_colNames.clear();

			m_printInfo.clear();
    
			m_strCodeName = "";
			m_name.clear();
			m_hyperlinks.clear();
		}
	}    

    /**
		Sets the <code>Row</code> object at a row index.
		
		@param nRow row index of row
		@param row the row
	*/
	private void setRow(int nRow, Row row)
	{
		m_rows.setObject(nRow, row);
	}

    /**
		Sets the <code>Cell</code> object at a cell position.
		
		@param nRow row index of cell
		@param nCol column index of cell
		@param cell the cell
	*/
	private void setCell(int nRow, int nCol, Cell cell)
	{
		// The row at nRow must exist and nCol must be inside its cell array. Nothing is allocated
		// here.
		m_rows.get(nRow).m_cells[nCol] = cell;
	}

    /**
		Clears all of the <code>Cell</code> objects by setting the Cell
		references to null, then clears the row collection.
		 
		@see #clearCell
	*/
	void clearAllCells()
	{
   		for (int i = 0; i < m_rows.getSize(); i++)
   		{
   			Row row= m_rows.get(i);
   			if (row != null && row.m_cells != null)
   			{
	   			// Each slot is nulled before the array itself is dropped.
	   			for (int j = 0; j < row.m_cells.length; j++)
	   				row.m_cells[j] = null;
	   			row.m_cells = null;
   			}
   		}
   		m_rows.clear();
	}

    /** Clear a cell by setting its reference to null. The row reference is unchanged. */
	public void clearCell(int nRow, int nCol)
	{
		Row row = m_rows.get(nRow);
		if(row != null && row.getCell(nCol) != null)
			setCell(nRow, nCol, null);
	}

	/**
		Grows the row array to ensure room for a row index.

		@param  nVal  the new index
	*/
	void growRows(int nVal)
	{
		// nVal is an index, so the size becomes nVal + 1. For example, nVal 9 on a size of 5 gives
		// 10. Requests that already fit change nothing.
		if (nVal >= m_rows.getSize())
			m_rows.setSize(nVal + 1, true);
	}

	/**
	* Grows the row array to ensure room for a row index.
	* @param nNewRowCount the new index
	* @param bKeepStableStompedCells passed to the row array when resizing
	*/
	private void growRows(int nNewRowCount, boolean bKeepStableStompedCells)
	{
		if(nNewRowCount >= m_rows.getSize())
			m_rows.setSize(nNewRowCount + 1, bKeepStableStompedCells);
	}

	/**
		Grows the column count to ensure room for a new index.  The
		column count is the largest of the two.

		@param  nVal new col index
	*/
	void growColCount(int nVal)
	{
		// Only grows; a smaller value never lowers the column count.
		if (nVal > m_nColCount) 
		{
			m_nColCount = nVal;
		}   
	}

	public int compare(String name)
	{
	    // Case-sensitive, unlike equalsSheetName, which compares through the group ignoring case.
	    return m_name.getName().compareTo(name);                                                                                                       
	}

    boolean equalsSheetName(String sheetName)
    {
		return getBook().getGroup().equalsIgnoreCase(m_name.getName(), sheetName);
    }

    boolean equalsCodeName(String sheetName)
    {
		return getBook().getGroup().equalsIgnoreCase(m_strCodeName, sheetName);
    }

	/**
		Sets the name of the Worksheet

		@param name  the name of this worksheet
		@param bDrop if <code>true</code> the book is marked modified and notified
		@param bHistory if <code>true</code> (with bDrop) dependent data is invalidated
		@see #getName
	*/
	public void setName(String name, boolean bDrop, boolean bHistory)
	{
		if((m_name == null) != (name == null) || (name != null && !name.equals(m_name)))
		{
			m_name.setName(name);
			
			if(bDrop)
			{
				m_book.modified(false);
				
				// A negative sheet index sends no notification. Otherwise the whole sheet,
				// 1073741823 rows by 32767 columns, is reported changed.
				if (m_nSheet >= 0)
				{
					m_book.notifyModified(4, 32
						, m_nSheet, 1073741823, 32767, m_nSheet, -2, -2);
				}
				
				if (bHistory)
				{
					invalidateSupBooks();
					invalidateOrder();
				}
			}
		}
	}

    void checkTopLeftHdrFormat()
    {
        if(m_topLeftHdrFormat == null) // cause the topLeft is anyhow linked with both
        {
            Format format = m_book.getStyleSheetImpl().getDefaultFormat().clone(m_book.getNullCopyInfo());

            format.setAlignment((short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, true);
            format.setFill(m_book.getStyleSheetImpl().getDefaultHeaderFill(), true);
            format.setBorder(m_book.getStyleSheetImpl().getDefaultHeaderBorder(), true);
            
            Format addedFormat = 
    		m_book.getStyleSheetImpl().addIfNew(format);
            
            // All three header formats share one instance. It is created only while the top-left
            // format is null.
            m_colHdrFormat = m_rowHdrFormat = m_topLeftHdrFormat = addedFormat;
        }                      
    }

    Format combineFormats(Format cellFmt, Format parentFmt, CellAxis axis)
    {
    	// For COLUMNS the parent format is the base and the cell format is added onto it. For
    	// other axes the order is reversed.
    	return (axis == CellAxis.COLUMNS
    			? combineFormats(cellFmt, parentFmt)
    			: combineFormats(parentFmt, cellFmt));
    }

	/**
	 * If fmtFormat is the book default, the result is tmpFormat. If tmpFormat is the book default
	 * or identical to fmtFormat, the result is fmtFormat. Otherwise the result is a new format:
	 * fmtFormat cloned, with tmpFormat added on top.
	 */
	private Format combineFormats(Format tmpFormat, Format fmtFormat)
	{
		// combines two formats unless one of them is the book default
		if (fmtFormat != getBookDefaultFormat())
		{
			if (tmpFormat != getBookDefaultFormat() && tmpFormat != fmtFormat)
			{
				Format pFormat = fmtFormat.clone(m_book.getNullCopyInfo());
				pFormat.add(tmpFormat);
				fmtFormat = m_book.newFormat(pFormat);
			}
		}
		else
			fmtFormat = tmpFormat;
		return fmtFormat;
	}

    Format newFormat(int nRow, int nCol)
    {
    	// The row format is added over the column format. If either one is the book default, the
    	// other is returned as is.
    	return combineFormats(
    			m_rowInfo.getInfo(nRow).getFormat(),
    			m_colInfo.getInfo(nCol).getFormat());
    }

    private Cell newCell(int nRow, int nCol, boolean bCheckDataValidation, boolean bNewFormat,
    		boolean bUpdate, Cell.Factory factory)
    {

		Row row = initRow(nRow);
		Cell cell= row.getCell(nCol);
		Cell cellExisting= cell;
		m_saveCell= null;

		RelatedBooks relBooks= m_book.m_relatedBooks;

		// When there is no existing cell, the book's cleared-cells change count is used in its
		// place.
		int lastChangeCount= cellExisting != null ? cellExisting.getLastChangeCount() : relBooks.m_iCellsClearedChangeCount;
		if(lastChangeCount <= 1)
			relBooks.setLookAtStableCells();
			
		// keep a cell with a validation rule and create a new one
		if(cellExisting != null && bCheckDataValidation && cellExisting.hasValidationRule())
		{
			m_saveCell= cellExisting;
			cell= null;
		}

		if (cell == null || !factory.manufactures(cell))
		{
			// The format comes from the existing cell if there is one. Otherwise it is the
			// combined row and column format when bNewFormat is set, and the book default if not.
			cell= factory.create(this, cellExisting != null ?
									cellExisting.getFormat() : bNewFormat ? newFormat(nRow, nCol) : m_book.getDefaultFormat(),
									nRow, 
									nCol
			);
			if (cellExisting != null)
			{
				// A kept cell is detached with setCell(null) instead of row.clear, so it leaves
				// the row without going through the clear path.
				if (m_saveCell != null)
					row.setCell(nCol, null);
				else
					row.clear(nCol);
				invalidateOrder();
			}
			else
			{
				row.checkCell(nCol);
			}
			row.setCell(nCol, cell);
		}
  
		// Every call stamps a new change count, even when the existing cell is reused unchanged.
		cell.setLastChangeCount(relBooks.getNewChangeCount());

		if (bUpdate)
			updateCell(nRow, nCol, cell);

		// The followed-hyperlink flag carries over when the cell object is replaced.
		if(cellExisting != null && cellExisting.isHyperlinkFollowed())
			cell.setHyperlinkFollowed(true);

		invalidateRecalc();

    	return cell;
    }

    public Cell newCell(int nRow, int nCol, boolean bDataValidation, boolean bNewFormat, boolean bUpdate)
    {
    	return newCell(nRow, nCol, bDataValidation, bNewFormat, bUpdate, m_cellFactory);
    }

    public Cell newCalcCell(int nRow, int nCol, boolean bDataValidation, boolean bNewFormat, boolean bUpdate)
    {
    	return newCell(nRow, nCol, bDataValidation, bNewFormat, bUpdate, m_book.getCalcEngine().getCellFactory());
    }

    private Cell newMatrixCell(int nRow, int nCol, boolean bDataValidation, boolean bNewFormat, boolean bUpdate)
    {
    	return newCell(nRow, nCol, bDataValidation, bNewFormat, bUpdate,
    			m_book.getMatrixGroupImpl().getCellFactory());
    }

    private void updateCell(int nRow, int nCol, Cell cell)
    {
		int row2 = nRow;
		if (cell.getFormat().isMergedCell())
		{
			TArea Merge = getMergedCell(nRow, nCol);
			// A merged cell must be the top-left of its merge. The update then extends down to the
			// merge's last row.
			assert(Merge != null && nRow == Merge.getRow1() && nCol == Merge.getCol1());
			row2 = Merge.getRow2();
		}

		updateRows(nRow, row2, false, true);
    }

    /**
     * Returns the same shared Entry every time, cleared first. A second call wipes whatever an
     * earlier caller is still holding.
     */
    private Entry getCachedEntry()
    {
    	if(m_entry == null)
    		m_entry = new Entry();
 
    	m_entry.clear();
    	return m_entry;
    }       

	void setHdrWidth(int width, boolean invalidateAll)
	{
		m_colInfo.setHdrSize(width);
		if (invalidateAll)
			invalidateAll(false, false);
	}

	void setHdrHeight(int height, boolean invalidateAll)
	{
		m_rowInfo.setHdrSize(height);
		if (invalidateAll)
			invalidateAll(false, false);
	}

    void die()
    {
		// A sheet may be killed only once. Afterwards setModified, invalidateAll and
		// invalidateRowHeight do nothing.
		assert(!m_dead);
		m_dead = true;
    }

    public boolean isDead()
    {
    	return m_dead;
    }

    /** Mark sheet as modified */ 
    public void setModified()
    {
		if (!m_dead)
    		m_book.modified(false);
	}

	/** Invalidate all. */
    public void invalidateAll(boolean bSmartUpdate, boolean bRecalcRows)
    {
      	if (!m_dead)
      		invalidateAll(bSmartUpdate, bRecalcRows, true);
    }

    void invalidateAll(boolean bSmartUpdate, boolean bRecalcRows, boolean bModified)
    {
		if (!m_dead)
		{
			if (bRecalcRows)
				invalidateRowHeight(0, 1073741823);

			if (bModified)
				m_book.modified(false);

			int fFieldMask= 4;
			int fFilter= 0;
			// A smart update widens both the field mask and the filter passed to notifyModified.
			if (bSmartUpdate)
			{
				fFieldMask |= 8;
				fFilter |= 128;
    		}

			if (m_nSheet >= 0)
				m_book.notifyModified(fFieldMask, fFilter, m_nSheet, 1073741823, 32767, m_nSheet, -2, -2);
		}
    }

    /** Invalidate row heights. */
    void invalidateRowHeight(int nRow1, int nRow2)
    {
		if (!m_dead)
		{
			// Reversed bounds are swapped. For example, (5, 3) is treated as rows 3 to 5.
			if (nRow1 > nRow2)
			{
				int nTmp= nRow1;
				nRow1= nRow2;
				nRow2= nTmp;
			}
			
			assert(0 <= nRow1 && nRow2 <= 1073741823 && nRow1 <= nRow2);

			// The pending range only widens. rowHeightUpdated() empties it (row1 at the maximum,
			// row2 at 0) so the next call sets both ends.
			if (nRow1 < m_nUpdateHeightRow1)
				m_nUpdateHeightRow1= nRow1;
			if (nRow2 > m_nUpdateHeightRow2)
				m_nUpdateHeightRow2 = nRow2;
		}
    }

    void rowHeightUpdated()
    {
    	m_nUpdateHeightRow1= 1073741823;
    	m_nUpdateHeightRow2= 0;
    }

    private void recalc(int nRow1, int nRow2)
    {
		m_book.getCalcEngine().recalc(this, nRow1, nRow2);
    }        

	/**
		Applies a collection of attributes to a range of columns based on
		the column indices.

		@param nCol1 starting col index
		@param nCol2 ending col index
		@param bDefSize whether the width is the default size
		@param nSize the column width
		@param format Format to use
		@param nOutlineLevel the outline level
		@param bCollapsed whether the columns are collapsed
		@param bHidden whether the columns are hidden
	*/
    void setColInfo(int nCol1, int nCol2, boolean bDefSize, int nSize, 
    		Format format, int nOutlineLevel, boolean bCollapsed, boolean bHidden)
    {
		setColInfo(nCol1, nCol2, bDefSize, false, nSize, format, nOutlineLevel
				, bCollapsed, bHidden);
	}

    void setColInfo(int nCol1, int nCol2, boolean bDefSize, boolean bAuto, int nSize,
					Format format, int nOutlineLevel, boolean bCollapsed, boolean bHidden)
    {
		m_book.modified(false);
		m_colInfo.setInfo(nCol1, nCol2, bDefSize, bAuto, nSize, format, nOutlineLevel, 
				bCollapsed, bHidden);
	}

	/** Sets the width of a range of columns. */
	@Override
	public void setColWidth(int nCol1, int nCol2, int nSize, boolean fHidden)
	throws F1Exception
	{         
		// Paired with endKeepClipboard in the outer finally, which runs even when the anchor fixup
		// fails.
		m_book.beginKeepClipboard();
		try
		{
			// Anchors are prepared before the width changes and fixed up in finally, so they are
			// restored even if setSize throws.
			prepareAnchorsForFixup(false, true, 0, nCol1);

			try
			{
				m_colInfo.setSize(nCol1, nCol2, nSize, fHidden, false);
				invalidateAll(false, true);
			}
			finally
			{
				fixupAnchors(false, true, 0, nCol1);
			}
		}
		finally
		{
			m_book.endKeepClipboard();
		}
	}

	public void setDefaultColWidth(int nSize)
	{          
		// The same prepare and fixup pairing applies. The fixup runs from column 0 because every
		// column may use the default width.
		prepareAnchorsForFixup(false, true, 0, 0);
		try
		{
			m_colInfo.setDefSize(nSize, false);
			invalidateAll(false, true);
		}
		finally
		{
			fixupAnchors(false, true, 0, 0);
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
                    final boolean bDefSize, final boolean bAuto, final int iHeight, final Format f,
                    final int outlineLevel, final boolean collapsed, final boolean bHidden) {
        m_book.modified(false);

        m_rowInfo.setInfo(iFirstRow, iLastRow, bDefSize, bAuto, iHeight,
                f, outlineLevel, collapsed, bHidden);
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

    /**
     * Pastes tab-separated text from p into this sheet at the top-left of oRng. It resizes oRng to
     * the text's line count and widest line. The first pass only measures the text. The second
     * pass clears the target and writes the cells. A character value of 0 marks the end of the
     * input.
     */
    void pasteFromDataIO(RangeRef oRng, DataIO p,
            boolean bFormulas, boolean bStyle) throws Exception {
        int row, col, nc;
        int mc;
        int cc;
        int nr = 0;
        char[] pBuf = null;
        char c;
        short[] pFmts = null;

        p.restart();
        mc = 1;
        c = p.getNextChar();

        // Count the lines and the largest number of tab-separated columns
        while (c != 0) {
            nr++;
            cc = 1;
            while ((c != '\r') && (c != '\n')) {
                if (c == '\t') {
                    cc++;
                }
                c = p.getNextChar();
                if (c == 0) {
                    break;
                }
            }

            if (cc > mc) {
                mc = cc;
            }

            // CRLF counts as one line break, and so does a lone CR or LF. This must match the
            // second pass, or the counted rows would differ from the rows written.
            if ((c == '\r') || (c == '\n')) {
                int last = c;
                c = p.getNextChar();
                if (last == '\r' && c == '\n') {
                    c = p.getNextChar();
                }
            } else {
                break;
            }
        }

        // With nr == 0, row2 becomes row1 - 1, so the caller gets back an empty range.
        oRng.setRow2(oRng.getRow1() + nr - 1);
        oRng.setCol2(oRng.getCol1() + mc - 1);

        if (nr == 0) {
            return;         // empty data
        }

        // The sheet bounds are rows 0..1073741823 and columns 0..32767. The same bounds appear in
        // hasMergedCells().
        if ((oRng.getRow2() > 1073741823)
                || (oRng.getCol2() > 32767)) {
            throwF1Exception((short) 28);
        }

        // The buffer holds one item. The check below lets an item have at most 32767 characters
        // and raises error 25 on the next character, so the buffer never overflows.
        pBuf = new char[32768];
        pFmts = new short[1];

        clear(oRng.getRow1(), oRng.getCol1(), oRng.getRow2(), oRng.getCol2(),
                false, (short) 7,
                bStyle ? (short) 7 : (short) 6,
                bFormulas);

        boolean bOk = false;
        StringParser a = getGroup().getStringParser();
        BookImpl book = m_book;
        // The pasted cells created in the style branch are all stamped with this one change count.
        int nChangeCount = book.m_relatedBooks.getNewChangeCount();

        try {
            // IMPORTANT NOTE:
            // It is important that the following calls that will change
            // the state of the book (this includes init, and most others
            // in the following block) are made within the try block.
            // Doing so ensures that the book will be cleaned-up whether
            // or not there is an error.
            p.restart();

            growRows(oRng.getRow2());

            row = oRng.getRow1();
            c = p.getNextChar();

            while (c != 0) {
                Row rTo = initRow(row);
                col = oRng.getCol1();

                while ((c != 0) && (c != '\r') && (c != '\n')) {
                    nc = 0;  // copy one item into buf[0...nc]

                    // This loop collects characters until a CR, LF or tab, or until the input
                    // ends. It then stores the item and always exits through the break. An item
                    // cut off by the end of input is still stored.
                    for (;;) {
                        if ((c != '\r') && (c != '\n') && (c != '\t')) {
                            // Put 'c' into buf[nc]
                            if (nc == 32767) {
                                throwF1Exception((short) 25);
                            }

                            pBuf[nc++] = c;
                            c = p.getNextChar();
                            if (c != 0) {
                                continue;
                            }
                        }

                        // String now in buf[0...nc]
                        if (nc != 0) {
                            Cell cell;
                            a.init(pBuf, 0, nc);
                            // When formulas are not parsed, stringToNumber may report a standard
                            // value format index here. It is reset before each item, so one cell's
                            // format never carries over to the next.
                            pFmts[0] = -1;
                            if (bStyle) {
                                rTo.checkCell(oRng.getCol2());
                                cell = new Cell(this, newFormat(row, col));
                                cell.setLastChangeCount(nChangeCount);
                                // A cell whose value format type is 8 keeps the text as it is.
                                // Otherwise the text is tried as a number or formula, and is
                                // stored as text only if that fails.
                                if (cell.getFormat().getValueFormat().getType() == 8
                                        || !cell.stringToNumber(book.m_group, a, bFormulas ? null : pFmts)) {
                                    cell.setValue(a);
                                }
                                rTo.setCell(col, cell);
                            } else {
                                cell = newCell(row, col, false, true, false);
                                if (cell.getFormat().getValueFormat().getType() == 8
                                        || !cell.stringToNumber(book.m_group, a, bFormulas ? null : pFmts)) {
                                    cell.setValue(a);
                                }
                            }
                            // Only a detected format that differs from the cell's current one is
                            // applied.
                            if (!bFormulas && pFmts[0] >= 0) {
                                ValueFormat format = book.
                                        getStyleSheetImpl().
                                        getStandardValueFormat(pFmts[0]);
                                if (format != cell.getFormat().getValueFormat()) {
                                    setValFormat(new TArea(row, col), format);
                                }
                            }
                        }

                        if (c == '\t') {
                            col++;
                            c = p.getNextChar();
                        }

                        break;
                    }
                }

                // Each row is shrunk as soon as it is filled. Rows the text never reaches were
                // already cleared.
                m_rows.shrink(row++);

                if ((c == '\r') || (c == '\n')) {
                    int last = c;
                    c = p.getNextChar();
                    if (last == '\r' && c == '\n') {
                        c = p.getNextChar();
                    }
                } else {
                    break;
                }
            }

            bOk = true;
        } finally {
            // The parser goes back to the group whether or not the paste succeeded. On failure the
            // book is cleaned up as well.
            book.m_group.release(a);

            // If anything failed, restore the book to a good, stable state.
            if (!bOk) {
                book.cleanupAfterError();
            }
        }

        super.shrink();
    }

    public final Group getGroup() {
        return m_book.getGroup();
    }

    /**
     * Shrinks the rows r1 through r2, limited to the last row of the sheet.
     */
    void shrinkRows(int r1, int r2) {
        if (r2 > getRow2()) {
            r2 = getRow2();
        }

        while (r1 <= r2) {
            m_rows.shrink(r1++);
        }
        super.shrink();
    }

    /**
     * Merge sort of the index range [lo, hi) into dst, using src as scratch space.
     * Small ranges are sorted in place by insertion sort.
     */
    private void mergeSort(int[] src, int[] dst, int lo, int hi) {
        int i;
        int len = hi - lo;
        // First check if it's a small array
        // then use a simple sort, otherwise proceed
        // with a mergesort.

        if (len < 7) {
            for (i = lo; i < hi; i++) {
                for (int j = i; j > lo && compare(dst[j - 1], dst[j]) > 0; j--) {
                    int index = dst[j];
                    dst[j] = dst[j - 1];
                    dst[j - 1] = index;
                }
            }
            return;
        }
        // MergeSort the given range
        int mid = (lo + hi) / 2;
        mergeSort(dst, src, lo, mid);
        mergeSort(dst, src, mid, hi);

        // Both halves already in order: just copy them
        if (compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, lo, dst, lo, len);
            return;
        }
        // Merge low half and hi half
        int p = lo;
        int q = mid;
        for (i = lo; i < hi; i++) {
            // The high half is taken only on a strict greater-than. Equal items keep their order
            // from the low half, so the sort is stable.
            if (q < hi && (p >= mid || compare(src[p], src[q]) > 0)) {
                dst[i] = src[q++];
            } else {
                dst[i] = src[p++];
            }
        }
    }

    /**
     * While m_bNeverRecalc is set, this and the other invalidate helpers do nothing. The exception
     * is invalidateExternalData, which always invalidates.
     */
    private void invalidateRecalc() {
        if (!m_bNeverRecalc) {
            m_book.invalidateRecalc();
        }
    }

    private void invalidateOrder() {
        if (!m_bNeverRecalc) {
            m_book.invalidateOrder();
        }
    }

    private void invalidateExternalData() {
        m_book.invalidate(32768);
    }

    private void invalidateSupBooks() {
        if (!m_bNeverRecalc) {
            m_book.invalidateSupBooks();
        }
    }

    /**
     * Evaluates location relative to cell (0, 0) of this sheet. The result must be a single cell, or a
     * 1x1 area, that has a sheet. Anything else throws a bad-argument error and leaves the stored
     * location unchanged.
     */
    private void getLocation(String location) throws F1Exception {
        CalcValue locationVal = m_book.getCalcEngine().evaluate(location, this, 0, 0,
                false,
                m_book.getGroup().
                getBasicLocaleInfo());
        if ((locationVal.isCell() || (locationVal.isArea()
                && locationVal.getRowCount() == 1
                && locationVal.getColCount() == 1)) && locationVal.getSheet() != null) {
            this.m_locationSheet = locationVal.getSheet();
            this.m_iLocationRow = locationVal.getRow1();
            this.m_iLocationCol = locationVal.getCol1();
        } else {
            throwF1BadArgument();
        }
    }

    private void clearLocation() {
        m_locationSheet = null;
    }

    @Override
    public Format getTopLeftHeaderFormat() {
        return m_topLeftHdrFormat;
    }

    public void setTopLeftHeaderFormat(Format format) {
        m_topLeftHdrFormat = format;
    }

    @Override
    public Format getRowHeaderFormat() {
        return m_rowHdrFormat;
    }

    public void setRowHeaderFormat(Format format) {
        m_rowHdrFormat = format;
    }

    @Override
    public Format getColHeaderFormat() {
        return m_colHdrFormat;
    }

    public void setColHeaderFormat(Format format) {
        m_colHdrFormat = format;
    }

    @Override
    public TArea getMergedCell(int row, int col) {
        return (TArea) m_anchors.findItem(row, col, Anchor.eMergedCell);
    }

    /**
     * Precondition: no merged cells already overlap the block. Missing cells are created so every
     * cell in the block carries the merged format before the anchor is inserted. Row counts are
     * updated only when bCountCells is set.
     */
    public void mergeCellsDirect(int r1, int c1, int r2, int c2, boolean bCountCells) {
        assert (!hasMergedCells(r1, c1, r2, c2));
        for (int r = r1; r <= r2; r++) {
            for (int c = c1; c <= c2; c++) {
                Cell cell = getCell(r, c);
                if (cell == null) {
                    cell = newCell(r, c, false, true, false);
                }
                cell.setFormat(cell.getFormat().getMergedFormat(m_book, true));
                assert (cell.getFormat().isMergedCell());
            }
        }
        MergedCellsAnchor anchor = new MergedCellsAnchor(this, r1, c1, r2, c2);
        anchor.insertAnchor(this, false);
        if (bCountCells) {
            updateRows(r1, c1, r2, c2, false, false);
        }
    }

    @Override
    public boolean hasMergedCells() {
        return hasMergedCells(0, 0, 1073741823, 32767);
    }

    public boolean hasMergedCells(int r1, int c1, int r2, int c2) {
        return m_anchors.findItem(r1, c1, r2, c2, Anchor.eMergedCell) != null;
    }

    public RTree.Iterator getMergedCellsIterator() {
        return m_anchors.getIterator(Anchor.eMergedCell);
    }

    public RTree.Iterator getMergedCellsIterator(int r1, int c1, int r2, int c2) {
        return m_anchors.getIterator(Anchor.eMergedCell, r1, c1, r2, c2);
    }

    public void addConditionalFormatInfo(final ConditionalFormatInfo cfi) {
        // The check that every conditional format belongs to this sheet runs only when assertions
        // are enabled.
        assert(new Debug.AssertBlock() {
            @Override
            protected void run() {
                for(int i=0; i<cfi.getConditionalFormatCount(); i++) {
                    assert(cfi.getConditionalFormat(i)==null || cfi.getConditionalFormat(i).getSheet()==SheetImpl.this);
                }
            }
        }).result();
        m_conditionalFormatInfos.add(cfi);
    }

    public ConditionalFormatInfo getConditionalFormatInfo(int index) {
        return m_conditionalFormatInfos.get(index);
    }

    /**
     * Returns the first info, in insertion order, that contains the area, or null if none does.
     */
    public ConditionalFormatInfo getConditionalFormatInfo(TAreaConst area) {
        int cInfos = getConditionalFormatInfoCount();
        for (int i = 0; i < cInfos; i++) {
            ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
            if (cfi.contains(area)) {
                return cfi;
            }
        }
        return null;
    }

    public int getConditionalFormatInfoCount() {
        return m_conditionalFormatInfos.getSize();
    }

    void updateFor(ConditionalFormatInfo cfi, boolean bUpdateAll) {
        // Visits the areas from last to first. Only their row spans are used for the update.
        for(int nAreas = cfi.getAreaCount(); nAreas-->0; ) {
            TAreaConst area = cfi.getAreaConst(nAreas);
            updateRows(area.getRow1(), area.getRow2(), false, false, bUpdateAll);
        }
    }

    /**
     * Creates a hyperlink and adds it to the hyperlink repository of the sheet
     *
     * @param r1 first row of the hyperlink
     * @param c1 first column of the hyperlink
     * @param r2 last row of the hyperlink
     * @param c2 last column of the hyperlink
     * @param szLink target of the hyperlink
     * @param type link type
     * @param szScreenTip screen tip
     * @param setFormat applies the hyperlink format to the anchor
     * @param join joins the new hyperlink with equal existing ones
     */
    public HyperlinkImpl addHyperlink(int r1, int c1, int r2, int c2, String szLink,
                                  int type, String szScreenTip, boolean setFormat, boolean join) throws F1Exception {
        // The public overload always passes bDoRefs as true.
        return addHyperlink( r1, c1, r2, c2, szLink,
                             type, szScreenTip, setFormat, join, true);
    }

    /**
     * The link type must lie in -1..5 and the link must be non-empty, or IllegalArgumentException
     * is thrown. Types 3 and 4 also need a link from which a file name can be taken.
     */
    private HyperlinkImpl addHyperlink(int r1, int c1, int r2, int c2, String szLink,
                                  int type, String szScreenTip, boolean setFormat, boolean join, boolean bDoRefs) throws F1Exception {
        Helpers.checkRowsAndCols(r1, c1, r2, c2);
        if (szLink == null || szLink.length() < 1 || type < -1 ||
            type > 5) {
            throw new IllegalArgumentException();
        }
        if ((type == 3 ||
            type == 4) &&
            HyperlinkImpl.getFileName(szLink) == null) {
           throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        }
        HyperlinkImpl link = new com.f1j.ss.hyperlink.HyperlinkImpl(this, r1, c1, r2, c2, type, szLink, szScreenTip, bDoRefs);
        addHyperlink(link, join);
        if (setFormat) {
            setHyperlinkFormat(r1, c1, r2, c2);
        }
        return link;
    }

    public HyperlinkImpl addHyperlink(int r1, int c1, int r2, int c2, String szLink,
                                  int type, String szScreenTip) throws F1Exception {
        return addHyperlink(r1, c1, r2, c2, szLink, type, szScreenTip, true, false);
    }

    /**
     * Returns the number of hyperlinks
     */
    public int getHyperlinkCount() {
        return m_hyperlinks.getSize();
    }

    /**
     * @param i index
     */
    public HyperlinkImpl getHyperlink(int i) {
        assert (i >= 0 && i < getHyperlinkCount());
        return (HyperlinkImpl) m_hyperlinks.getObject(i);
    }

    /** Return all hyperlinks for the sheet
     * @return A list of hyperlinks, or null if there are none.
     */
    @Override
    public Hyperlink[] getHyperlinks() {
      Hyperlink[] hLinks = null;
      int count = getHyperlinkCount();
      if (count > 0) {
          hLinks = new Hyperlink[count];
          for(int i=0;i < count;i++) {
              hLinks[i] = getHyperlink(i).getAPI();
          }
      }
      return hLinks;
    }

    /**
     * Returns a list of hyperlinks that intersect the range <code>(
     * row1, col1, row2, col2) </code>
     *
     * @param row1 start row
     * @param col1 start column
     * @param row2 last row
     * @param col2 last column
     */
    public HyperlinkList getHyperlinks(int row1, int col1, int row2, int col2) {
        return HyperlinkList.getHyperlinks(this, row1, col1, row2, col2);
    }

    /**
     * Returns a list of hyperlinks that intersect the range <code>area</code>.
     *
     * @param area the area used to collect the list
     */
    public HyperlinkList getHyperlinks(TAreaConst area) {
        return getHyperlinks(area.getRow1(), area.getCol1(),
                area.getRow2(), area.getCol2());
    }

    /**
     * Removes all hyperlinks from this sheet that intersect the given area. If bReinsert is set,
     * the parts of each removed hyperlink that lie outside the area are added back.
     */
    private void removeHyperlinks(boolean bReinsert, int r1, int c1, int r2, int c2) {
        java.util.Iterator hlIter = Collections.select(m_hyperlinks.iterator(), new Collections.Selector() {

             @Override
            public boolean select(Object item) {
                 return (((HyperlinkImpl)item).getBounds().intersects(r1, c1, r2, c2));
            }
        });
    	TArea area = new TArea(r1, c1, r2, c2);
    	while(hlIter.hasNext()) {
    		HyperlinkImpl  hl = (HyperlinkImpl)hlIter.next();
    		removeHyperlink(hl);
    		if(bReinsert) {
    				Region region = new Region(hl.getBounds());
    				region.subtract(area);
                    for(int i=0,nAreas=region.getAreaCount(); i<nAreas; i++) {
                        TAreaConst region_area = region.getArea(i);
                        try {
                            addHyperlink(region_area.getRow1(),
                                         region_area.getCol1(),
                                         region_area.getRow2(),
                                         region_area.getCol2(),
                                         hl.getLinkString(),
                                         hl.getType(),
                                         hl.getToolTipString());
                        }
                        catch (F1Exception ex) {
                            assert(logException(ex));
                        }
                    }
    		} else {
                hl.getAnchor().deleteAnchor(this, false);
    		}
    	}
    }

    public void removeHyperlinks(int r1, int c1, int r2, int c2) {
        removeHyperlinks(false, r1, c1, r2, c2);
    }

    public void removeHyperlinks(boolean bReinsert, TAreaConst bounds) {
        removeHyperlinks(bReinsert, bounds.getRow1(), bounds.getCol1(),
            bounds.getRow2(), bounds.getCol2() );
    }

    public void removeHyperlink(HyperlinkImpl link) {
        if (m_hyperlinks.find(link) >= 0) {
            m_hyperlinks.remove(link);
        }
    }

    /**
     * Without join, the link replaces every hyperlink that overlaps its bounds, so stored
     * hyperlinks never overlap. With join, the bounds of all equal hyperlinks are gathered with
     * the new link's bounds. If coalescing merges some of them, the link object is not stored.
     * Instead, the areas that survive coalescing unchanged are left in place. All other areas are
     * removed, and each merged area is added as a new hyperlink.
     */
    private void addHyperlink(final HyperlinkImpl link, boolean join) {
        HyperlinkImpl linkToInsert = link;
        if (join) {
            java.util.Iterator hlIter = Collections.select(m_hyperlinks.iterator(), new Collections.Selector() {

                 @Override
                public boolean select(Object item) {
                     return (link.equals((HyperlinkImpl)item));
                }
            });
            Region region = new Region(link.getBounds());
            while(hlIter.hasNext()) {
                HyperlinkImpl hl = (HyperlinkImpl)hlIter.next();
                region.add(hl.getBounds());
            }
            int maxArea = region.getAreaCount();
            Region coalescedRegion = (Region)region.clone(new CopyInfo());
            coalescedRegion.coalesce();
            // An equal area count means nothing merged, so the link is inserted as it is below.
            if(maxArea != coalescedRegion.getAreaCount()) {
                assert(maxArea > coalescedRegion.getAreaCount());
                linkToInsert = null;
                for(int i=0; i<maxArea; i++) {
                    TArea ta = region.getArea(i);
                    if(coalescedRegion.hasEqualArea(ta)) {
                        coalescedRegion.subtract(ta, true);
                    } else {
                        // This area was absorbed into a larger coalesced area, so its hyperlink is
                        // dropped.
                        removeHyperlinks(false, ta);
                    }
                }
                int maxCoalArea = coalescedRegion.getAreaCount();
                for(int j=0; j<maxCoalArea; j++) {
                    TArea ta = coalescedRegion.getArea(j);
                    // A failure here is only logged, and only when assertions are on. The
                    // remaining areas are still added.
                    try {
                        addHyperlink(ta.getRow1(), ta.getCol1(), ta.getRow2(), ta.getCol2(),
                                     link.getLinkString(), link.getType(), link.getToolTipString());
                    }
                    catch (F1Exception ex) {
                        assert(logException(ex));
                    }
                }
            }
        }

        if (linkToInsert != null) {
            removeHyperlinks(false, linkToInsert.getBounds());
            m_hyperlinks.add(linkToInsert);
        }
    }

    public void addHyperlink(HyperlinkImpl link) {
    	addHyperlink(link, false);
    }

    /**
     * The hyperlink format is built once per sheet and then reused. It is the book's default font
     * in the hyperlink scheme color with a single underline. It is set on a format that has no
     * attributes marked as used.
     */
    private void setHyperlinkFormat(int r1, int c1, int r2, int c2) throws F1Exception {
        if (m_hyperlinkFormat == null) {
            Font font = new Font(m_book.getGroup());
            font.copy(m_book.getDefaultFont(), null);
            m_book.getPalette();
            font.setColor(SchemeColor.hyperlink);
            font.setUnderline(UnderlineStyle.SINGLE);
            m_hyperlinkFormat = new CellFormat(m_book);
            m_hyperlinkFormat.setAllUsed(false);
            m_hyperlinkFormat.setFont(font);
        }
        m_hyperlinkFormat.setCellFormats(this, r1, c1, r2, c2);
    }

    /**
     * This and the find methods below return null when the cell lies outside every report range.
     */
    public CalcIdentifierSource findCalcFieldSource(int row, int col) {
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            return ((ReportRange) range).getCalcFieldSource();
        } else {
            return null;
        }
    }

    public CalcIdentifierSource findCalcGroupingSource(int row, int col) {
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            return ((ReportRange) range).getCalcGroupingSource();
        } else {
            return null;
        }
    }

    public CalcIdentifier findCalcGroupingLevel(int row, int col) {
        CalcIdentifier idfier = null;
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            idfier = ((ReportRange) range).getCalcGroupingLevel(row, col);
        }

        return idfier;
    }

    public CalcIdentifierSource findCalcVirtualNameSource(int row, int col) {
        DataRange range = getDataRangeCollection().find(row, col);
        if (range != null && range.isReportRange()) {
            return ((ReportRange) range).getCalcVirtualNameSource();
        } else {
            return null;
        }
    }

    /**
     * Marks as unused everything the calc engine knows, then marks again each data extension
     * referenced by a formula. On a cache sheet every cell is scanned. Otherwise only the report
     * range is scanned, clipped to the rows that exist and to each row's column count.
     */
    public void markUsedDataExtensions(ReportRange rng) {
        CalcEngine ce = m_book.getCalcEngine();
        ce.checkEverything();
        CalcIdentifierSource virtSource = rng.getCalcVirtualNameSource();
        ce.setEverythingToUnused();

        if (isCacheSheet()) {
            int nRows = getRowCount();

            for (int r = 0; r < nRows; r++) {
                Row row = m_rows.get(r);
                if (row != null) {
                    int nCols = row.getColCount();
                    Cell[] cells = row.m_cells;

                    for (int c = 0; c < nCols; c++) {
                        Cell cell = cells[c];
                        if (cell != null && cell.isFormula()) {
                            cell.markUsedDataExtensions(ce, virtSource, r, c);
                        }
                    }
                }
            }
        } else {
            TArea area = rng.getRange();

            // A report range with a negative first row, or a sheet with no rows, scans nothing, so
            // everything stays marked unused.
            if (!m_rows.isEmpty() && area.getRow1() >= 0) {
                int r1 = area.getRow1();
                int r2 = Math.min(m_rows.getSize() - 1, area.getRow2());

                for (int r = r1; r <= r2; r++) {
                    Row row = m_rows.get(r);
                    if (row != null) {
                        Cell[] cells = row.m_cells;
                        int c1 = area.getCol1();
                        int c2 = Math.min(row.getColCount() - 1, area.getCol2());
                        for (int c = c1; c <= c2; c++) {
                            Cell cell = cells[c];
                            if (cell != null && cell.isFormula()) {
                                cell.markUsedDataExtensions(ce, virtSource, r, c);
                            }
                        }
                    }
                }
            }
        }
    }

    public void setCalcDataExtensionSourcesAsUsed() {
        getDataRangeCollection().setCalcExtensionsAsUsed();
    }

    @Override
    public void setSizingInfo(int charWidth, int xppi, int yppi) {
        // These feed convertColWidth. The defaults are 7 pixels per character and 96 ppi.
        m_nCharWidth = charWidth;
        m_xpi = xppi;
        m_ypi = yppi;
    }

    // Convert a column width between 1/256's of a character and twips
    // bCharsToTwips selects converting from 1/256's of a character to twips,
    // otherwise twips are converted to 1/256's of a character
    public long convertColWidth(long lColWidth, boolean bCharsToTwips) {
        if (bCharsToTwips) {
            // Example with the defaults (7 pixels per character, 96 ppi): 2560 (ten characters)
            // gives 7/256 / (96/1440) * 2560 = 1050 twips, and 1050 twips converts back to 2560.
            // Adding 0.5 before truncating rounds non-negative results to the nearest unit.
            return (long)(m_nCharWidth / 256.0 / (m_xpi / 1440.0) * lColWidth + 0.5);
        } else {
            return (long)((m_xpi / 1440.0) / (m_nCharWidth / 256.0) * lColWidth + 0.5);
        }
    }

    // Convert an object position given in pixels to a cell range with offsets
    private void pixelsToRange(PosRange objRange, long col1Pix,
            long row1Pix, long col2Pix, long row2Pix) {

        // Position in row/col
        m_rowInfo.calcRCFromLPosPixels(row1Pix);
        objRange.setRow1(m_rowInfo.m_nRCFromLPos_RC);
        objRange.m_nR1 = (short)m_rowInfo.m_nRCFromLPos_Offset;

        m_rowInfo.calcRCFromLPosPixels(row2Pix);
        objRange.setRow2(m_rowInfo.m_nRCFromLPos_RC);
        objRange.m_nR2 = (short)m_rowInfo.m_nRCFromLPos_Offset;

        m_colInfo.calcRCFromLPosPixels(col1Pix);
        objRange.setCol1(m_colInfo.m_nRCFromLPos_RC);
        objRange.m_nC1 = (short)m_colInfo.m_nRCFromLPos_Offset;

        m_colInfo.calcRCFromLPosPixels(col2Pix);
        objRange.setCol2(m_colInfo.m_nRCFromLPos_RC);
        objRange.m_nC2 = (short)m_colInfo.m_nRCFromLPos_Offset;
    }

    private void emusToRange(PosRange objRange, long col1, long row1, long col2, long row2) {
        // 635 EMUs per twip
        col1 = (long)((double)col1 / 635 + 0.5);
        col2 = (long)((double)col2 / 635 + 0.5);
        row1 = (long)((double)row1 / 635 + 0.5);
        row2 = (long)((double)row2 / 635 + 0.5);

        // Position in row/col
        m_rowInfo.calcRCFromLPosTwips(row1);
        objRange.setRow1(m_rowInfo.m_nRCFromLPos_RC);
        objRange.m_nR1 = (short)m_rowInfo.m_nRCFromLPos_Offset;

        m_rowInfo.calcRCFromLPosTwips(row2);
        objRange.setRow2(m_rowInfo.m_nRCFromLPos_RC);
        objRange.m_nR2 = (short)m_rowInfo.m_nRCFromLPos_Offset;

        m_colInfo.calcRCFromLPosTwips(col1);
        objRange.setCol1(m_colInfo.m_nRCFromLPos_RC);
        objRange.m_nC1 = (short)m_colInfo.m_nRCFromLPos_Offset;

        m_colInfo.calcRCFromLPosTwips(col2);
        objRange.setCol2(m_colInfo.m_nRCFromLPos_RC);
        objRange.m_nC2 = (short)m_colInfo.m_nRCFromLPos_Offset;
    }

    public ShapeImpl getShape(int shapeIndex) {
        return (ShapeImpl)m_shapes.getObject(shapeIndex);
    }

    public ChartGraphicImpl getChartSheetGraphic() {
    	// Shape 0 of a chart sheet's drawing is expected to be a graphic frame holding a chart
    	// graphic.
    	if (isChartSheet() && hasDrawing()) {
	    	// Any exception, such as a failed cast, is caught. With assertions off the method then
	    	// returns null; with them on, the assert raises an AssertionError, which is not
	    	// caught.
	    	try {
		    	GraphicFrameImpl frameImpl = (GraphicFrameImpl)getDrawingImpl().getShapeImpl(0);
		    	com.f1j.drawing.GraphicImpl graphicImpl = frameImpl.getGraphic();
		    	assert graphicImpl instanceof ChartGraphicImpl;
		    	return (ChartGraphicImpl)graphicImpl;
	    	}
	    	catch (Exception ex) {
	    		// chart sheets without a valid graphic frame holding a chart graphic end up here
	    		assert false : ex.getMessage();
	    	}
    	}
    	return null;
    }    

    // visibility of rows and cols just changed. Update everything that might need updating
    public void rcVisibilityChanged() {
        // Only form control shapes are told about row and column visibility changes.
        if (hasDrawing()) {
            // Update all form control shapes
            com.f1j.drawing.DrawingImpl drawingImpl = getDrawingImpl();
            int shapeCount = drawingImpl.getShapeCount();
            for (int n = 0; n < shapeCount; n++) {
                ShapeImpl shapeImpl = drawingImpl.getShapeImpl(n);
                if (shapeImpl instanceof FormControlImpl) {
                    ((FormControlImpl)shapeImpl).rcVisibilityChanged();
                }
            }
        }
    }

    @Override
    public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws F1Exception {
        assert m_eSheetType != 3;        
        
        TArea area = new TArea(row1, col1, row2, col2);
        return getCellFormat(area);
    }

    @Override
    public CellFormat getCellFormat(TAreaConst area) throws F1Exception {
        assert m_eSheetType != 3;        
        
        // The area becomes a single-sheet book range by passing m_nSheet as both the first and
        // last sheet.
        return m_book.getCellFormat(m_nSheet, area.getRow1(), area.getCol1(), m_nSheet, area.getRow2(), area.getCol2());
    }

    public void addMatrixRange(MatrixRangeImpl matrixRange) {
        m_matrixRanges.add(matrixRange);
    }

    public void removeMatrixRange(MatrixRangeImpl matrixRange) {
        m_matrixRanges.remove(matrixRange);
    }

    @Override
    public int getDataRangeCount() {
        return m_matrixRanges.getSize();
    }

    public MatrixRangeImpl getMatrixRangeImpl(int index) {
        assert index >= 0 && index < m_matrixRanges.getSize();
        return m_matrixRanges.getObject(index);
    }

    @Override
    public com.f1j.ss.datarange.DataRange getDataRange(int iIndex) {
        return getMatrixRangeImpl(iIndex).getAPI();
    }

    public MatrixRangeImpl getMatrixRangeImpl(CharBuffer name) {
        if (name == null) {
            return null;
        }
        // The search runs from the end, so with duplicate names (compared without case) the last
        // added wins. A null name finds nothing.
        for (int i = m_matrixRanges.getSize(); --i >= 0;) {
        	MatrixRangeImpl matrixRange = m_matrixRanges.getObject(i);
            if (matrixRange.getName().equalsIgnoreCase(name)) {
                return matrixRange;
            }
        }
        return null;
    }

    public MatrixRangeImpl getMatrixRange(TAreaConst area) {
    	return MatrixRangeImpl.fromAnchor((Anchor)m_anchors.findItem(area, Anchor.eMatrixRange));
    }

    public MatrixRangeImpl getMatrixRange(int row, int col) {
        // m_tmpArea is shared scratch space on the sheet. Its contents are valid only until the
        // next call that sets it.
        m_tmpArea.set(row, col);
        return getMatrixRange(m_tmpArea);
    }

    public CharBuffer getMatrixRangeDefaultName(CharBuffer name) {
        // A non-empty name not yet in use is kept. Otherwise the resource base name gets the
        // lowest unused suffix starting from 1, with names compared without case.
        if (name != null && name.length() > 0 && getMatrixRangeImpl(name) == null) {
            return name;
        }
        CharBuffer baseName = new CharBuffer(com.f1j.ss.matrix.Resources.getResources(getBook().getGroup()).getString(1073741824));
        CharBuffer tmpName = new CharBuffer(baseName);
        int suffix = 1;
        do {
        	tmpName.copy(baseName);
            tmpName.append(suffix++);
        } while (getMatrixRangeImpl(tmpName) != null);
        return tmpName;
    }

    public void addPivotRange(PivotRangeImpl pivotRange) {
        m_pivotRanges.add(pivotRange);
    }

    public void removePivotRange(PivotRangeImpl pivotRange) {
        m_pivotRanges.remove(pivotRange);
    }

    public PivotRangeImpl getPivotRangeImpl(int index) {
        assert index >= 0 && index < m_pivotRanges.getSize();
        return (PivotRangeImpl)m_pivotRanges.getObject(index);
    }

    public PivotRangeImpl getPivotRangeImpl(CharBuffer name) {
        if (name == null) {
            return null;
        }
        for (int i = m_pivotRanges.getSize(); --i >= 0;) {
        	PivotRangeImpl pivotRange = (PivotRangeImpl)m_pivotRanges.getObject(i);
            if (pivotRange.getName().equalsIgnoreCase(name)) {
                return pivotRange;
            }
        }
        return null;
    }

    @Override
    public PivotRange getPivotRange(int iIndex) {
        return getPivotRangeImpl(iIndex).getAPI();
    }

    @Override
    public int getPivotRangeCount() {
        return m_pivotRanges.getSize();
    }

    public PivotRangeImpl getPivotRange(TAreaConst area) {
        // First look for a pivot range anchored over the area
    	PivotRangeImpl pivotRange = PivotRangeImpl.fromAnchor((Anchor)m_anchors.findItem(area, Anchor.ePivotRange));
        if (pivotRange != null) {
            return pivotRange;
        }
        // Then check page areas
        for (int i = m_pivotRanges.getSize(); --i >= 0;) {
        	pivotRange = (PivotRangeImpl)m_pivotRanges.getObject(i);
            if (pivotRange.pageAreaContains(area)) {
                return pivotRange;
            }
        }
        return null;
    }

    public PivotRangeImpl getPivotRange(ConsolidationProducer producer) {
        for (int i = m_pivotRanges.getSize(); --i >= 0;) {
        	PivotRangeImpl pivotRange = (PivotRangeImpl)m_pivotRanges.getObject(i);
            if (pivotRange.isUsing(producer)) {
                return pivotRange;
            }
        }
        return null;
    }

    public void getPivotRanges(com.f1j.util.Array container) {
        // Ranges are appended in reverse order, and the container is not cleared first.
        for (int i = m_pivotRanges.getSize(); --i >= 0;) {
        	PivotRangeImpl pivotRange = (PivotRangeImpl)m_pivotRanges.getObject(i);
            container.add(pivotRange);
        }
    }

    public CharBuffer getPivotRangeDefaultName(CharBuffer name) {
        // Any non-null name not already in use is returned as given. Otherwise the lowest free
        // numeric suffix is appended.
        if (name != null && getPivotRangeImpl(name) == null) {
            return name;
        }
        CharBuffer baseName = new CharBuffer(com.f1j.ss.pivot.Resources.getResources(getBook().getGroup()).getString(1073741825));
        CharBuffer tmpName = new CharBuffer(baseName);
        int suffix = 1;
        do {
            tmpName.copy(baseName);
            tmpName.append(suffix++);
        } while (getPivotRangeImpl(tmpName) != null);
        return tmpName;
    }

    // Copy cells to the clipboard
    @Override
    public void editCopy(int row1, int col1, int row2, int col2) throws DataConflictException {
        // Anchors wholly inside the range are checked only if they copy with cells, while anchors
        // crossing its edge get checkPartialChange. Either check may throw before the clipboard is
        // filled. The finally block balances beginKeepClipboard and releases the iterator.
        RTree.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        m_book.beginKeepClipboard();
        try {
            Anchor.Params params = Anchor.Params.getEditCopyParams
                (this, row1, col1, row2, col2);
            while (it.next()) {
                Anchor anchor = (Anchor)it.get();
                if (anchor.isContainedBy(row1, col1, row2, col2)) {
                    if (anchor.copiesWithCells((short) 7)) {
                        anchor.checkEditCopy(params);
                    }
                } else {
                    anchor.checkPartialChange(params);
                }
            }        
            m_book.m_cache.m_clipboard.copy(this, row1, col1, row2, col2);
        } finally {
            m_book.endKeepClipboard();
            it.release();
        }
    }

    @Override
    public void editCut(int row1, int col1, int row2, int col2) throws F1Exception {
        RTree.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
        m_book.beginKeepClipboard();
        try {
            // Locked cells abort the cut before any anchor is checked or the clipboard changes.
            checkLocked(row1, col1, row2, col2, (short) 15);
            Anchor.Params params = Anchor.Params.getEditCutParams
                (this, row1, col1, row2, col2);
            while (it.next()) {
                Anchor anchor = (Anchor)it.get();
                if (anchor.isContainedBy(row1, col1, row2, col2)) {
                    if (anchor.movesWithCells()) {
                        anchor.checkEditCut(params);
                    }
                } else {
                    anchor.checkPartialChange(params);
                }
            }
            m_book.m_cache.m_clipboard.cut(this, row1, col1, row2, col2);
        } finally {
            m_book.endKeepClipboard();
            it.release();
        }
    }

    @Override
    public void editPaste(int row, int col, int row2, int col2, boolean adjustFill) throws F1Exception {
        m_book.beginKeepClipboard();
        try {
            Cache.Clipboard clipboard = m_book.m_cache.m_clipboard;
            boolean clipboardHandledByAnchor = false;
            RTree.Iterator iterator = m_anchorsEx.getIterator
                (null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
            try {
                while (!clipboardHandledByAnchor && iterator.next()) {
                    AnchorEx anchorEx = (AnchorEx)iterator.get();
                    // The first AnchorEx over the clipboard source area that returns true takes
                    // over the paste. Later ones are not asked, and the default copy or move below
                    // is skipped. The search uses this sheet's m_anchorsEx with the source
                    // coordinates.
                    clipboardHandledByAnchor = anchorEx.onEditPaste(row, col, row2, col2, adjustFill);
                }
            } finally {
                iterator.release();
            }
            switch (clipboard.getMode()) {
            case 1 : // copying
                if (!clipboardHandledByAnchor) {
                    // A copy onto an area of the same sheet that overlaps the source but differs
                    // from it sets adjustFill, which cancels the clipboard after the copy. Pasting
                    // onto exactly the source area leaves the clipboard active.
                    if (!adjustFill && clipboard.getSheet() == this) {
                        m_tmpArea.set(row, col, row2, col2);
                        if (!m_tmpArea.equals
                            (clipboard.getRow1(), clipboard.getCol1(),
                             clipboard.getRow2(), clipboard.getCol2())) {
                            adjustFill = m_tmpArea.intersects
                               (clipboard.getRow1(), clipboard.getCol1(),
                            	clipboard.getRow2(), clipboard.getCol2());
                        }
                    }
                    copyRange(row, col, row2, col2,
                        clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                        clipboard.getCol2(), true, (short) 7, false, true);
                }
                if (adjustFill) {
                    clipboard.cancel();
                }
                break;
            case 2 : // cutting
                if (!clipboardHandledByAnchor) {
                    if (clipboard.getSheet() == this) {
                        // The lock check uses the clipboard's size rather than row2/col2, because
                        // the move keeps the source shape.
                        checkLocked(row, col, row + clipboard.getNrRows() - 1,
                            col + clipboard.getNrCols() - 1, (short) 15);
                        move(clipboard.getRow1(), clipboard.getCol1(),
                        	 clipboard.getRow2(), clipboard.getCol2(),	
                        	 row - clipboard.getRow1(), col - clipboard.getCol1(),	
                            false, false, true, true, 0);
                    } else {
                        // Example: source rows 5..9 pasted at row 1073741820 give destRow2
                        // 1073741824, past the last row 1073741823, so the paste is refused before
                        // anything changes.
                        int destRow2 = clipboard.getRow2() - clipboard.getRow1() + row;
                        int destCol2 = clipboard.getCol2() - clipboard.getCol1() + col;
                        if (destRow2 > 1073741823 || destCol2 > 32767)
                            throw new DataConflictException(DataConflictException.ePasteOverflowsSheet);
                        copyRange(row, col, destRow2, destCol2,
                        	clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                            clipboard.getCol2(), false, (short) 7, true, true);
                        // A cut onto another sheet is a copy followed by clearing the source.
                        clipboard.getSheet().clear(clipboard.getRow1(), clipboard.getCol1(),
                        	clipboard.getRow2(), clipboard.getCol2(), false, (short) 0, (short) 7, false,
                            true, true, true);
                    }
                }
                // A cut paste always ends the clipboard, even when an anchor handled it.
                clipboard.cancel();
                break;
            // Mode 0 (nothing on the clipboard) and any unknown mode end here.
            default :
                throw new InvalidStateException();
            }
        } finally {
            m_book.endKeepClipboard();
        }
    }

    @Override
    public void editPasteSpecial(int row, int col, int row2, int col2, short updating)
                      throws F1Exception
    {
        // Only the three low bits of updating are allowed. For example, 8 is rejected before the
        // clipboard is touched.
        if ((updating & ~7) != 0) {
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        }
        m_book.beginKeepClipboard();
        try {
            Cache.Clipboard clipboard = m_book.m_cache.m_clipboard;
            boolean clipboardHandledByAnchor = false;
            RTree.Iterator iterator = m_anchorsEx.getIterator
                (null, clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(), clipboard.getCol2());
            try {
                while (!clipboardHandledByAnchor && iterator.next()) {
                    AnchorEx anchorEx = (AnchorEx)iterator.get();
                    clipboardHandledByAnchor = anchorEx.onEditPasteSpecial(row, col, row2, col2, updating);
                }
            } finally {
                iterator.release();
            }
            switch (clipboard.getMode()) {
            case 1: // copying
                if (!clipboardHandledByAnchor) {
                    copyRange(row, col, row2, col2,
                        clipboard.getSheet(), clipboard.getRow1(), clipboard.getCol1(), clipboard.getRow2(),
                        clipboard.getCol2(), true, updating, false, true);
                }
                break;
            // Paste special works only from a copy; a cut or empty clipboard throws. The clipboard
            // stays active afterwards.
            default:
                throw new InvalidStateException();
            }
        } finally {
            m_book.endKeepClipboard();
        }
    }

    @Override
    public boolean adjustPasteRange(TArea a) throws DataConflictException {
        Cache.Clipboard clipboard = m_book.m_cache.m_clipboard;
        if (clipboard.getMode() != 0) {
            int selectionCols = clipboard.getCol2() - clipboard.getCol1() + 1;
            int selectionRows = clipboard.getRow2() - clipboard.getRow1() + 1;
            if (a.getNrRows() != selectionRows || a.getNrCols() != selectionCols) {
                // Example in copy mode: a 2-row clipboard pasted into 7 rows gives 6 rows, three
                // whole copies. A target smaller than the clipboard, or any cut, is set to the
                // clipboard size. True is returned only when a has been changed.
                int nrRows = selectionRows;
                int nrCols = selectionCols;

                // Replicate only if smaller than the paste area
                if (clipboard.getMode() == 1 && selectionRows < a.getNrRows()) {
                    // Make it an exact multiple
                    nrRows = a.getNrRows() - (a.getNrRows() % selectionRows);
                }
                if (clipboard.getMode() == 1 &&
                                            selectionCols < a.getNrCols())
                {
                    nrCols = a.getNrCols() - (a.getNrCols() % selectionCols);
                }
                // check for overflow
                if (a.getRow1() + nrRows > 1073741824 || a.getCol1() + nrCols > 32768) {
                    // Thrown when the adjusted area would run past the last row 1073741823 or the
                    // last column 32767.
                    throw new DataConflictException
                        (DataConflictException.ePasteOverflowsSheet);
                }
                // adjust paste area
                a.setRow2(a.getRow1() + nrRows - 1);
                a.setCol2(a.getCol1() + nrCols - 1);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canEditPaste() {
        return (m_book.m_cache.m_clipboard.getMode() != 0);
    }

    @Override
    public boolean canEditPasteSpecial() {
        return (m_book.m_cache.m_clipboard.getMode() == 1);
    }

    @Override
    public void cancelClipboard() {
        m_book.m_cache.m_clipboard.cancel();
    }

    /**
     * Anchors are prepared only at depth 0; nested calls just raise m_iFixup. The anchors touched
     * are those that float over cells but do not size with cells in the fixed direction (rows:
     * sizesWithCells(false), columns: sizesWithCells(true)). fixupAnchors applies the same filter.
     */
    void prepareAnchorsForFixup(boolean rowFixup, boolean colFixup, int row, int col) {
        assert rowFixup | colFixup;
        if (m_iFixup == 0) {
            final RTree.Iterator it = m_anchors.getIterator(null, row, col, 1073741824, 32768);
            try {
                while (it.next()) {
                    Anchor anchor = (Anchor)it.get();
                    if (anchor.floatsOverCells() &&
                        ((rowFixup && !anchor.sizesWithCells(false)) ||
                         (colFixup && !anchor.sizesWithCells(true))))
                    {
                        anchor.prepareForFixup(rowFixup, colFixup, row, col);
                    }
                }
            } finally {
                it.release();
            }
        }
        m_iFixup++;
    }

    /**
     * Only the outermost call (depth 1) moves anchors. Each call must follow a matching
     * prepareAnchorsForFixup, since both share the m_iFixup depth counter.
     */
    void fixupAnchors(boolean rowFixup, boolean colFixup, int row, int col) {
        if (m_iFixup == 1) {
            for (final RTree.VolatileIterator it = m_anchors.getVolatileIterator
                (null, col, row, 32767L, 1073741823L);
                 it.next();)
            {
                Anchor anchor = (Anchor)it.get();
                if (anchor.floatsOverCells() &&
                    ((rowFixup && !anchor.sizesWithCells(false)) ||
                     (colFixup && !anchor.sizesWithCells(true))))
                {
                    // The anchor is removed from the index before fixup changes its position and
                    // reinserted afterwards, so the index holds it under its new bounds. The
                    // volatile iterator is used because the tree changes during the walk.
                    m_anchors.delete(anchor);
                    anchor.fixup(rowFixup, colFixup, row, col);
                    m_anchors.insert(anchor);
                }
            }
        }
        m_iFixup--;
    }

    private boolean allCellsInRangeAreEmpty(TAreaConst area, TCell candidateCell) {
        assert area != null;
        int row2 = area.getRow2();
        int col2 = area.getCol2();
        int col1 = area.getCol1();
        // A missing cell, or one reporting isEmpty, counts as empty. candidateCell, when given, is
        // skipped so the cell under test does not count against itself. Cost grows with the area
        // size.
        for (int row1 = area.getRow1(); row1 <= row2; row1++) {
            for (int col = col1; col <= col2; col++) {
                if (null != candidateCell &&
                    row1 == candidateCell.m_nRow && col == candidateCell.m_nCol)
                {
                    continue;
                }
                Cell cell = getCell(row1, col);
                if (cell != null && !cell.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean allCellsInRangeAreEmpty(TAreaConst area) {
        return allCellsInRangeAreEmpty(area, null);
    }

    // determine if no other cell next to the given cell is non-empty
    public boolean isLoneSingleCell(TCell cell) {
        assert cell != null;
        
        int row1, row2, col1, col2;
        
        // check if an area of 3x3 centred on the given cell is empty
        row1 = (cell.m_nRow == 0)? cell.m_nRow : cell.m_nRow - 1;
        col1 = (cell.m_nCol == 0)? cell.m_nCol : cell.m_nCol - 1;
        row2 = (cell.m_nRow == (1<<30) - 1)? cell.m_nRow : cell.m_nRow + 1;
        col2 = (cell.m_nCol == 32767)? cell.m_nCol : cell.m_nCol + 1;
        
        TArea area = new TArea(row1, col1, row2, col2);
        
        return allCellsInRangeAreEmpty(area, cell);
    }

    private int getMinCol(int row, int col) {
        // Walks left while the neighbour is non-empty, so it returns the first column of the run
        // next to col. The cell at col itself is not checked.
        while (col > 0 && !isCellEmpty(row, col - 1))
            col--;
        return col;
    }

    private int getMaxCol(int row, int col) {
        // Mirror of getMinCol, stopping at column 32767.
        while (col < 32767 && !isCellEmpty(row, col + 1))
            col++;
        return col;
    }

    private boolean isCellEmpty(int row, int col) {
        Cell cell = getCell(row, col);
        if (cell != null && !cell.isEmpty())
            return false;

        return true;
    }

    private boolean hasCell(int row, int col1, int col2) {
        for (int col = col1; col <= col2; col++) {
            if (!isCellEmpty(row, col))
                return true;
        }

        return false;
    }

    // Get the minimum row number of consecutive rows above row
    // that have a non-empty cell between col1 and col2
    private int getMinRow(int row, int col1, int col2) {
        // Stops at row 0 or below the first row whose cells in col1..col2 are all empty.
        while (row > 0 && hasCell(row - 1, col1, col2))
            row--;
        return row;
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

		boolean bGrown;
		do { 
			bGrown = false;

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
						bGrown = true;
					} else {
						if (j > endrow) {
							endrow = j;
							bGrown = true;
						}
					}
					if (k < startcol) {
						startcol = k;
						bGrown = true;
					} else {
						if (k > endcol) {
							endcol = k;
							bGrown = true;
						}
					}
				}

			}
		} while (bGrown);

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

	public void setAttentionFlag(RangeImpl rng, boolean bNeedsAttention) {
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
						cell.setNeedsAttention(bNeedsAttention);
					}
				}
			}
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
		// The name and code name are saved before the copy and set back afterwards so the copy
		// keeps its own.
		String name = m_name.getName();
		String codeName = m_strCodeName;
		CopyInfo ci = new CopyInfo();
		copy(oldSheet, ci);

		m_name.setName(name);
		m_strCodeName = codeName;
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

    SheetViewInfo createSheetViewInfo(BookViewInfo bvi) {
        SheetViewInfo svi = new SheetViewInfo(this, bvi);
        // A new view info starts as a copy of the headless settings.
        svi.copy(getHeadlessSheetViewInfo());
        return m_sheetViewInfos.add(svi);
    }

    void destroySheetViewInfo(BookViewInfo bvi) {
        m_sheetViewInfos.remove(m_sheetViewInfos.get(bvi.getViewIndex()));
    }

    SheetViewInfo getSheetViewInfo(BookViewInfo bvi) {
        return m_sheetViewInfos.get(bvi.getViewIndex());
    }

    /**
     * Falls back to the headless view info when the view has none.
     */
    SheetViewInfo safeGetSheetViewInfo(BookViewInfo bvi) {
        SheetViewInfo svi = m_sheetViewInfos.get(bvi.getViewIndex());
        if (svi == null) {
            svi = getHeadlessSheetViewInfo();
        }
        return svi;
    }

    void setF1WindowInfo(boolean bEnableProtection, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetImpl.class);
        m_bEnableProtection = bEnableProtection;
    }

    // drawing clipboard copy,cut&paste
    void initForDrawingClipboardCutCopy(SheetImpl dst, com.f1j.util.CopyInfo cp) {
        // The destination is mapped to this sheet in the copy info before the drawing copy info is
        // set up from both drawings.
        dst.setDstCopy(this, cp);
        com.f1j.drawing.Helpers.initCopyInfo(cp, dst.getDrawingImpl(), getDrawingImpl());
        m_rowInfo.copySizesForDrawingClipboard((dst.m_rowInfo));
        m_colInfo.copySizesForDrawingClipboard((dst.m_colInfo));
    }

    /**
     * Only RWSheetImpl instances can be passed in.
     */
    static SheetImpl fromRWSheet(RWSheet rwSheet) {
        return ((RWSheetImpl) rwSheet).getSheet();
    }
}
