package com.f1j.swing.tools;

import com.f1j.mvc.UndoableEdit;

import java.util.ArrayList;

/**
 * A list of undoable edits with a position: edits before it can be undone, edits after it
 * redone. Adding an edit drops those that could be redone, and the oldest edits past the limit.
 */
public class UndoManager
{
	public UndoManager()
	{
	}

	public int getLimit()
	{
		return m_nLimit;
	}

	/**
	 * Keeps at most nLimit edits; the oldest beyond that are dropped.
	 */
	public void setLimit(int nLimit)
	{
		m_nLimit = nLimit;
		trim();
	}

	public void addEdit(UndoableEdit edit)
	{
		while (m_edits.size() > m_nNext)
			m_edits.remove(m_edits.size() - 1).die();
		m_edits.add(edit);
		m_nNext = m_edits.size();
		trim();
	}

	public boolean canUndo()
	{
		return m_nNext > 0;
	}

	public boolean canRedo()
	{
		return m_nNext < m_edits.size();
	}

	public void undo()
	{
		if (canUndo())
			m_edits.get(--m_nNext).undo();
	}

	public void redo()
	{
		if (canRedo())
			m_edits.get(m_nNext++).redo();
	}

	/**
	 * The name of the edit that undo would undo, or null if there is none.
	 */
	public String getPresentationNameForUndo()
	{
		return canUndo() ? m_edits.get(m_nNext - 1).getPresentationName() : null;
	}

	/**
	 * The name of the edit that redo would redo, or null if there is none.
	 */
	public String getPresentationNameForRedo()
	{
		return canRedo() ? m_edits.get(m_nNext).getPresentationName() : null;
	}

	public void discardAllEdits()
	{
		for (int i = 0; i < m_edits.size(); i++)
			m_edits.get(i).die();
		m_edits.clear();
		m_nNext = 0;
	}

	private void trim()
	{
		while (m_nLimit >= 0 && m_edits.size() > m_nLimit)
		{
			m_edits.remove(0).die();
			if (m_nNext > 0)
				m_nNext--;
		}
	}

	private final ArrayList<UndoableEdit> m_edits = new ArrayList<UndoableEdit>();
	/** Index of the first edit that can be redone. */
	private int m_nNext;
	/** Negative for no limit. */
	private int m_nLimit = 100;
}
