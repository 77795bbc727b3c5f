/*
 * Handles dragging the fill handle at the bottom-right corner of a single-area selection. hit
 * checks the pointer against a small square at that corner and records the range and its corner
 * cell. down saves the selection and a snapping step. move extends the selection in one direction,
 * and up copies the original range into the added strip and, if allowed, auto fills it. move and
 * up rely on fields set by hit and down.
 */
package com.f1j.ss;

import com.f1j.impl.paint.RTree;
import com.f1j.impl.paint.Rect;
import com.f1j.util.F1Exception;

class FillMouser extends com.f1j.mvc.Mouser implements Constants
{

	public boolean down()
	{
		View view = (View) controller.getView();
		int pane = view.getPane(getX(), getY());
		view.setAutoScrollPane(pane);
		m_nPane = pane;

		// A clone keeps the press-time selection fixed while move changes the live selection.
		m_saveSelection = view.getSelection().clone(view.getSheetViewInfo());

		// A step of 1 means no snapping.
		m_nColModulo = 1;
		m_nRowModulo = 1;

		SheetImpl sheet = view.getSheet();
		TAreaConst area = m_saveSelection.getAreaConst(0);
		RTree.Iterator it = sheet.getMergedCellsIterator(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());

		try
		{
			for (;;)
			{
				if (!it.next()) break;

				AreaAnchor mergedCell = (AreaAnchor)it.get();

				// A merged cell inside the area makes the step the whole area's size, not the
				// merged cell's; a 2-row by 3-column area steps by 2 rows and 3 columns.
				if (area.contains(mergedCell))
				{
					m_nRowModulo = area.getNrRows();
					m_nColModulo = area.getNrCols();
					break;
				}
			}
		}
		finally
		{
			// Releasing in finally frees the iterator even if the loop throws.
			it.release();
		}

		return true;

	}

	public boolean hit()
	{
		Controller controller = (Controller) this.controller;
		View view = (View) getView();
		Selection sel = view.getSelection();

		boolean hit = false;
		Rect rc = new Rect();

		if (view.getSheetViewInfo().isAllowFillRange() && sel.isShowableSelection() && !View.isVirtualRows() && !controller.isEditing() && sel.getAreaCount() == 1)
		{
			m_saveRange.copy(sel.getAreaConst(0));

			if (view.getPainter(view.getPane(getX(), getY()), 127).getLRect(m_saveRange.getRow1(), m_saveRange.getCol1(), m_saveRange.getRow2(), m_saveRange.getCol2(), rc, true, true))
			{
				// fill handle: small square at the bottom right corner of the selection
				rc.left = rc.right - 1;
				// If the corner is at right 100, bottom 50, the handle spans x 99 to 105 and y 49
				// to 55.
				rc.right += 5;
				rc.top = rc.bottom - 1;
				rc.bottom += 5;

				if ((hit = rc.ptInRect(getX(), getY())) == true)
				{
					// The saved corner acts as the floor for move: the extent never shrinks below
					// the original range.
					m_saveExtent.set(m_saveRange.getRow2(), m_saveRange.getCol2());
					sel.setSelection(m_saveRange.getRow1(), m_saveRange.getCol1(), m_saveRange.getRow2(), m_saveRange.getCol2(), sel.getActiveRow(), sel.getActiveCol(), sel.getActiveAnchorRow(), sel
						.getActiveAnchorCol());
				}
			}
		}

		return hit;
	}

	public boolean move()
	{
		if (isClick())
		{
			return false;
		}

		View view = (View) getView();

		// getCellFromPos writes into this clone, leaving the live extent alone.
		TCell newExtent = view.getSelection().m_extent.cloneTCell();

		int x = getX();
		int y = getY();

		// With frozen panes the pane under the pointer is used; otherwise the pane found in down.
		int nPane = view.getSheetViewInfo().isFrozenPanes() ? view.getPane(x, y, true) : m_nPane;

		view.getPainter(nPane, 127).getCellFromPos(getX(), getY(), newExtent, scrollY, scrollX);

		int newRow = newExtent.getRow();
		int newCol = newExtent.getCol();

		if (newCol < m_saveExtent.getCol())
		{
			newCol = m_saveExtent.getCol();
		}

		if (newRow < m_saveExtent.getRow())
		{
			newRow = m_saveExtent.getRow();
		}

		// fill only in one direction: whichever the mouse moved farther in
		if (newCol - m_saveExtent.getCol() >= newRow - m_saveExtent.getRow())
		{
			newRow = m_saveExtent.getRow();
		}
		else
		{
			newCol = m_saveExtent.getCol();
		}

		TAreaConst area = m_saveSelection.getAreaConst(0);

		// snap the extent to whole multiples of the merged cell size
		int endRow = area.getRow1()
			+ ((newRow - area.getRow1() + m_nRowModulo) / m_nRowModulo * m_nRowModulo) - 1;

		int endCol = area.getCol1()
			+ ((newCol - area.getCol1() + m_nColModulo) / m_nColModulo * m_nColModulo) - 1;

		((Controller) controller).moveCurExtent(endRow, endCol, nPane);

		return true;
	}

	public boolean up()
	{
		Controller controller = (Controller) this.controller;
		View view = controller.m_view;

		view.resetAutoScrollPane();

		// Subtracting the original range leaves only the newly added strip; if nothing was added,
		// no edit or undo entry is made.
		TArea fillRange[] = view.getSelection().getAreaConst(0).subtract(m_saveRange);

		view.getSheet();

		if (fillRange.length == 0)
		{
			return false;
		}

		try
		{
			Action action = controller.getAction();

			// Both the source and the fill strip are checked for locks before anything is changed.
			action.checkLocked(m_saveRange, (short) 47);
			action.checkLocked(fillRange[0], (short) 47);

			if (controller.wantsUndoableEdit())
			{
				controller.fireUndoableEdit(UndoableEdit.getSheetEdit(view, 1073741923));
			}
			action.copyRange(fillRange[0], m_saveRange, (short) 0, false, (short) 7);
			if (view.getSheetViewInfo().isAllowAutoFill())
			{
				if (m_saveRange.getRow1() == fillRange[0].getRow2())
				{
					action.autoFill(fillRange[0].getRow1(), fillRange[0].getCol1() - 1, 0, fillRange[0].getNrCols(), 0, fillRange[0].getCol1() - 1, m_saveRange.getNrCols());
				}
				else if (m_saveRange.getCol1() == fillRange[0].getCol2())
				{
					action.autoFill(fillRange[0].getRow1() - 1, fillRange[0].getCol1(), fillRange[0].getNrRows(), 0, fillRange[0].getRow1() - 1, 0, m_saveRange.getNrRows());
				}
			}
		}
		catch (F1Exception e)
		{
			// Errors with code 1 are not shown to the user.
			if (e.getError() != 1)
			{
				view.showError(e);
			}
		}

		return true;
	}

	FillMouser(Controller c)
	{
		super(c, (short) 28, true);
	}

	TCell m_saveExtent = new TCell();
	TArea m_saveRange = new TArea();
	Selection m_saveSelection;
	int m_nPane;

	/**
	 * Snapping steps for rows and columns, set in down and used by move.
	 */
	int m_nRowModulo;
	int m_nColModulo;
}
