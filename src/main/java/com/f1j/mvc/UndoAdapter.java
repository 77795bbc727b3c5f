/*
 * Keeps a list of UndoableEditListeners and broadcasts to them: clear all edits, report a new
 * edit, and ask whether any listener wants edits. Null listeners and null edits are ignored. The
 * same listener may be added twice, and it is then notified twice.
 */
package com.f1j.mvc;

import com.f1j.util.SharedObj;

import java.util.Vector;

public class UndoAdapter extends SharedObj
{
	private Vector m_undoableEditListeners = new Vector();

	public void addUndoableEditListener(UndoableEditListener listener)
	{
		if (listener != null)
			m_undoableEditListeners.addElement(listener);
	}

	public void clearUndoableEdits()
	{
		// Walks from last to first, so a listener removing itself during the call does not cause
		// others to be skipped.
		for (int lc = m_undoableEditListeners.size(); lc-- > 0;)
			((UndoableEditListener)m_undoableEditListeners.elementAt(lc))
					.clearUndoableEdits();
	}

	/**
	 * Called when an undoable event takes place.
	 */
	public void fireUndoableEdit(UndoableEdit edit)
	{
		if (edit != null)
		{
			for (int lc = m_undoableEditListeners.size(); lc-- > 0;)
				((UndoableEditListener)m_undoableEditListeners.elementAt(lc))
						.undoableEditHappened(edit);
		}
	}

	public void removeUndoableEditListener(UndoableEditListener listener)
	{
		if (listener != null)
			m_undoableEditListeners.removeElement(listener);
	}

	public boolean wantsUndoableEdit()
	{
		// Stops at the first listener that wants edits; returns false when there are no listeners.
		for (int lc = m_undoableEditListeners.size(); lc-- > 0;)
			if (((UndoableEditListener)m_undoableEditListeners.elementAt(lc))
					.wantsUndoableEdit())
				return true;
		return false;
	}

}
