package com.f1j.mvc;

public interface UndoableEdit
{

	/**
	 * Underlying model no longer exists, the receiver is not expected to redo
	 * the operation.
	 */
	void die();

	/**
	 * Returns a description of the undoable operation; suitable for use in a GUI
	 */
	String getPresentationName();

	/**
	 * Redoes the associated operation
	 */
	void redo();

	/**
	 * Undoes the associated operation
	 */
	void undo();

	/**
	 * Set the secondary undo
	 */
	void setSecondaryUndo(UndoableEdit secondaryUndo);

	/**
	 * Get the secondary undo
	 */
	UndoableEdit getSecondaryUndo();

	/**
	 * Runs an edit and reports its undo only if it succeeds.
	 */
	static public abstract class Wrapper
	{
		private final UndoAdapter m_adapter;
		private final UndoableEdit m_undo;

		public Wrapper(UndoAdapter adapter, UndoableEdit undo)
		{
			m_adapter = adapter;
			m_undo = undo;
		}

		public void invoke() throws Throwable
		{
			try
			{
				doUndoableEdit();
			}
			catch(Throwable throwable)
			{
				// On failure the undo is killed and never reaches listeners; the original
				// throwable is rethrown.
				if(m_undo != null)
					m_undo.die();
				throw throwable;
			}
			// A null undo reaches no listener, as fireUndoableEdit skips null.
			m_adapter.fireUndoableEdit(m_undo);
		}

		protected abstract void doUndoableEdit() throws Throwable;
	}

}
