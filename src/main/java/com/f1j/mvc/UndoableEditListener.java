/*
 * Receives undo notifications from UndoAdapter: clears, new edits, and requests.
 */
package com.f1j.mvc;

public interface UndoableEditListener
{
	void clearUndoableEdits();

	void undoableEditHappened(UndoableEdit undoableEdit);

	boolean wantsUndoableEdit();
}
