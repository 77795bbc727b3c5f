package com.f1j.mvc;

import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.TextArea;
import com.f1j.util.Group;
import com.f1j.util.SharedObj;

/**
 * Controller is the base of the controllers of the MVC views. The adapter passes it the events of
 * the view's window. For the mouse it keeps the current mouser: while no button is down it asks
 * pickMouser for the mouser under the mouse, and while an object is dragged over the view it asks
 * pickDropTarget for the drop target under it; the overlays' controllers are asked first. With
 * no mouser hit the default mouser, which does nothing, is current. The event methods return
 * whether they handled the event; here they handle none.
 */
public class Controller extends SharedObj
{
	private final View m_view;
	private final Mouser m_defaultMouser;
	private Mouser m_mouser;
	private Mouser m_forcedMouser;
	private Object m_dragSource;
	private UndoAdapter m_undoAdapter = new UndoAdapter();

	public Controller(View view)
	{
		m_view = view;
		m_defaultMouser = new Mouser(this, (short) 0, false);
		m_mouser = m_defaultMouser;
	}

	public View getView()
	{
		return m_view;
	}

	public Adapter getAdapter()
	{
		return m_view.getAdapter();
	}

	public Group getGroup()
	{
		return m_view.getGroup();
	}

	public void getLock()
	{
		m_view.getLock();
	}

	public void releaseLock()
	{
		m_view.releaseLock();
	}

	// keys and mouse state, as the adapter saw them last

	public boolean isAltDown()
	{
		return getAdapter().isAltDown();
	}

	public boolean isControlDown()
	{
		return getAdapter().isControlDown();
	}

	public boolean isShiftDown()
	{
		return getAdapter().isShiftDown();
	}

	public boolean isScrollLock()
	{
		return getAdapter().isScrollLock();
	}

	public int getMouseButton()
	{
		return getAdapter().getMouseButton();
	}

	// mousers

	public Mouser getMouser()
	{
		return m_mouser;
	}

	public boolean isDefaultMouser()
	{
		return m_mouser == m_defaultMouser;
	}

	/**
	 * The object dragged over the view, or null when nothing is dragged.
	 */
	public Object getDragSource()
	{
		return m_dragSource;
	}

	public void setDragSource(Object dragSource)
	{
		m_dragSource = dragSource;
	}

	/**
	 * Makes the mouser current whatever is under the mouse, until endForcedMouser().
	 */
	public void beginForcedMouser(Mouser mouser)
	{
		m_forcedMouser = mouser;
		setMouser(mouser);
	}

	public void endForcedMouser()
	{
		m_forcedMouser = null;
	}

	/**
	 * Picks the current mouser for the mouse's position. While a button is down the mouser stays,
	 * so a drag ends with the mouser that began it; a dragged object picks its drop target at
	 * every move.
	 */
	public void checkMouser(boolean bMouseDown)
	{
		if (m_forcedMouser != null)
		{
			setMouser(m_forcedMouser);
			return;
		}
		Mouser[] mice = new Mouser[1];
		if (m_dragSource != null)
			setMouser(pickDropTarget(mice) ? mice[0] : m_defaultMouser);
		else if (!bMouseDown)
			setMouser(pickMouser(mice) ? mice[0] : m_defaultMouser);
	}

	private void setMouser(Mouser mouser)
	{
		Mouser old = m_mouser;
		if (mouser != old)
		{
			old.endFocus(mouser);
			m_mouser = mouser;
			mouser.beginFocus(old);
		}
	}

	/**
	 * Puts the mouser under the mouse in pMice[0] and returns true, or returns false if none is
	 * hit. Here the controllers of the view's overlays are asked, in overlay order.
	 */
	protected boolean pickMouser(Mouser[] pMice)
	{
		for (int i = m_view.overlayIter(); i >= 0; i = m_view.overlayIter(i))
		{
			Controller controller = m_view.getOverlay(i).getController();
			if (controller != null && controller.pickMouser(pMice))
				return true;
		}
		return false;
	}

	/**
	 * As pickMouser, for the drop target under a dragged object.
	 */
	protected boolean pickDropTarget(Mouser[] pMice)
	{
		for (int i = m_view.overlayIter(); i >= 0; i = m_view.overlayIter(i))
		{
			Controller controller = m_view.getOverlay(i).getController();
			if (controller != null && controller.pickDropTarget(pMice))
				return true;
		}
		return false;
	}

	// undo

	public UndoAdapter getUndoAdapter()
	{
		return m_undoAdapter;
	}

	public void setUndoAdapter(UndoAdapter undoAdapter)
	{
		m_undoAdapter = undoAdapter;
	}

	/**
	 * Whether a listener wants the edits; callers make an edit only then.
	 */
	public boolean wantsUndoableEdit()
	{
		return m_undoAdapter != null && m_undoAdapter.wantsUndoableEdit();
	}

	public void fireUndoableEdit(UndoableEdit edit)
	{
		if (m_undoAdapter != null)
			m_undoAdapter.fireUndoableEdit(edit);
	}

	public void clearUndoableEdits()
	{
		if (m_undoAdapter != null)
			m_undoAdapter.clearUndoableEdits();
	}

	// events of the view's window

	public boolean mouseDown(Component comp, int x, int y)
	{
		return false;
	}

	public boolean mouseUp(Component comp, int x, int y)
	{
		return false;
	}

	public boolean mouseMove(Component comp, int x, int y)
	{
		return false;
	}

	public boolean mouseDblClk(Component comp, int x, int y)
	{
		return false;
	}

	public boolean mouseEntered(Component comp, int x, int y)
	{
		return false;
	}

	public boolean mouseExited(Component comp, int x, int y)
	{
		return false;
	}

	public boolean keyPressed(Component comp, int keyCode)
	{
		return false;
	}

	public boolean keyReleased(Component comp, int keyCode)
	{
		return false;
	}

	public boolean keyTyped(Component comp, char ch)
	{
		return false;
	}

	public boolean focusGained(Component comp)
	{
		return false;
	}

	public boolean focusLost(Component comp)
	{
		return false;
	}

	public void scrollWheel(int iWheelRotation, int iTotalScrollAmount, int iScrollLines)
	{
	}

	public void textValueChanged(TextArea ta)
	{
	}
}
