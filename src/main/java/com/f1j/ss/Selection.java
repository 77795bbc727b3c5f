package com.f1j.ss;

import com.f1j.drawing.ClientSelection;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.RTree;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.OnDemandFactory;
import com.f1j.util.Reader;
import com.f1j.util.SharedWithClient;

import java.io.Serializable;

/**
 * A cell range that also tracks the current area (m_nCurArea), the current area's anchor and
 * extent corners, the active cell and the active anchor. Drawing-shape selection and text
 * selection inside a single cell are kept here too.
 */
public class Selection extends RangeImpl implements ClientSelection, Serializable
{
	/**
	 * Nesting depth of this class's own changes to its areas. It is a counter, not a flag, so
	 * nested calls such as add, setActive and fixup keep areaChanged muted until the outermost
	 * call ends.
	 */
	private int m_settingSelection;

	private boolean isSettingSelection()
	{
		return m_settingSelection != 0;
	}

	private void beginSettingSelection()
	{
		++m_settingSelection;
	}

	private void endSettingSelection()
	{
		--m_settingSelection;
	}

	@Override
	protected void areaChanged(int what, int item)
	{
		if (isSettingSelection())
			return;
		switch (what)
		{
			case 1:
			{
				// Only a change to the current area matters here. The anchor and extent are reset
				// to its corners, and the active cell is pulled back inside it.
				if (item == m_nCurArea)
				{
					TAreaConst tac = getAreaConst(m_nCurArea);
					m_anchor.set(tac.getRow1(), tac.getCol1());
					m_extent.set(tac.getRow2(), tac.getCol2());
					m_activeAnchor.bringInside(tac);
					m_active.bringInside(tac);
					m_activeRange.set(new TArea(m_active));
				}
				return;
			}
			case 3:
			{
				// When an area before the current one goes, the current index moves down by one.
				// When the current area itself goes, the code falls through and picks the last
				// area.
				if (item != m_nCurArea)
				{
					if (item < m_nCurArea)
						m_nCurArea -= 1;
					return;
				}
				// Fall through.
			}
			case 0:
			{
				m_nCurArea = getAreaCount() - 1;
				// There are no areas left. The index is kept at 0 rather than -1, and the corners
				// go to cell (0,0).
				if (m_nCurArea < 0)
				{
					m_nCurArea = 0;
					m_anchor.set(0, 0);
					m_extent.set(0, 0);
					m_activeAnchor.set(0, 0);
				}
				else
				{
					TAreaConst tac = getAreaConst(m_nCurArea);
					m_anchor.set(tac.getRow1(), tac.getCol1());
					m_extent.set(tac.getRow2(), tac.getCol2());
					m_activeAnchor.bringInside(tac);
					m_active.bringInside(tac);
					m_activeRange.set(new TArea(m_active));
				}
			}
		}
	}

	@Override
	public SheetImpl getSingleSheet()
	{
		return m_sheetViewInfo.getSingleSheet();
	}

//-----Hook-ups-----

	public RangeImpl getExtraRange()
	{
		return m_extraRange;
	}

//-----Clearing-----

	@Override
	protected void onClearControllingHook()
	{
		checkNeedsHooked();
		m_extraRange.clear();
		super.onClearControllingHook();
	}

//-----Areas-----

	// The given selection might not contain a single cell range by the time you call it.
	public boolean hasTextSelection(Sheet sheet)
	{
		return m_iTextSelectionStart >= 0 && m_iTextSelectionEnd >= 0 && canDoTextSelection(sheet) == 0;
	}

	int canDoTextSelection(Sheet sheet)
	{
		// Returns 35 as the error code for throwF1Exception, or 0 when text selection is allowed.
		// It needs exactly one area of one cell, with no header selected, and that cell must hold
		// text.
		if (!hasSelection() || isAnyHeaderSelected() || getAreaCount() > 1)
			return 35;
		TAreaConst tac = getAreaConst(0);
		if (tac.getNrCols() != 1 || tac.getNrRows() != 1)
			return 35;
		Cell cell = sheet.getCell(tac.getRow1(), tac.getCol1());
		if (cell == null || !cell.isText())
			return 35;
		return 0;
	}


	@Override
	public void add(int nRow, int nCol)
	{
		// By default the active cell and the active anchor are the area's top-left corner.
		add(nRow, nCol, nRow, nCol, nRow, nCol, nRow, nCol);
	}
	@Override
	public void add(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		add(nRow1, nCol1, nRow2, nCol2, nRow1, nCol1, nRow1, nCol1);
	}
	@Override
	public void add(TAreaConst tac)
	{
		add(tac.getRow1(), tac.getCol1(), tac.getRow2(), tac.getCol2());
	}

	/**
	 * The caller's nCurArea is stored before the contains test, because getArea reads m_nCurArea.
	 */
	void setActiveCellDirect(int row, int col, int nCurArea, Reader srr)
	{
		beginSettingSelection();
		try
		{
			assert Reader.Auditor.verify(srr, Selection.class);
			m_iTextSelectionStart = -1;
			m_iTextSelectionEnd = -1;
			m_nCurArea = nCurArea;
			if (getAreaCount() == 0 || getArea().contains(row, col))
			{
				calculateAnchorAndExtent(row, col);
				m_active.set(row, col);
				m_activeRange.setArea(0, m_active);
				m_activeAnchor.set(row, col);
				invalidateSelection();
			}
			else
			{
				// The target is outside the current area, so the selection falls back to cell
				// (0,0). The recursive call then passes the contains test and goes no deeper.
				clearAreasDirect(srr);
				addAreaDirect(0, 0, 0, 0, srr);
				assert getAreaConst(0).contains(0, 0);
				setActiveCellDirect(0, 0, 0, srr);
			}
		}
		finally
		{
			endSettingSelection();
		}
	}

	/**
	 * Appends a new area and makes it current. Settings mode stops super.add from firing
	 * areaChanged and moving m_nCurArea to another area.
	 */
	public void add(int nRow1, int nCol1, int nRow2, int nCol2, int nRowActive, int nColActive, int nRowActiveAnchor, int nColActiveAnchor)
	{
		beginSettingSelection();
		try
		{
			clearDrawingSelection();
			setActive(nRowActive, nColActive);
			m_anchor.set(nRow1, nCol1);
			m_extent.set(nRow2, nCol2);
			m_activeAnchor.set(nRowActiveAnchor, nColActiveAnchor);
			// Row mode widens the corners before the area is stored.
			fixup(m_anchor, m_extent);
			// This is the index the area is about to take, so it is current as soon as super.add
			// returns.
			m_nCurArea = getAreaCount();
			super.add(m_anchor, m_extent);
			// Widens the new area to cover any merged cells it partly overlaps.
			fixup();
		}
		finally
		{
			endSettingSelection();
		}
	}

	/**
	 * This is also true when the one area is exactly a merged cell.
	 */
	public boolean isSingleCell()
	{
		if (getAreaCount() == 1)
		{
			TAreaConst tac = getAreaConst(0);
			if (tac.isSingleCell())
				return true;
			else
			{
				RTree.Iterator iter = m_sheetViewInfo.getSheet().getMergedCellsIterator(tac.getRow1(), tac.getCol1(), tac.getRow2(), tac.getCol2());
				try
				{
					while (iter.next())
					{
						AreaAnchor aa = (AreaAnchor) iter.get();
						if (aa.equals(tac))
							return true;
					}
				}
				finally
				{
					iter.release();
				}
			}
		}
		return false;
	}

	private int addVisibleRow(TCell tc, int offset)
	{
		int nTempRow = tc.addRow(offset);
		// Skips hidden rows. It stops once the index leaves 0..1073741823, so the caller can see
		// it has left the range.
		while (nTempRow >= 0 && nTempRow <= 1073741823 && m_sheetViewInfo.getSheet().isRowHidden(nTempRow))
			nTempRow = tc.addRow(offset);
		return nTempRow;
	}

	private int addVisibleCol(TCell tc, int offset)
	{
		int nTempCol = tc.addCol(offset);
		while (nTempCol >= 0 && nTempCol <= 32767 && m_sheetViewInfo.getSheet().isColHidden(nTempCol))
			nTempCol = tc.addCol(offset);
		return nTempCol;
	}

	public void advanceActiveCell(boolean bCol, boolean bBackwards)
	{
		advanceActiveCell(bCol, bBackwards, false);
	}

	/**
	 * Moves the active cell one step, by column when bCol is set and by row otherwise. It wraps at
	 * the edges of the area and cycles through the areas. Notification is held back until the end,
	 * and a single modified notice is sent then.
	 */
	public void advanceActiveCell(boolean bCol, boolean bBackwards, boolean bSkipProtected)
	{
		beginNoNotify();
		try
		{
			SheetImpl sheet = m_sheetViewInfo.getSheet();
			Book book = sheet.getBook();

			TCell tcStart = new TCell(m_activeAnchor);
			int nOrgArea = m_nCurArea;
			TArea taMergedCell = sheet.getMergedCell(tcStart.m_nRow, tcStart.m_nCol);
			boolean bUsePicture = false;
			TArea ta = new TArea(getArea());

			// With one area that is a single cell, or exactly a merged cell, the move runs over
			// the whole sheet instead. This is the "picture" mode, and it also changes where
			// merged cells stop the move.
			if (ta.isSingleCell() || (taMergedCell != null && ta.equals(taMergedCell)))
			{
				if (getAreaCount() == 1 && (bCol || m_sheetViewInfo.isEnterMovesDown()))
				{
					bUsePicture = true;
					ta.set(0, 0, 1073741823, 32767);
				}
			}

			// Whole rows or columns are clipped to the view's bounds, so stepping does not walk to
			// the sheet's last row or column.
			if (ta.isWholeRows())
				ta.setCols(m_sheetViewInfo.getMinCol(), m_sheetViewInfo.getCompatibleMaxCol());
			if (ta.isWholeCols())
				ta.setRows(m_sheetViewInfo.getMinRow(), m_sheetViewInfo.getCompatibleMaxRow());

			ta.putCellInRange(tcStart);
			TCell tcCandidate = new TCell(tcStart);

			boolean bAllRowsAreLocked = false;
			boolean bAllColsAreLocked = false;
			boolean bIsProtected = m_sheetViewInfo.getSheet().isProtected();
			RangeRef rrContent = m_sheetViewInfo.getSheet().getActiveRange();
			if (bIsProtected && bSkipProtected)
			{
				// Trailing runs of locked rows are cut off the bottom of the range. The cut never
				// goes above the furthest of the area's first row, the start row and the content's
				// last row. getFirstRC() - 1 jumps past a whole run that shares one info item.
				bAllRowsAreLocked = m_sheetViewInfo.getSheet().m_colInfo.allLocked(m_sheetViewInfo.getSheet().m_book);
				if (bAllRowsAreLocked)
				{
					int nEndRow = ta.getRow1();
					if (nEndRow < tcStart.getRow())
						nEndRow = tcStart.getRow();
					if (nEndRow < rrContent.getRow2())
						nEndRow = rrContent.getRow2();

					// Shrink the area.
					while (ta.getRow2() > nEndRow)
					{
						RCInfoItem rinf = m_sheetViewInfo.getSheet().getRowInfo(ta.getRow2());
						if (!rinf.getFormat().isLocked())
							break;
						ta.setRow2(rinf.getFirstRC() - 1);
						if (ta.getRow2() < nEndRow)
							ta.setRow2(nEndRow);
					}
				}
				bAllColsAreLocked = m_sheetViewInfo.getSheet().m_rowInfo.allLocked((BookImpl) book);
				if (bAllColsAreLocked)
				{
					int nEndCol = ta.getCol1();
					if (nEndCol < tcStart.getCol())
						nEndCol = tcStart.getCol();
					if (nEndCol < rrContent.getCol2())
						nEndCol = rrContent.getCol2();

					// Shrink the area.
					while (ta.getCol2() > nEndCol)
					{
						RCInfoItem cinf = m_sheetViewInfo.getSheet().getColInfo(ta.getCol2());
						if (!cinf.getFormat().isLocked())
							break;
						ta.setCol2(cinf.getFirstRC() - 1);
						if (ta.getCol2() < nEndCol)
							ta.setCol2(nEndCol);
					}
				}
			}

			do
			{
				if (bBackwards)
				{
					// At the area's first cell: with several areas, go to the previous one,
					// wrapping to the last. The range is then re-read and clipped, because the
					// areas may have changed.
					if (tcCandidate.equals(ta.getRow1(), ta.getCol1()))
					{
						if (getAreaCount() > 1)
						{
							--m_nCurArea;
							if (m_nCurArea < 0)
								m_nCurArea = getAreaCount() - 1;

							// Still likes to set itself equal to the curr rng, as it will have been modified and may no longer hold the orig values.
							ta.copy(getArea());

							if (ta.isWholeRows())
								ta.setCols(m_sheetViewInfo.getMinScrollCol(), m_sheetViewInfo.getCompatibleMaxCol());
							if (ta.isWholeCols())
								ta.setRows(m_sheetViewInfo.getMinScrollRow(), m_sheetViewInfo.getCompatibleMaxRow());
						}
						tcCandidate.set(ta.getRow2(), ta.getCol2());
					}
					else if (bCol)
					{
						// Step left past hidden columns. Past the left edge, wrap to the right
						// edge and go up a row, and past the top, wrap to the bottom.
						int col = addVisibleCol(tcCandidate, -1);
						if (col < ta.getCol1())
						{
							tcCandidate.setCol(ta.getCol2());
							int row = addVisibleRow(tcCandidate, -1);
							if (row < ta.getRow1())
								tcCandidate.setRow(ta.getRow2());
						}
					}
					else
					{
						int row = addVisibleRow(tcCandidate, -1);
						if (row < ta.getRow1())
						{
							tcCandidate.setRow(ta.getRow2());
							int col = addVisibleCol(tcCandidate, -1);
							if (col < ta.getCol1())
								tcCandidate.setCol(ta.getCol2());
						}
					}
				}
				else
				{
					// At the area's last cell: with several areas, go to the next one, wrapping to
					// the first.
					if (tcCandidate.equals(ta.getRow2(), ta.getCol2()))
					{
						if (getAreaCount() > 1)
						{
							++m_nCurArea;
							if (m_nCurArea == getAreaCount())
								m_nCurArea = 0;

							// Still likes to set itself equal to the curr rng, as it will have been modified and may no longer hold the orig values.
							ta.copy(getArea());

							if (ta.isWholeRows())
								ta.setCols(m_sheetViewInfo.getMinScrollCol(), m_sheetViewInfo.getCompatibleMaxCol());
							if (ta.isWholeCols())
								ta.setRows(m_sheetViewInfo.getMinScrollRow(), m_sheetViewInfo.getCompatibleMaxRow());
						}
						tcCandidate.set(ta.getRow1(), ta.getCol1());
					}
					else if (bCol)
					{
						if (addVisibleCol(tcCandidate, 1) > ta.getCol2())
						{
							tcCandidate.setCol(ta.getCol1());
							if (addVisibleRow(tcCandidate, 1) > ta.getRow2())
								tcCandidate.setRow(ta.getRow1());
						}
					}
					else
					{
						if (addVisibleRow(tcCandidate, 1) > ta.getRow2())
						{
							tcCandidate.setRow(ta.getRow1());
							if (addVisibleCol(tcCandidate, 1) > ta.getCol2())
								tcCandidate.setCol(ta.getCol1());
						}
					}
				}
				// Arriving back at the start ends the loop, even when every other cell was
				// skipped. This stops it looping forever on a fully locked sheet.
				if (tcCandidate.compare(tcStart) == 0)
					break;

				// Locked cells are skipped. An existing cell that is locked just takes the next
				// step.
				if (bIsProtected && bSkipProtected)
				{
					Cell cell = m_sheetViewInfo.getSheet().getCell(tcCandidate.getRow(), tcCandidate.getCol());
					if (cell != null)
					{
						if (cell.getFormat().isLocked())
							continue;
					}
					else if ((bAllRowsAreLocked && bAllColsAreLocked) ||
								m_sheetViewInfo.getSheet().getTmpFormat(tcCandidate.getRow(), tcCandidate.getCol(), 2).isLocked())
					{
						// An empty locked cell outside the content area jumps across the whole run
						// of rows or columns sharing its info item. The jump is held so it does
						// not cross the start cell or fall back into the content area.
						int nNewCandidateRow = tcCandidate.getRow();
						int nNewCandidateCol = tcCandidate.getCol();
						if (bBackwards)
						{
							if (bCol)
							{
								// Find row header of the row of the current picture.
								if (nNewCandidateCol > rrContent.getCol2() + 1)
								{
									nNewCandidateCol = sheet.getColInfo(nNewCandidateCol).getFirstRC();
									if (nNewCandidateRow == tcStart.getRow() && tcCandidate.getCol() > tcStart.getCol() && nNewCandidateCol <= tcStart.getCol())
										nNewCandidateCol = tcStart.getCol() + 1; // move to next element here
									if (nNewCandidateCol <= rrContent.getCol2())
										nNewCandidateCol = rrContent.getCol2() + 1; // leave content area
								}
								if (nNewCandidateCol <= ta.getCol1())
								{
									nNewCandidateCol = ta.getCol1();
									if (nNewCandidateRow > rrContent.getRow2() + 1 && nNewCandidateRow > ta.getRow1())
									{
										nNewCandidateRow = sheet.getRowInfo(nNewCandidateRow).getFirstRC();
										if (tcCandidate.getRow() > tcStart.getRow() && nNewCandidateRow <= tcStart.getRow() && ta.contains(tcStart))
											nNewCandidateRow = tcStart.getRow() + 1;
										if (nNewCandidateRow <= rrContent.getRow2())
											nNewCandidateRow = rrContent.getRow2() + 1;
										if (nNewCandidateRow < ta.getRow1())
											nNewCandidateRow = ta.getRow1();
									}
								}
							}
							else
							{
								// Find col header of the col of the current picture.
								if (nNewCandidateRow > rrContent.getRow2() + 1)
								{
									nNewCandidateRow = sheet.getRowInfo(nNewCandidateRow).getFirstRC();
									if (nNewCandidateCol == tcStart.getCol() && tcCandidate.getRow() > tcStart.getRow() && nNewCandidateRow <= tcStart.getRow())
										nNewCandidateRow = tcStart.getRow() + 1; // move to next element here
									if (nNewCandidateRow <= rrContent.getRow2())
										nNewCandidateRow = rrContent.getRow2() + 1; // leave content area
								}
								if (nNewCandidateRow <= ta.getRow1())
								{
									nNewCandidateRow = ta.getRow1();
									if (nNewCandidateCol > rrContent.getCol2() + 1 && nNewCandidateCol > ta.getCol1())
									{
										nNewCandidateCol = sheet.getColInfo(nNewCandidateCol).getFirstRC();
										if (tcCandidate.getCol() > tcStart.getCol() && nNewCandidateCol <= tcStart.getCol() && ta.contains(tcStart))
											nNewCandidateCol = tcStart.getCol() + 1;
										if (nNewCandidateCol <= rrContent.getCol2())
											nNewCandidateCol = rrContent.getCol2() + 1;
										if (nNewCandidateCol < ta.getCol1())
											nNewCandidateCol = ta.getCol1();
									}
								}
							}
						}
						else
						{
							if (bCol)
							{
								// Find row header of the row of the current picture.
								if (nNewCandidateCol > rrContent.getCol2())
								{
									nNewCandidateCol = sheet.getColInfo(nNewCandidateCol).getLastRC();
									if (nNewCandidateRow == tcStart.getRow() && tcCandidate.getCol() < tcStart.getCol() && nNewCandidateCol >= tcStart.getCol())
										nNewCandidateCol = tcStart.getCol() - 1;
								}
								if (nNewCandidateCol >= ta.getCol2())
								{
									nNewCandidateCol = ta.getCol2();
									if (nNewCandidateRow > rrContent.getRow2()  && nNewCandidateRow > ta.getRow1())
									{
										nNewCandidateRow = sheet.getRowInfo(nNewCandidateRow).getLastRC();
										if (tcCandidate.getRow() < tcStart.getRow() && nNewCandidateRow >= tcStart.getRow() && ta.contains(tcStart))
											nNewCandidateRow = tcStart.getRow() - 1;
										if (nNewCandidateRow > ta.getRow2())
											nNewCandidateRow = ta.getRow2();
									}
								}
							}
							else
							{
								// Find col header of the col of the current picture.
								if (nNewCandidateRow > rrContent.getRow2())
								{
									nNewCandidateRow = sheet.getRowInfo(nNewCandidateRow).getLastRC();
									if (nNewCandidateCol == tcStart.getCol() && tcCandidate.getRow() < tcStart.getRow() && nNewCandidateRow >= tcStart.getRow())
										nNewCandidateRow = tcStart.getRow() - 1;
								}
								if (nNewCandidateRow >= ta.getRow2())
								{
									nNewCandidateRow = ta.getRow2();
									if (nNewCandidateCol > rrContent.getCol2() && nNewCandidateCol > ta.getCol1())
									{
										nNewCandidateCol = sheet.getColInfo(nNewCandidateCol).getLastRC();
										if (tcCandidate.getCol() < tcStart.getCol() && nNewCandidateCol >= tcStart.getCol() && ta.contains(tcStart))
											nNewCandidateCol = tcStart.getCol() - 1;
										if (nNewCandidateCol > ta.getCol2())
											nNewCandidateCol = ta.getCol2();
									}
								}
							}
						}
						tcCandidate.set(nNewCandidateRow, nNewCandidateCol);
						continue;
					}
				}

				// A cell that is not merged ends the search. In a merged cell the search stops
				// only at its top-left corner, or in picture mode at its leading edge in the
				// direction of travel.
				TArea tmp = sheet.getMergedCell(tcCandidate.getRow(), tcCandidate.getCol());
				if (tmp != null)
				{
					if (!bUsePicture)
					{
						if (tcCandidate.equals(tmp.getRow1(), tmp.getCol1()))
							break;
					}
					else
					{
						if (bBackwards)
						{
							if (bCol)
							{
								if (tcCandidate.getCol() == tmp.getCol2())
									break;
							}
							else
							{
								if (tcCandidate.getRow() == tmp.getRow2())
									break;
							}
						}
						else
						{
							if (bCol)
							{
								if (tcCandidate.getCol() == tmp.getCol1())
									break;
							}
							else
							{
								if (tcCandidate.getRow() == tmp.getRow1())
									break;
							}
						}
					}
				}
				else
					break;
			} while (true);

			int nNewArea = m_nCurArea;
			if (nNewArea != nOrgArea)
				calculateAnchorAndExtent(tcCandidate.getRow(), tcCandidate.getCol());

			// In picture mode the cell may lie outside every area. Passing -1 makes setActiveCell
			// look for an area holding it, or make it the whole selection.
			if (!getArea().contains(tcCandidate))
				nNewArea = -1;

			setActiveCell(tcCandidate.getRow(), tcCandidate.getCol(), nNewArea);
		}
		finally
		{
			endNoNotify(true);
		}
	}

	private void calculateAnchorAndExtent(int nRow, int nCol)
	{
		beginSettingSelection();
		try
		{
			if (getAreaCount() == 0)
			{
				m_anchor.set(nRow, nCol);
				m_extent.set(nRow, nCol);
			}
			else
			{
				TAreaConst tac = getArea();
				m_anchor.set(tac.getRow1(), tac.getCol1());
				m_extent.set(tac.getRow2(), tac.getCol2());
			}
		}
		finally
		{
			endSettingSelection();
		}
	}

	@Override
	public void clear()
	{
		beginSettingSelection();
		try
		{
			clearAreas();
			clearHeaders();
			clearDrawingSelection();
			m_iTextSelectionStart = -1;
			m_iTextSelectionEnd = -1;
		}
		finally
		{
			endSettingSelection();
		}
	}

	public Selection clone(SheetViewInfo sheetViewInfo)
	{
		clearSheets();
		Selection sel = new Selection(sheetViewInfo);
		sel.silentCopy(this, sheetViewInfo.getSheet().getBook().getNullCopyInfo());
		return sel;
	}

	/**
	 * The copy is made with notification held back. endNoNotify(false) then drops anything
	 * pending, so no modified notice is sent.
	 */
	public void silentCopy(Selection sel, com.f1j.util.CopyInfo ci)
	{
		beginNoNotify();
		try
		{
			copy(sel, ci);
		}
		finally
		{
			invalidate();
			endNoNotify(false);
		}
	}

	boolean hasSelection()
	{
		return getAreaCount() > 0 || isAnyHeaderSelected() || isDrawingSelection();
	}

	/**
	 * Returns false, with nothing changed, when the sheet's permissions refuse the move. A span
	 * that already covers all columns (0..0x7FFF) keeps its columns, and one covering all rows
	 * keeps its rows.
	 */
	public boolean extend(int nRow, int nCol)
	{
		beginSettingSelection();
		try
		{
			Sheet sheet = m_sheetViewInfo.getSheet();
			if (!sheet.isAllowed(16384) || !sheet.isAllowed(1024) && sheet.isCellLocked(nRow, nCol))
				return false;
			boolean bModified = false;
			if ((m_anchor.getCol() != 0 || m_extent.getCol() != 0x7FFF) && m_extent.getCol() != nCol)
			{
				m_extent.setCol(nCol);
				bModified = true;
			}
			if ((m_anchor.getRow() != 0 || m_extent.getRow() != 0x3FFFFFFF) && m_extent.getRow() != nRow)
			{
				m_extent.setRow(nRow);
				bModified = true;
			}
			if (bModified)
				fixup();
		}
		finally
		{
			endSettingSelection();
		}
		return true;
	}

	public int getActiveCol()
	{
		return m_active.m_nCol;
	}

	public RangeImpl getActiveCellRange()
	{
		// After edits to the areas, the active cell can lie outside all of them, so it is moved
		// back first.
		checkActiveCell();	// Could be pointing off of an area.
		return m_activeRange;
	}

	public TCellConst getActiveCellConst()
	{
		return m_active;
	}

	public int getActiveRow()
	{
		return m_active.m_nRow;
	}

	public int getActiveAnchorRow()
	{
		return m_activeAnchor.m_nRow;
	}

	public int getActiveAnchorCol()
	{
		return m_activeAnchor.m_nCol;
	}

	@Override
	protected BookListener getBookListener()
	{
		return (m_sheetViewInfo != null) ? m_sheetViewInfo.getBookListener() : null;
	}

	public int getCurArea()
	{
		return m_nCurArea;
	}

	public int getExtentCol()
	{
		return m_extent.m_nCol;
	}

	public int getExtentRow()
	{
		return m_extent.m_nRow;
	}

	public int getObjectCount()
	{
		return 0;
	}

	public TAreaConst getArea()
	{
		return getAreaConst(m_nCurArea);
	}

	public void getArea(TArea a)
	{
		getArea(m_nCurArea, a);
	}

	@Override
	protected void invalidate()
	{
		super.invalidate();
		// This is skipped while busy, for example during sharedCopy.
		if (!isBusy())
		{
			m_activeRange.invalidate();
			invalidateSelection();
		}
	}

	public void invalidateSelection()
	{
		notifyModified();
	}

	private int m_nNoNotify;
	private boolean m_bNeedsNotified;

	/**
	 * While a no-notify block is open, the notice is only recorded, and it is sent when the
	 * outermost block ends.
	 */
	private void notifyModified()
	{
		if (m_nNoNotify == 0)
		{
			if (m_sheetViewInfo != null)
				m_sheetViewInfo.modified(256);
		}
		else
			m_bNeedsNotified = true;
	}

	/**
	 * Must be paired with endNoNotify. The pending flag is reset only on the outermost call, and
	 * the block also mutes areaChanged.
	 */
	public void beginNoNotify()
	{
		if (m_nNoNotify++ == 0)
			m_bNeedsNotified = false;
		beginSettingSelection();
	}

	public void endNoNotify(boolean bModified)
	{
		endSettingSelection();
		if (--m_nNoNotify == 0)
		{
			if (bModified && m_bNeedsNotified)
				notifyModified();
			m_bNeedsNotified = false;
		}
	}

	public boolean isCurWholeCols()
	{
		return getAreaConst(getCurArea()).isWholeCols();
	}

	public boolean isCurWholeRows()
	{
		return getAreaConst(getCurArea()).isWholeRows();
	}

	public boolean isOneWholeRow()
	{
		return getAreaCount() == 1 && getAreaConst(0).getNrRows() == 1 && getAreaConst(0).isWholeRows();
	}

	public Selection(SheetViewInfo sheetViewInfo)
	{
		super(sheetViewInfo.getSheet().getBook().getGroup());
		m_sheetViewInfo = sheetViewInfo;
		m_activeRange = new RangeImpl(getGroup());
		m_extraRange = new RangeImpl(getGroup());
		clearHeaders();
	}

	protected Selection(Selection sel, com.f1j.util.CopyInfo ci)
	{
		super(sel, ci);
		m_sheetViewInfo = Helpers.getDstCopy(sel.m_sheetViewInfo, ci);
	}

	@Override
	public Mutable sharedNewInstance(com.f1j.util.CopyInfo ci)
	{
		return new Selection(this, ci);
	}

	/**
	 * Makes area 0 current and puts the active cell and active anchor at its top-left corner.
	 */
	private void fixupFromDirectSet()
	{
		m_nCurArea = 0;
		TAreaConst areaConst = getAreaConst(0);
		m_anchor.set(areaConst.getRow1(), areaConst.getCol1());
		m_extent.set(areaConst.getRow2(), areaConst.getCol2());
		setActive(m_anchor.m_nRow, m_anchor.m_nCol);
		m_activeAnchor.copy(m_anchor);
		m_matrixRangeSelection.fixupFromDirectSet();
		fixup();
	}

	@Override
	public void sharedCopy(Const c, com.f1j.util.CopyInfo ci)
	{
		beginBusy();
		try
		{
			// A source that is not a Selection brings only its areas, so the cursor state is
			// rebuilt from the first area.
			if (!(c instanceof Selection))
			{
				super.sharedCopy(c, ci);
				fixupFromDirectSet();
				return;
			}

			Selection sel = ((Selection) c);
			m_iTextSelectionStart = sel.m_iTextSelectionStart;
			m_iTextSelectionEnd = sel.m_iTextSelectionEnd;
			m_nCurArea = sel.m_nCurArea;
			m_activeRange = Helpers.clone(sel.m_activeRange, ci);
			m_active.copy(sel.m_active);
			m_anchor.copy(sel.m_anchor);
			m_extent.copy(sel.m_extent);
			m_activeAnchor.copy(sel.m_activeAnchor);
			m_extraRange = Helpers.clone(sel.m_extraRange, ci);
			m_drawingSelectionFactory.copy(sel.m_drawingSelectionFactory, ci);
			super.sharedCopy(c, ci);

			m_pivotRangeSelection = Helpers.getDstCopy(sel.m_pivotRangeSelection, ci);
			m_matrixRangeSelection = Helpers.getDstCopy(sel.m_matrixRangeSelection, ci);

			// Undo copies do not send a modified notice.
			if (!ci.isUndo())
				notifyModified();
		}
		finally
		{
			endBusy();
		}
	}

	/**
	 * contains checks every area. A cell outside them all is reset to the top-left of area 0.
	 */
	public void checkActiveCell()
	{
		if (!contains(m_active.getRow(), m_active.getCol()))
			resetActiveCell();
	}

	private void resetActiveCell()
	{
		setActive(getAreaConst(0).getRow1(), getAreaConst(0).getCol1());
	}

	public void setActive(int nRow, int nCol)
	{
		beginSettingSelection();
		try
		{
			m_active.set(nRow, nCol);
			m_activeRange.setArea(0, m_active);
		}
		finally
		{
			endSettingSelection();
		}
	}

	public void setActiveCell(int nRowActive, int nColActive, int nNewArea)
	{
		setActiveCell(nRowActive, nColActive, nRowActive, nColActive, nNewArea);
	}

	/**
	 * nNewArea -1 means use the first area holding the cell. If none holds it, the selection
	 * becomes that one cell. A notice is sent only when the active cell or the active anchor
	 * changes.
	 */
	public void setActiveCell(int nRowActive, int nColActive, int nRowActiveAnchor, int nColActiveAnchor, int nNewArea)
	{
		beginSettingSelection();
		try
		{
			m_iTextSelectionStart = -1;
			m_iTextSelectionEnd = -1;
			if (nNewArea == -1)
			{
				for (++nNewArea; nNewArea != getAreaCount(); ++nNewArea)
				{
					if (getAreaConst(nNewArea).contains(nRowActive, nColActive))
						break;
				}
				if (nNewArea == getAreaCount())
				{
					setSelection(nRowActive, nColActive, nRowActive, nColActive, nRowActive, nColActive, nRowActiveAnchor, nColActiveAnchor);
					return;
				}
			}
			if (m_nCurArea != nNewArea)
			{
				m_nCurArea = nNewArea;
				calculateAnchorAndExtent(nRowActive, nColActive);
			}
			if (!m_active.equals(nRowActive, nColActive) || !m_activeAnchor.equals(nRowActiveAnchor, nColActiveAnchor))
			{
				setActive(nRowActive, nColActive);
				m_activeAnchor.set(nRowActiveAnchor, nColActiveAnchor);
				invalidateSelection();
			}
		}
		finally
		{
			endSettingSelection();
		}
	}

	public void setActiveCell(int nRow, int nCol)
	{
		setActiveCell(nRow, nCol, -1);
	}

	public void setSelection(Region rg)
	{
		setSelection(rg.getAreas());
	}

	public void setSelection(RangeImpl rng)
	{
		setSelection(rng.getAreas());
	}

	/**
	 * Returns false, with nothing changed, when the permissions refuse it. With exactly one area,
	 * that area is edited in place. Otherwise the selection is cleared and rebuilt.
	 */
	public boolean setSelection(int nRow1, int nCol1, int nRow2, int nCol2, int nRowActive, int nColActive, int nRowActiveAnchor, int nColActiveAnchor)
	{
		beginNoNotify();
		try
		{
			Sheet sheet = m_sheetViewInfo.getSheet();
			if (!sheet.isAllowed(16384) || !sheet.isAllowed(1024) && sheet.isCellLocked(nRowActive, nColActive))
				return false;
			if (getAreaCount() != 1)
			{
				clear();
				add(nRow1, nCol1, nRow2, nCol2, nRowActive, nColActive, nRowActiveAnchor, nColActiveAnchor);
			}
			else
			{
				boolean bModified = clearHeaders();
				bModified |= clearDrawingSelection();
				if (m_sheetViewInfo.isRowMode())
				{
					// In row mode a single-row selection spans every column, and this happens
					// before the comparison below.
					if (nRow1 == nRow2)
					{
						nCol1 = 0x0000;
						nCol2 = 0x7FFF;
					}
				}
				if (!m_anchor.equals(nRow1, nCol1) ||
					!m_extent.equals(nRow2, nCol2) ||
					!m_active.equals(nRowActive, nColActive) ||
					!m_activeAnchor.equals(nRowActiveAnchor, nColActiveAnchor))
				{
					m_anchor.set(nRow1, nCol1);
					m_extent.set(nRow2, nCol2);
					setActive(nRowActive, nColActive);
					m_activeAnchor.set(nRowActiveAnchor, nColActiveAnchor);
					bModified = true;
				}
				if (bModified)
					fixup();
			}
		}
		finally
		{
			endNoNotify(true);
		}
		return true;
	}

	public void setSelection(TArea.Array ta)
	{
		beginNoNotify();
		try
		{
			clear();
			super.add(ta);
			fixupFromDirectSet();
		}
		finally
		{
			endNoNotify(true);
		}
	}


	public void setSelection(int nRow1, int nCol1, int nRow2, int nCol2)
	{
		setSelection(nRow1, nCol1, nRow2, nCol2, nRow1, nCol1, nRow1, nCol1);
	}

	public void setSelection(int nRow, int nCol)
	{
		setSelection(nRow, nCol, nRow, nCol, nRow, nCol, nRow, nCol);
	}

	public int getTextSelectionStart(Sheet sheet) throws F1Exception
	{
		int nCanDoTextSelection = canDoTextSelection(sheet);
		if (nCanDoTextSelection != 0)
			Obj.throwF1Exception((short) nCanDoTextSelection);
		return m_iTextSelectionStart;
	}

	public int getTextSelectionEnd(Sheet sheet) throws F1Exception
	{
		int nCanDoTextSelection = canDoTextSelection(sheet);
		if (nCanDoTextSelection != 0)
			Obj.throwF1Exception((short) nCanDoTextSelection);
		return m_iTextSelectionEnd;
	}

	/**
	 * iStart and iEnd are stored as given, with no range check.
	 */
	public void setTextSelection(Sheet sheet, int iStart, int iEnd) throws F1Exception
	{
		int nCanDoTextSelection = canDoTextSelection(sheet);
		if (nCanDoTextSelection != 0)
			Obj.throwF1Exception((short) nCanDoTextSelection);
		m_iTextSelectionStart = iStart;
		m_iTextSelectionEnd = iEnd;
	}

	public void setToRowMode()
	{
		beginSettingSelection();
		try
		{
			invalidateSelection();
			fixup(m_anchor, m_extent);
			for (int i = 0; i < getAreaCount(); i++)
			{
				TAreaConst tac = getAreaConst(i);
				// Every area is widened to columns 0..32767.
				setArea(i, tac.getRow1(), 0, tac.getRow2(), 32767);
			}
		}
		finally
		{
			endSettingSelection();
		}
	}

	private void fixup(TCell anchor, TCell extent)
	{
		beginSettingSelection();
		try
		{
			if (m_sheetViewInfo != null)
			{
				if (m_sheetViewInfo.isRowMode() && anchor.getRow() == extent.getRow())
				{
					anchor.setCol(0);
					extent.setCol(32767);
				}
			}
		}
		finally
		{
			endSettingSelection();
		}
	}

	/**
	 * Scratch areas that fixup reuses instead of allocating on each call.
	 */
	private TArea m_tmpArea1 = new TArea();
	private TArea m_tmpArea2 = new TArea();

	boolean m_bNoMergedCellFixups;

	// Replaces the current area with the anchor and extent points, using their topLeft and bottomRight points.  Also takes into account any overlapping merged cells.
	void fixup()
	{
		beginSettingSelection();
		try
		{
			if (m_nCurArea >= 0 && m_nCurArea < getAreaCount())
			{
				TArea tmp = m_tmpArea1;
				getArea(m_nCurArea, tmp);
				try
				{
					tmp.set(m_anchor, m_extent);
					tmp.normalize();
					if (!m_bNoMergedCellFixups)
					{
						// Handle overlapping merged cells.
						SheetImpl sheet = m_sheetViewInfo.getSheet();
						RTree.Iterator iter = sheet.getMergedCellsIterator(tmp.getRow1(), tmp.getCol1(), tmp.getRow2(), tmp.getCol2());
						try
						{
							while (iter.next())
							{
								AreaAnchor aa = (AreaAnchor) iter.get();
								if (!tmp.contains(aa))
								{
									m_tmpArea2.copy(tmp);
									if (m_tmpArea2.intersect(aa))
									{
										// For whole rows or whole columns, the merged cell is
										// added as its own area. Otherwise the area grows to cover
										// it, for example B2:C3 with merged C3:D5 becomes B2:D5,
										// and the scan restarts because the larger area can touch
										// cells it passed over.
										if (tmp.isWholeRows() ^ tmp.isWholeCols())
											super.add(aa);
										else
										{
											tmp.union(tmp, aa);
											iter.rewind();
										}
									}
								}
							}
						}
						finally
						{
							iter.release();
						}
						// The active cell snaps to the top-left of the merged cell it sits in.
						TArea aa = sheet.getMergedCell(m_active.m_nRow, m_active.m_nCol);
						if (aa != null)
							setActive(aa.getRow1(), aa.getCol1());
					}
				}
				finally
				{
					setArea(m_nCurArea, tmp);
				}
			}
			invalidateSelection();
		}
		finally
		{
			endSettingSelection();
		}
	}

	@Override
	public int getAreaCount()
	{
		// Reports 0 when the selection is not showable, for example while shapes are selected.
		// Every area loop in this class sees no areas then.
		return isShowableSelection() ? super.getAreaCount() : 0;
	}

	public boolean isEmptySelection()
	{
		Sheet sheet = m_sheetViewInfo.getSheet();
		return !sheet.isAllowed(1024) &&
			(!sheet.isAllowed(16384) || sheet.isCellLocked(m_active.m_nRow, m_active.m_nCol)) &&
			(getDrawingSelection() == null || getDrawingSelection().getSelectionCount() == 0);
	}

	public boolean isShowableSelection()
	{
		Sheet sheet = m_sheetViewInfo.getSheet();
		return sheet.isAllowed(16384) &&
			(sheet.isAllowed(1024) || !sheet.isCellLocked(m_active.m_nRow, m_active.m_nCol)) &&
			(getDrawingSelection() == null || getDrawingSelection().getSelectionCount() == 0);
	}

	public void checkProtection() throws com.f1j.util.AccessDeniedException
	{
		if (isDrawingSelection())
		{
			com.f1j.drawing.Selection drawingSelection = getDrawingSelection();
			// Walks backwards, so removing a shape does not shift shapes not yet visited.
			for (int i = drawingSelection.getSelectionCount(); i-- > 0;)
			{
				ShapeImpl shape = drawingSelection.getSelection(i);
				if (!shape.isAllowSelection())
					drawingSelection.removeSelection(shape, false);
			}
		}
		else
		{
			Sheet sheet = m_sheetViewInfo.getSheet();
			// The active cell is locked under partial protection. The selection shrinks to that
			// cell, or to its merged cell, and then moves on by column.
			if (sheet.isAllowed(16384) && !sheet.isAllowed(1024) && sheet.isCellLocked(m_active.m_nRow, m_active.m_nCol))
			{
				TArea ta = sheet.getMergedCell(m_active.m_nRow, m_active.m_nCol);
				clear();
				if (ta == null)
					super.add(m_active);
				else
					super.add(ta);
				advanceActiveCell(true, false);
			}
		}
	}

	/**
	 * Sets the selection of the top-left corner, the row headings and the column headings at once.
	 */
	public void setHeadersSelected(boolean bTopLeft, boolean bRows, boolean bCols)
	{
		setTopLeftHeaderSelected(bTopLeft);
		setRowHeaderSelected(bRows);
		setColHeaderSelected(bCols);
	}

	public boolean isDrawingSelection()
	{
		com.f1j.drawing.Selection drawingSelection = getDrawingSelection();
		return drawingSelection != null && drawingSelection.getSelectionCount() > 0;
	}

	public boolean clearDrawingSelection()
	{
		com.f1j.drawing.Selection drawingSelection = getDrawingSelection();
		return drawingSelection != null && drawingSelection.clearSelection();
	}

	public void destroyDrawingSelection()
	{
		m_drawingSelectionFactory.deepClear();
	}

	public com.f1j.drawing.Selection getDrawingSelection()
	{
		// The drawing selection is created only when the sheet has a drawing. Otherwise this
		// returns the existing one or null.
		if (!m_drawingSelectionFactory.hasObject() && m_sheetViewInfo.getSheet().hasDrawing())
			return (com.f1j.drawing.Selection) m_drawingSelectionFactory.getObject();
		return (com.f1j.drawing.Selection) m_drawingSelectionFactory.getObjectIfThere();
	}

	@Override
	public void drawingSelectionChanged()
	{
		invalidateSelection();
	}

	@Override
	public com.f1j.drawing.DrawingImpl getDrawing()
	{
		return m_sheetViewInfo.getSheet().getDrawingImpl();
	}

	public com.f1j.ss.pivot.Selection getPivotRangeSelection()
	{
		// The Direct getters below skip checkHooks.
		checkHooks();
		return m_pivotRangeSelection;
	}

	public com.f1j.ss.pivot.Selection getPivotRangeSelectionDirect()
	{
		return m_pivotRangeSelection;
	}

	public com.f1j.ss.matrix.Selection getMatrixRangeSelection()
	{
		checkHooks();
		return m_matrixRangeSelection;
	}

	public com.f1j.ss.matrix.Selection getMatrixRangeSelectionDirect()
	{
		return m_matrixRangeSelection;
	}


	private final OnDemandFactory m_drawingSelectionFactory = new OnDemandFactory()
	{
		@Override
		protected SharedWithClient createObject()
		{
			return new com.f1j.drawing.Selection(Selection.this);
		}
	};
	private RangeImpl m_activeRange;
	private final TCell m_active = new TCell();
	private final TCell m_anchor = new TCell();
	final TCell m_extent = new TCell();
	final TCell m_activeAnchor = new TCell();
	private RangeImpl m_extraRange;
	final SheetViewInfo m_sheetViewInfo;
	private int m_nCurArea;

	// DO NOT USE m_iTextSelectionStart directly. Use getTextSelectionStart(...).
	// -1 if there is no start.
	int m_iTextSelectionStart = -1;

	// DO NOT USE m_iTextSelectionEnd directly. Use getTextSelectionEnd(...).
	// -1 if there is no end.
	int m_iTextSelectionEnd = -1;

	private com.f1j.ss.pivot.Selection m_pivotRangeSelection;
	private com.f1j.ss.matrix.Selection m_matrixRangeSelection;

	@Override
	protected com.f1j.ss.pivot.RangeImpl createPivotRange()
	{
		return new com.f1j.ss.pivot.Selection(this);
	}

	@Override
	protected com.f1j.ss.pivot.RangeImpl setPivotRange(com.f1j.ss.pivot.RangeImpl pivotRange)
	{
		super.setPivotRange(pivotRange);
		return m_pivotRangeSelection = (com.f1j.ss.pivot.Selection) pivotRange;
	}

	@Override
	protected com.f1j.ss.matrix.RangeImpl createMatrixRange()
	{
		return new com.f1j.ss.matrix.Selection(this);
	}

	@Override
	protected com.f1j.ss.matrix.RangeImpl setMatrixRange(com.f1j.ss.matrix.RangeImpl matrixRange)
	{
		super.setMatrixRange(matrixRange);
		return m_matrixRangeSelection = (com.f1j.ss.matrix.Selection) matrixRange;
	}

	void checkLegalSelection()
	{
		checkLegalControllingHook();
	}
}
