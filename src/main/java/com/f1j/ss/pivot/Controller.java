/*
 * Drives mouse interaction for a pivot table overlay: the constructor builds the cursors, mousers
 * and drop targets for the row, column, page and data areas once, and the pick methods choose
 * among them only after the base OverlayController finds nothing. Candidates are tested in a fixed
 * priority order and the first whose hit() is true goes into out[0]; drop targets are offered only
 * when the sheet view allows it. The controller cannot be copied through the Mutable mechanism.
 */
package com.f1j.ss.pivot;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.DropTarget;
import com.f1j.mvc.OverlayController;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class Controller extends OverlayController
{

	// Cursors
	private final transient short m_deleteFieldCursor;
	/**
	 * Cursor handles from the adapter; like the mousers and drop targets they are transient, so
	 * Java serialization skips them, and only the constructor sets them.
	 */
	private final transient short m_rowAreaCursor;
	private final transient short m_colAreaCursor;
	private final transient short m_pageAreaCursor;
	private final transient short m_dataAreaCursor;
	private final transient short m_dragFieldCursor;

	// Mousers
	private final transient com.f1j.mvc.Mouser m_rowLineItemMouser;
	private final transient com.f1j.mvc.Mouser m_colLineItemMouser;
	private final transient com.f1j.mvc.Mouser m_pageItemMouser;
	private final transient com.f1j.mvc.Mouser m_selectRowFieldMouser;
	private final transient com.f1j.mvc.Mouser m_selectColFieldMouser;
	private final transient com.f1j.mvc.Mouser m_selectPageFieldMouser;
	private final transient com.f1j.mvc.Mouser m_topLeftMouser;
	private final transient com.f1j.mvc.Mouser m_blankColAreaMouser;
	private final transient com.f1j.mvc.Mouser m_dragRowFieldMouser;
	private final transient com.f1j.mvc.Mouser m_dragColFieldMouser;
	private final transient com.f1j.mvc.Mouser m_dragPageFieldMouser;
	private final transient com.f1j.mvc.Mouser m_dragDataFieldMouser;
	private final transient com.f1j.mvc.Mouser m_selectRowElementMouser;
	private final transient com.f1j.mvc.Mouser m_selectColElementMouser;
	private final transient com.f1j.mvc.Mouser m_selectPageElementMouser;
	private final transient com.f1j.mvc.Mouser m_selectDataElementMouser;

	// DropTargets
	private final transient DropTarget m_deleteFieldDropTarget;
	private final transient DropTarget m_rowDropTarget;
	private final transient DropTarget m_colDropTarget;
	private final transient DropTarget m_pageDropTarget;
	private final transient DropTarget m_dataDropTarget;
	private final transient DropTarget m_deadDropTarget;

	/**
	 * Kept so pickDropTarget can query the sheet view.
	 */
	private final com.f1j.ss.Controller m_ssController;
	private final View m_view;

	public Controller(com.f1j.ss.Controller ssController, View view)
	{
		super(ssController, view);

		m_ssController = ssController;
		m_view = view;
		Adapter adapter = view.getAdapter();
		// Cursors are loaded from the group's resources by numeric id; the adapter returns a short
		// handle for each.
		Resources resources = Resources.getResources(view.getGroup());

		m_deleteFieldCursor = adapter.createCursor(resources, 1073741882);
		m_rowAreaCursor = adapter.createCursor(resources, 1073741879);
		m_colAreaCursor = adapter.createCursor(resources, 1073741880);
		m_pageAreaCursor = adapter.createCursor(resources, 1073741878);
		m_dataAreaCursor = adapter.createCursor(resources, 1073741881);
		m_dragFieldCursor = adapter.createCursor(resources, 1073741883);

		// The short argument selects the area a mouser or drop target serves, matching
		// getAreaCursor: 1 row, 2 column, 3 page, 4 data.
		m_rowLineItemMouser = new LineItemMouser(this, (short) 1);
		m_colLineItemMouser = new LineItemMouser(this, (short) 2);
		m_pageItemMouser = new PageItemMouser(this);
		m_selectRowFieldMouser = new SelectFieldMouser(this, (short) 1);
		m_selectColFieldMouser = new SelectFieldMouser(this, (short) 2);
		m_selectPageFieldMouser = new SelectFieldMouser(this, (short) 3);
		m_topLeftMouser = new TopLeftMouser(this);
		m_blankColAreaMouser = new BlankColAreaMouser(this);
		m_dragRowFieldMouser = new DragFieldMouser(this, (short) 1);
		m_dragColFieldMouser = new DragFieldMouser(this, (short) 2);
		m_dragPageFieldMouser = new DragFieldMouser(this, (short) 3);
		m_dragDataFieldMouser = new DragFieldMouser(this, (short) 4);
		m_selectRowElementMouser = new SelectMouser(this, (short) 1);
		m_selectColElementMouser = new SelectMouser(this, (short) 2);
		m_selectPageElementMouser = new SelectMouser(this, (short) 3);
		m_selectDataElementMouser = new SelectMouser(this, (short) 4);

		m_deleteFieldDropTarget = new DeleteFieldDropTarget(this);
		m_rowDropTarget = new InsertFieldDropTarget(this, (short) 1);
		m_colDropTarget = new InsertFieldDropTarget(this, (short) 2);
		m_pageDropTarget = new InsertFieldDropTarget(this, (short) 3);
		m_dataDropTarget = new InsertFieldDropTarget(this, (short) 4);
		m_deadDropTarget = new DeadFieldDropTarget(this);
	}

	// Mutable

	final protected Mutable sharedNewInstance(CopyInfo ci)
	{
		// The view, sheet controller and transient handles are set only in the constructor, so
		// there is no copy path and both hooks throw.
		throw new UnsupportedOperationException();
	}

	final protected void sharedCopy(Const src, CopyInfo ci)
	{
		throw new UnsupportedOperationException();
	}

	// General

	final com.f1j.ss.Controller getSSController()
	{
		return m_ssController;
	}

	final View getPivotView()
	{
		return m_view;
	}

	// Cursors

	final short getDeleteFieldCursor()
	{
		return m_deleteFieldCursor;
	}

	final short getRowAreaCursor()
	{
		return m_rowAreaCursor;
	}

	final short getColAreaCursor()
	{
		return m_colAreaCursor;
	}

	final short getPageAreaCursor()
	{
		return m_pageAreaCursor;
	}

	final short getDataAreaCursor()
	{
		return m_dataAreaCursor;
	}

	final short getDragFieldCursor()
	{
		return m_dragFieldCursor;
	}

	// DropTargets
	DropTarget getDeleteFieldDropTarget()
	{
		return m_deleteFieldDropTarget;
	}

	protected DropTarget getRowDropTarget()
	{
		return m_rowDropTarget;
	}

	protected DropTarget getColDropTarget()
	{
		return m_colDropTarget;
	}

	protected DropTarget getPageDropTarget()
	{
		return m_pageDropTarget;
	}

	protected DropTarget getDataDropTarget()
	{
		return m_dataDropTarget;
	}

	protected DropTarget getDeadDropTarget()
	{
		return m_deadDropTarget;
	}

	// OverlayController
	protected boolean pickMouser(com.f1j.mvc.Mouser[] out)
	{
		// The base class picks first; this class's mousers are tried only when it finds nothing.
		boolean hit = super.pickMouser(out);
		if (!hit)
		{
			// The order settles ties when several report a hit: line items, page items, field
			// selection, the top-left and blank column areas, field dragging, then element
			// selection. out[0] is written only on a hit.
			hit = true;
			if (m_rowLineItemMouser.hit())
			{
				out[0] = m_rowLineItemMouser;
			}
			else if (m_colLineItemMouser.hit())
			{
				out[0] = m_colLineItemMouser;
			}
			else if (m_pageItemMouser.hit())
			{
				out[0] = m_pageItemMouser;
			}
			else if (m_selectRowFieldMouser.hit())
			{
				out[0] = m_selectRowFieldMouser;
			}
			else if (m_selectColFieldMouser.hit())
			{
				out[0] = m_selectColFieldMouser;
			}
			else if (m_selectPageFieldMouser.hit())
			{
				out[0] = m_selectPageFieldMouser;
			}
			else if (m_topLeftMouser.hit())
			{
				out[0] = m_topLeftMouser;
			}
			else if (m_blankColAreaMouser.hit())
			{
				out[0] = m_blankColAreaMouser;
			}
			else if (m_dragRowFieldMouser.hit())
			{
				out[0] = m_dragRowFieldMouser;
			}
			else if (m_dragColFieldMouser.hit())
			{
				out[0] = m_dragColFieldMouser;
			}
			else if (m_dragPageFieldMouser.hit())
			{
				out[0] = m_dragPageFieldMouser;
			}
			else if (m_dragDataFieldMouser.hit())
			{
				out[0] = m_dragDataFieldMouser;
			}
			else if (m_selectRowElementMouser.hit())
			{
				out[0] = m_selectRowElementMouser;
			}
			else if (m_selectColElementMouser.hit())
			{
				out[0] = m_selectColElementMouser;
			}
			else if (m_selectPageElementMouser.hit())
			{
				out[0] = m_selectPageElementMouser;
			}
			else if (m_selectDataElementMouser.hit())
			{
				out[0] = m_selectDataElementMouser;
			}
			else
			{
				hit = false;
			}
		}
		return hit;
	}

	protected boolean pickDropTarget(com.f1j.mvc.Mouser[] out)
	{
		boolean hit = super.pickDropTarget(out);
		com.f1j.ss.View ssView = m_ssController.getSSView();
		// Pivot drop targets are offered only when the sheet view is active or its show-selections
		// setting is 1; otherwise the base result stands.
		if (!hit && (ssView.isActive() || ssView.getSheetViewInfo().getShowSelections() == 1))
		{
			// The data area is tried first, then row, column and page, with the dead target last.
			hit = true;
			if (m_dataDropTarget.hit())
			{
				out[0] = m_dataDropTarget;
			}
			else if (m_rowDropTarget.hit())
			{
				out[0] = m_rowDropTarget;
			}
			else if (m_colDropTarget.hit())
			{
				out[0] = m_colDropTarget;
			}
			else if (m_pageDropTarget.hit())
			{
				out[0] = m_pageDropTarget;
			}
			else if (m_deadDropTarget.hit())
			{
				out[0] = m_deadDropTarget;
			}
			else
			{
				hit = false;
			}
		}
		return hit;
	}

	short getAreaCursor(short area)
	{
		// Example: area 3 returns the page-area cursor; codes outside 1..4 return 0.
		switch (area)
		{
			case 1:
				return m_rowAreaCursor;

			case 2:
				return m_colAreaCursor;

			case 3:
				return m_pageAreaCursor;

			case 4:
				return m_dataAreaCursor;

			default:
				return 0;
		}
	}
}
