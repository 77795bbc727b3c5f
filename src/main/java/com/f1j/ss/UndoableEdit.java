package com.f1j.ss;

import com.f1j.util.Mutable;

/**
 * An undoable edit of a book. It saves, before the edit, the state that the edit may change: the
 * whole book, the current sheet, the selected region of that sheet, or all but the cells. Undo and
 * redo are the same swap: the current state is saved, the held state is put back, and the state
 * just saved is held for the next swap. The calc engine's state is saved and swapped with it.
 */
public class UndoableEdit implements com.f1j.mvc.UndoableEdit, UndoableFormulaContainer
{
	private static final int kGlobal = 0;
	private static final int kSheet = 1;
	private static final int kRegion = 2;
	private static final int kNonCell = 3;

	private final BookImpl m_book;
	private final int m_nKind;
	/**
	 * The sheet of a sheet or region edit.
	 */
	private final int m_nSheet;
	/**
	 * The saved cells of a region edit; null for the other kinds.
	 */
	private final RangeImpl m_region;
	private final String m_presentationName;
	/**
	 * The book, or for sheet and region edits the sheet, as it was before the last swap.
	 */
	private Mutable m_saved;
	/**
	 * null for a shallow edit, which leaves the calc engine alone.
	 */
	private CalcUndoableEdit m_calcEdit;
	private com.f1j.mvc.UndoableEdit m_secondaryUndo;

	public static UndoableEdit getGlobalEdit(BookImpl book)
	{
		return new UndoableEdit(book, kGlobal, -1, null, false, "");
	}

	public static UndoableEdit getGlobalEdit(View view, String presentationName)
	{
		return new UndoableEdit(view.getBook(), kGlobal, -1, null, false, presentationName);
	}

	public static UndoableEdit getGlobalEdit(View view, int nPresentationId)
	{
		return getGlobalEdit(view, getString(view, nPresentationId));
	}

	public static UndoableEdit getSheetEdit(View view, String presentationName)
	{
		SheetImpl sheet = view.getSheet();
		return new UndoableEdit(view.getBook(), kSheet, sheet.getSheetNumber(), null, false, presentationName);
	}

	public static UndoableEdit getSheetEdit(View view, int nPresentationId)
	{
		return getSheetEdit(view, getString(view, nPresentationId));
	}

	/**
	 * Saves the cells of the view's selection on its sheet.
	 */
	public static UndoableEdit getRegionEdit(View view, String presentationName)
	{
		SheetImpl sheet = view.getSheet();
		Selection selection = view.getSelection();
		// The selection changes as the user works, so its areas are copied.
		RangeImpl region = new RangeImpl(sheet);
		for (int i = 0; i < selection.getAreaCount(); i++)
			region.add(selection.getAreaConst(i));
		return new UndoableEdit(view.getBook(), kRegion, sheet.getSheetNumber(), region, false, presentationName);
	}

	public static UndoableEdit getRegionEdit(View view, int nPresentationId)
	{
		return getRegionEdit(view, getString(view, nPresentationId));
	}

	/**
	 * Saves the book but the cells of its sheets. A shallow edit leaves the calc engine out.
	 */
	public static UndoableEdit getNonCellEdit(View view, String presentationName, boolean bShallow)
	{
		return new UndoableEdit(view.getBook(), kNonCell, -1, null, bShallow, presentationName);
	}

	public static UndoableEdit getNonCellEdit(View view, int nPresentationId, boolean bShallow)
	{
		return getNonCellEdit(view, getString(view, nPresentationId), bShallow);
	}

	private static String getString(View view, int nId)
	{
		return Resources.getResources(view.getGroup(), view.getAdapter().getUILocale()).getString(nId);
	}

	private UndoableEdit(BookImpl book, int nKind, int nSheet, RangeImpl region, boolean bShallow,
			String presentationName)
	{
		m_book = book;
		m_nKind = nKind;
		m_nSheet = nSheet;
		m_region = region;
		m_presentationName = presentationName;

		m_book.getLock();
		try
		{
			if (!bShallow)
			{
				CalcEngine calcEngine = m_book.getCalcEngine();
				m_calcEdit = nSheet < 0 ? calcEngine.getUndoableBookEdit(m_book)
					: calcEngine.getUndoableSheetEdit(m_book, region != null ? region : new RangeImpl(m_book.getSheetImpl(nSheet)));
				// The formulas the calc edit holds are kept while it lives.
				m_book.addUndoFormulaContainer(this);
			}
			m_saved = save();
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	/**
	 * The book, or the sheet of a sheet or region edit.
	 */
	private Mutable getTarget()
	{
		return m_nSheet < 0 ? (Mutable) m_book : m_book.getSheetImpl(m_nSheet);
	}

	private CopyInfo getCopyInfo(boolean bRollback)
	{
		CopyInfo copyInfo = new CopyInfo(bRollback);
		if (m_nKind == kRegion)
			copyInfo.setUndoRegion(m_region);
		else if (m_nKind == kNonCell)
			copyInfo.setUndoNonCell(true);
		return copyInfo;
	}

	private Mutable save()
	{
		Mutable target = getTarget();
		CopyInfo copyInfo = getCopyInfo(false);
		Mutable saved = target.newInstance(copyInfo);
		saved.copy(target, copyInfo);
		return saved;
	}

	private void swap()
	{
		m_book.getLock();
		try
		{
			if (m_calcEdit != null)
				m_calcEdit.saveStep();
			Mutable current;
			try
			{
				current = save();
				getTarget().copy(m_saved, getCopyInfo(true));
			}
			catch (RuntimeException e)
			{
				// The held state stays the one from before the failed swap.
				if (m_calcEdit != null)
					m_calcEdit.cleanupAfterSwapError();
				throw e;
			}
			if (m_calcEdit != null)
				m_calcEdit.rollbackStep();
			m_saved = current;
			if (m_nKind != kNonCell)
				cellsChanged();
			m_book.modified(true, -1);
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	/**
	 * Tells the calc engine that the restored cells changed, as an entry does, so that it
	 * recalculates them when automatic recalculation is on. A region edit restores whole rows of
	 * its areas.
	 */
	private void cellsChanged()
	{
		int nChangeCount = m_book.m_relatedBooks.getNewChangeCount();
		for (int iSheet = 0; iSheet < m_book.getSheetCount(); iSheet++)
		{
			SheetImpl sheet = m_book.getSheetImpl(iSheet);
			if (m_nSheet >= 0 && iSheet != m_nSheet)
				continue;
			for (int iArea = 0; iArea < (m_region != null ? m_region.getAreaCount() : 1); iArea++)
			{
				TAreaConst area = m_region != null ? m_region.getAreaConst(iArea) : null;
				int nRow2 = Math.min(area != null ? area.getRow2() : Integer.MAX_VALUE, sheet.getRowCount() - 1);
				for (int iRow = area != null ? area.getRow1() : 0; iRow <= nRow2; iRow++)
				{
					Row row = sheet.getUncheckedRow(iRow);
					for (int iCol = 0; row != null && iCol < row.getColCount(); iCol++)
						if (row.m_cells[iCol] != null)
							row.m_cells[iCol].setLastChangeCount(nChangeCount);
				}
			}
		}
		// Cells the swap emptied count as cleared, and restored formulas need a new order.
		m_book.m_relatedBooks.clearedCells();
		m_book.invalidateOrder();
	}

	public void undo()
	{
		// A secondary edit was made after this one, so it is undone first.
		if (m_secondaryUndo != null)
			m_secondaryUndo.undo();
		swap();
	}

	public void redo()
	{
		swap();
		if (m_secondaryUndo != null)
			m_secondaryUndo.redo();
	}

	/**
	 * The book will not be asked to undo this edit again: the saved state is let go.
	 */
	public void die()
	{
		if (m_calcEdit != null)
		{
			m_book.removeUndoFormulaContainer(this);
			m_calcEdit = null;
		}
		m_saved = null;
		if (m_secondaryUndo != null)
			m_secondaryUndo.die();
	}

	public String getPresentationName()
	{
		return m_presentationName;
	}

	public void setSecondaryUndo(com.f1j.mvc.UndoableEdit secondaryUndo)
	{
		m_secondaryUndo = secondaryUndo;
	}

	public com.f1j.mvc.UndoableEdit getSecondaryUndo()
	{
		return m_secondaryUndo;
	}

	public void visitAllFormulas(boolean bTouch, boolean bClr, boolean bCalcEngineDependencies, short nOrder)
		throws InterruptedException
	{
		m_calcEdit.visitAllFormulas(bTouch, bClr, bCalcEngineDependencies, nOrder);
	}
}
