package com.f1j.swing.designer;

import com.f1j.mvc.UndoableEdit;
import com.f1j.mvc.UndoableEditListener;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The undo list of a design frame. It listens to the controllers of the frame's books and keeps
 * their edits, and the edits of the frame's own commands, in one list, each with the editor that
 * was active when it was made. The limit comes from the preferences and is written back to them.
 */
public class UndoManager implements UndoableEditListener {

  /**
   * An action of the Data Explorer that changes the whole book. performGlobalUndoableAction runs
   * it and keeps an edit of the book as it was before.
   */
  public interface UndoableAction {
    public Object execute() throws Throwable;
  }

  private final DesignFrame m_frame;
  private final com.f1j.swing.tools.UndoManager m_undoManager = new com.f1j.swing.tools.UndoManager();
  private final Map<UndoableEdit, Editor> m_editors = new IdentityHashMap<UndoableEdit, Editor>();

  UndoManager(DesignFrame frame) {
    m_frame = frame;
    m_undoManager.setLimit(DesignFrame.getPreferences().getUndoLimit());
  }

  public com.f1j.swing.tools.UndoManager getUndoManager() {
    return m_undoManager;
  }

  public int getUndoLimit() {
    return m_undoManager.getLimit();
  }

  public void setUndoLimit(int undoLimit) {
    m_undoManager.setLimit(undoLimit);
    DesignFrame.getPreferences().setUndoLimit(undoLimit);
  }

  public void undo() {
    m_undoManager.undo();
  }

  public void redo() {
    m_undoManager.redo();
  }

  /**
   * No edits are wanted while the limit is 0.
   */
  public boolean wantsUndoableEdit() {
    return m_undoManager.getLimit() != 0;
  }

  public void undoableEditHappened(UndoableEdit edit) {
    if (edit == null)
      return;
    m_editors.put(edit, m_frame.getActiveEditor());
    m_undoManager.addEdit(edit);
  }

  public void fireUndoableEdit(UndoableEdit edit) {
    undoableEditHappened(edit);
  }

  public void clearUndoableEdits() {
    m_undoManager.discardAllEdits();
    m_editors.clear();
  }

  /**
   * Drops the edits once any of them was made in the editor: the edits after it may rest on it,
   * so the list cannot keep the others alone.
   */
  public void clearUndosLinkedToFrame(Editor editor) {
    if (m_editors.containsValue(editor))
      clearUndoableEdits();
  }

  /**
   * Runs the action and, when edits are wanted, keeps an edit of the frame's book, named name,
   * that undoes it. When the action throws, the edit is dropped and the throwable passed on.
   */
  public Object performGlobalUndoableAction(UndoableAction action, String name) throws Throwable {
    final JBookEditorBase design = m_frame.getDesign();
    final UndoableEdit edit = design != null && wantsUndoableEdit()
        ? com.f1j.ss.UndoableEdit.getGlobalEdit(design.ssView(), name) : null;
    final Object result;
    try {
      result = action.execute();
    } catch (Throwable t) {
      if (edit != null)
        edit.die();
      throw t;
    }
    undoableEditHappened(edit);
    return result;
  }
}
