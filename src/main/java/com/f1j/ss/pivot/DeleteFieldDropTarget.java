package com.f1j.ss.pivot;

import com.f1j.ss.DropTarget;
import com.f1j.ss.UndoableEdit;

/**
 * Drop target used for removing a field from its pivot range through a drag and drop operation:
 * a field dragged from an area of a pivot range and dropped outside that range is hidden.
 */
/* package */ class DeleteFieldDropTarget extends DropTarget
{
	private FieldDragSource m_source;
	private PivotRangeImpl m_pivotRange;
	/**
	 * Loaded once from Resources and used as the undo edit's name.
	 */
	private final transient String m_pivotStr;

	DeleteFieldDropTarget(Controller controller)
	{
		super(controller, controller.getSSController(), controller.getDeleteFieldCursor());
		Resources resources = Resources.getResources(getSSView().getGroup());
		m_pivotStr = resources.getString(1073741824);
	}

	public boolean hit()
	{
		Object src = controller.getDragSource();
		// Only fields dragged out of an area of a pivot range in this same book are accepted.
		if(src instanceof FieldDragSource
			&& ((FieldDragSource)src).getArea() != null
			&& ((FieldDragSource)src).getPivotRange().getBook() == getBook())
		{
			m_source = (FieldDragSource)src;
			m_pivotRange = PivotRangeImpl.fromAPI(m_source.getPivotRange());
			PivotField field = PivotField.fromAPI(m_source.getField());
			return(field != null && field.canDragToHide()
				&& !m_pivotRange.getBounds().contains(m_helper.getRow(), m_helper.getCol()));
		}
		return(false);
	}

	public void drop()
	{
		try
		{
			// Get undo if ui editting
			UndoableEdit undo = (controller.wantsUndoableEdit())
				? UndoableEdit.getSheetEdit(getSSView(), m_pivotStr)
				: null;
			try
			{
				m_source.getField().hide();
			}
			catch(Exception e)
			{
				// On failure the edit is discarded, so the finally block fires it only on success.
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
