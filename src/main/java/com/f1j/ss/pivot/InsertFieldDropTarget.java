package com.f1j.ss.pivot;

import com.f1j.impl.paint.Rect;
import com.f1j.ss.DropTarget;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.UndoableEdit;

/**
 * Drop target used for inserting fields into a PivotRange through
 * a drag and drop operation.
 */
/* package */ class InsertFieldDropTarget extends DropTarget
{
	private FieldDragSource m_source;
	private PivotRangeImpl m_pivotRange;
	private short m_eArea;
	/**
	 * -1 means no insertion slot has been found.
	 */
	private int m_nFieldIndex = -1;
	private TArea m_range = new TArea();
	private Rect m_tmpRect = new Rect();
	/**
	 * Loaded once from Resources and used as the undo edit's name.
	 */
	private final transient String m_pivotStr;

	InsertFieldDropTarget(Controller controller, short eArea)
	{
		super(controller, controller.getSSController(), controller.getAreaCursor(eArea));
		m_eArea = eArea;
		Resources resources = Resources.getResources(getSSView().getGroup());
		m_pivotStr = resources.getString(1073741824);
	}
	
	public boolean hit()
	{
		Object src = controller.getDragSource();
		// Only fields dragged from a pivot range in this same book are accepted.
		if(src instanceof FieldDragSource
			&& ((FieldDragSource)src).getPivotRange().getBook() == getBook())
		{
			m_source = (FieldDragSource)src;
			m_pivotRange = PivotRangeImpl.fromAPI(m_source.getPivotRange());
			AreaImpl area = m_pivotRange.getArea(m_eArea);
			PivotField field = PivotField.fromAPI(m_source.getField());
			if(field != null && field.canDragToArea(area))
			{
				int row = m_helper.getRow();
				int col = m_helper.getCol();
				if(area.getSelectionArea().contains(row, col))
				{
					return(true);
				}

				for(int i = area.getLayoutInfoCount(); i-- > 0;)
				{
					AreaImpl.LayoutInfo li = area.getLayoutInfo(i);
					if(li != null && li.getCellArea().contains(row, col))
					{
						// In area 4, layout info 1 accepts the drop only on its top-left cell.
						if ((m_eArea == 4) && (i == 1))
						{
							TAreaConst cellArea = li.getCellArea();
							return(cellArea.getRow1() == row && cellArea.getCol1() == col);
						}
						else
						{
							return(true);
						}
					}
					else if(
						(m_eArea == 3) &&
						(col >= m_pivotRange.getBounds().getCol1()) &&
						(col <= m_pivotRange.getBounds().getCol2()) &&
						(row < m_pivotRange.getBounds().getRow1()))
					{
						return(true);
					}
				}

				if(area.getWholeArea().contains(row, col))
				{
					switch(m_eArea)
					{
						// Outside the existing fields, only the part of the
						// band before them on one side of its diagonal counts.

						case 1:
						{
							getSSView().rangeToPixels(
								m_helper.getPane(),
								area.getWholeArea().getRow1(),
								area.getWholeArea().getCol1(),
								area.getSelectionArea().getRow1() - 1,
								area.getWholeArea().getCol2(),
								m_tmpRect);
							int width = getX() - m_tmpRect.left;
							int height = getY() - m_tmpRect.top;
							// Accepts points on or left of the diagonal from the band's top-left
							// corner. For a 100x20 pixel band at height 10, that means x offsets
							// up to 50. The division truncates.
							if(width <= m_tmpRect.getWidth() * height / m_tmpRect.getHeight())
							{
								return(true);
							}
							break;
						}

						case 2:
						{
							getSSView().rangeToPixels(
								m_helper.getPane(),
								area.getWholeArea().getRow1(),
								area.getWholeArea().getCol1(),
								area.getWholeArea().getRow2(),
								area.getSelectionArea().getCol1() - 1,
								m_tmpRect);
							int width = getX() - m_tmpRect.left;
							int height = getY() - m_tmpRect.top;
							// Accepts points on or right of that same diagonal, within the band
							// left of the selection.
							if(width >= m_tmpRect.getWidth() * height / m_tmpRect.getHeight())
							{
								return(true);
							}
						}
					}
				}
			}
		}
		return(false);
	}

	private boolean calcFieldIndex()
	{
		int oldIndex = m_nFieldIndex;
		int row = m_helper.getRow();
		int col = m_helper.getCol();
		AreaImpl area = m_pivotRange.getArea(m_eArea);
		Field field = m_source.getField();

		m_nFieldIndex = -1;

		// Areas that have an orientation (row, col, page) have fields grids.
		// We must calculate the field index based on this grid and the mouse's
		// location.  If the mouse is not over a field grid, then we will
		// calculate the field index at the bounds of the field grid which is
		// closests to the mouse's location.

		for(int i = 0; m_nFieldIndex < 0 && i < 2; i++)
		{
			for(int iLI = 0; m_nFieldIndex < 0 && iLI < area.getLayoutInfoCount(); iLI++)
			{
				AreaImpl.LayoutInfo li = area.getLayoutInfo(iLI);
				if(li != null)
				{
					TArea rngCell = li.getCellArea();

					if(i > 0)
					{
						// Move row/col to nearest field grid bound.
						row = Math.min(rngCell.getRow2(), Math.max(rngCell.getRow1(), row));
						col = Math.min(rngCell.getCol2(), Math.max(rngCell.getCol1(), col));
					}

					// The first time through the loop we check whether the mouse
					// is over a field grid.  The second time through the loop we
					// calculate the nearest field grid bound.

					if(rngCell.contains(row, col) && li.isFieldGrid())
					{
						if(area.getFieldCount() > 0)
						{
							if(li.isVertical())
							{
								double rowEx = m_helper.getRowEx();
								double dRow = rowEx - rngCell.getRow1();
								// The pointer row is rounded, and its offset is divided by the
								// field height to get a slot in 0..fieldCount. For example, cell
								// row1 10, rowEx 13.6 and height 2 give (14-10)/2 = 2.
								row = (int)(rowEx + 0.5) - rngCell.getRow1();
								m_nFieldIndex = Math.max(
									0,
									Math.min(area.getFieldCount(), row / li.getHeight()));
								// Over the field's own slots, these checks leave the index
								// unchanged only while the pointer is on the field itself. Before
								// the field, it steps back one slot. Past the field's end, it
								// jumps to position+2. For position 1 with height 1, dRow 0.6
								// gives 0 and dRow 2.3 gives 3.
								if(isOverSelf())
								{
									if(dRow < m_nFieldIndex * li.getHeight())
									{
										m_nFieldIndex = Math.max(0, m_nFieldIndex - 1);
									}
									else if(dRow > (field.getPosition() + 1) * li.getHeight())
									{
										m_nFieldIndex = Math.min(area.getFieldCount(), field.getPosition() + 2);
									}
								}
							}
							else
							{
								double colEx = m_helper.getColEx();
								double dCol = colEx - rngCell.getCol1();
								col = (int)(colEx + 0.5) - rngCell.getCol1();
								m_nFieldIndex = Math.max(
									0,
									Math.min(area.getFieldCount(), col / li.getWidth()));
								if(isOverSelf())
								{
									if(dCol < m_nFieldIndex * li.getWidth())
									{
										m_nFieldIndex = Math.max(0, m_nFieldIndex - 1);
									}
									else if(dCol > (field.getPosition() + 1) * li.getWidth())
									{
										m_nFieldIndex = Math.min(area.getFieldCount(), field.getPosition() + 2);
									}
								}
							}
						}
					}
				}
			}
		}
		// True only when the slot changed, so move repaints only then.
		return(m_nFieldIndex != oldIndex);
	}

	/**
	 * Inserting at a field's own position or the one after it, in the same area, leaves the order
	 * unchanged.
	 */
	private boolean isOverSelf()
	{
		if(m_pivotRange.getArea(m_eArea) !=
			m_pivotRange.getArea(m_source.getField().getOrientation().getValue()))
		{
			return(false);
		}
		int position = m_source.getField().getPosition();
		return(m_nFieldIndex == position || m_nFieldIndex == position + 1);
	}

	private void calcInvertRegion()
	{
		AreaImpl area = m_pivotRange.getArea(m_eArea);
		AreaImpl.LayoutInfo li = area.getLayoutInfo(0);
		if(area.getType() == 3 && li == null)
		{
			// Nothing laid out in this area yet, so there is no region to invert.
			return;
		}
		assert(li != null);

		int fieldIndex = (isOverSelf())
			? m_source.getField().getPosition() : m_nFieldIndex;
		if(fieldIndex >= 0 && li.isFieldGrid())
		{
			m_range.copy(li.getCellArea());
			if(li.isVertical())
			{
				// Row2 = row1 - 1 gives an empty range at the slot boundary. For rows 5..10,
				// height 2 and slot 2, that is rows 9..8. Over itself, the range widens to cover
				// the field's own cells.
				m_range.setRow1(m_range.getRow1() + fieldIndex * li.getHeight());
				m_range.setRow2(m_range.getRow1() - 1);
				if(isOverSelf())
				{
					m_range.setRow2(m_range.getRow2() + li.getHeight());
				}
			}
			else
			{
				m_range.setCol1(m_range.getCol1() + fieldIndex * li.getWidth());
				m_range.setCol2(m_range.getCol1() - 1);
				if(isOverSelf())
				{
					m_range.setCol2(m_range.getCol2() + li.getWidth());
				}
			}
		}
		else
		{
			// With no slot, or no field grid, the whole selection area is marked.
			m_range.copy(area.getSelectionArea());
		}
	}

	public void beginFocus(com.f1j.mvc.Mouser mouser)
	{
		super.beginFocus(mouser);
		calcFieldIndex();
		calcInvertRegion();
		invert();
	}

	public boolean move()
	{
		super.move();
		if(calcFieldIndex())
		{
			// Inverts the old region again before recomputing, so it is restored before the new
			// one is drawn.
			invert();
			calcInvertRegion();
			invert();
		}
		return(true);
	}

	public void endFocus(com.f1j.mvc.Mouser mouser)
	{
		// Removes the mark drawn by beginFocus or move.
		invert();
		super.endFocus(mouser);
	}

	public void invert(com.f1j.impl.drawing.paint.DC dc)
	{
		getSSView().invertDropRange(m_helper.getPane(), dc, m_range);
	}

	public void invert()
	{
		getSSView().invertDropRange(m_helper.getPane(), m_range);
	}

	public void drop()
	{
		// A drop onto the field's own position does nothing.
		if(!isOverSelf())
		{
			try
			{
				m_pivotRange.checkIsValidPivotRange();
				
				// Assume we are dealing with the active selection cell
				// in order to update the GUI on a successful move.
				com.f1j.ss.Selection selection = getSSView().getSelection();
				// Recorded before the insert, because the insert can change the bounds.
				boolean jumpToFirstFieldCell =
					m_pivotRange.getBounds().contains(
						selection.getActiveRow(),
						selection.getActiveCol());
					
				// Get undo if ui editting
				UndoableEdit undo = (controller.wantsUndoableEdit())
					? UndoableEdit.getSheetEdit(getSSView(), m_pivotStr)
					: null;
				try
				{
					ValidationWrapper validator =
						ValidationWrapper.create(m_pivotRange, m_pivotRange.getBook());
					try
					{
						m_pivotRange.getArea(m_eArea).insertField(
							AreaImpl.fromAPI(m_source.getArea()),
							PivotField.fromAPI(m_source.getField()),
							m_nFieldIndex);

						validator.validate();

						// If the active cell was inside the pivot range before
						// the drop and now lies outside it, move it to the
						// range's top left cell.
						TArea bounds = m_pivotRange.getBounds();
						if(jumpToFirstFieldCell
							&& !bounds.contains(
								selection.getActiveRow(),
								selection.getActiveCol()))
						{
							selection.setActiveCell(
								bounds.getRow1(),
								bounds.getCol1());
						}
					}
					finally
					{
						// Always finishes the validator, even when the insert or validation
						// throws.
						validator.finish();
					}
				}
				catch(Exception e)
				{
					// On failure the edit is discarded, so the finally block fires it only on
					// success. The exception then reaches the outer catch, which shows it.
					if(undo != null)
					{
						undo.die();
						undo = null;
					}
					throw e;
				}
				finally
				{
					if(undo != null)
					{
						controller.fireUndoableEdit(undo);
					}
				}
			}
			catch(Exception e)
			{
				getSSView().showError(e);
			}
		}
	}
}
