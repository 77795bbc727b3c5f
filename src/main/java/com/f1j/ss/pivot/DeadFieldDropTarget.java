package com.f1j.ss.pivot;

import com.f1j.ss.DropTarget;

/**
 * Drop target for the rest of a pivot range while a field is dragged: it takes the drop where no
 * area accepts the field, so the drop changes nothing instead of reaching the sheet.
 */
/* package */ class DeadFieldDropTarget extends DropTarget
{
	DeadFieldDropTarget(Controller controller)
	{
		super(controller, controller.getSSController(), controller.getDragFieldCursor());
	}

	public boolean hit()
	{
		Object src = controller.getDragSource();
		if(src instanceof FieldDragSource
			&& ((FieldDragSource)src).getPivotRange().getBook() == getBook())
		{
			PivotRangeImpl pivotRange = PivotRangeImpl.fromAPI(((FieldDragSource)src).getPivotRange());
			return(pivotRange.getBounds().contains(m_helper.getRow(), m_helper.getCol()));
		}
		return(false);
	}

	public void drop()
	{
		// The field stays where it is.
	}
}
