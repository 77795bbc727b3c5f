package com.f1j.ss;

import com.f1j.drawing.UndoClient;

/**
 * The book's side of a drawing undo: the drawing edit asks it for what the book must save and
 * restore with the shapes.
 */
class UndoClientImpl implements UndoClient
{
	private final com.f1j.drawing.UndoableEdit m_undoableEdit;

	UndoClientImpl(com.f1j.drawing.UndoableEdit undoableEdit)
	{
		m_undoableEdit = undoableEdit;
	}
}
