package com.f1j.ss;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;

/**
 * A worksheet holding row and column info, anchored objects indexed by area, matrix and pivot
 * ranges, and the clipboard operations on its cells.
 */
public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {

    public final BookImpl m_book;

    // Sheet number
    int m_nSheet;

    // Sheet type
    public short m_eSheetType;

    // row and col info 
    public RCInfoList m_rowInfo, m_colInfo;
    
    // Various utilities
    private final TArea m_tmpArea = new TArea();

    // data properties
 
    private final Array<MatrixRangeImpl> m_matrixRanges = new Array<>(MatrixRangeImpl.class);

    private final Array m_pivotRanges = new Array<>(PivotRangeImpl.class);

      
    /**
     * m_anchorsEx holds the AnchorEx items that get the first chance to handle a paste.
     */
    public final AnchorIndex m_anchors = new AnchorIndex(),
                             m_anchorsEx = new AnchorIndex();

    @Override
    public void setSizingInfo(int charWidth, int xppi, int yppi) {
        // These feed convertColWidth. The defaults are 7 pixels per character and 96 ppi.
        m_nCharWidth = charWidth;
        m_xpi = xppi;
        m_ypi = yppi;
    }

    // Nesting count of anchor fixups; only the outermost level touches the anchors
    private int m_iFixup;
    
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

    int m_nCharWidth = 7;

    int m_xpi = 96, m_ypi = 96;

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
    
    public final Array m_shapes = new Array<>(ShapeImpl.class);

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
        return (MatrixRangeImpl)m_matrixRanges.getObject(index);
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
        	MatrixRangeImpl matrixRange = (MatrixRangeImpl)m_matrixRanges.getObject(i);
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

    public void getPivotRanges(Array container) {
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

  }
