package com.f1j.ss;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import java.util.HashMap;
import java.util.Map;

/**
 * Sheet implementation; this part performs range copies, which are split into a prepare step and a
 * finish step.
 */
public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
    public interface CopyRangeListener {
        public void onCopyIteration(CopyInfo info);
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

        _CopyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs, short what,
                boolean bEnlargeSingleCellRange, short resetWhat, boolean bCutPasteAcrossSheets,
                boolean bCopyForMove, boolean bRetainUnlockedCells) {
            // The destination is copied into a mutable TArea because finish may enlarge it.
            m_dst = new TArea(dst.getRow1(), dst.getCol1(), dst.getRow2(), dst.getCol2());
            m_ss = ss;
            m_src = src;
            m_cs = cs;
            m_what = what;
            m_bEnlargeSingleCellRange = bEnlargeSingleCellRange;
            m_bCutPasteAcrossSheets = bCutPasteAcrossSheets;
            m_isCopyForMove = bCopyForMove;
            m_bRetainUnlockedCells = bRetainUnlockedCells;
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

    private _CopyRange m_copyRange;
    public final BookImpl m_book;
    int m_nSheet;
    boolean m_bEnableProtection;
    HdrNames m_rowNames = new HdrNames();
    HdrNames m_colNames = new HdrNames();
    public RCInfoList m_rowInfo;
    public RCInfoList m_colInfo;
    public final Row.Array m_rows = new Row.Array();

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
}
