/*
 * Selects shapes on press and drags the selection as outlines, committing the move on release.
 * select updates the selection from the hit shape and modifier keys, restrictMovement clamps the
 * accumulated offset so the selection stays inside the combined bounds of the visible panes, and
 * finishPlacement moves the selection by that offset inside an optional undoable edit.
 */
package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Point;
import com.f1j.util.AccessDeniedException;

class SelectMoveMouser extends SelectMouser {
  /**
   * Scratch objects reused on every call instead of allocated per mouse event.
   */
  Point m_tmpOfs = new Point();
  LRect m_lrc1 = new LRect();
  LRect m_lrc2 = new LRect();
  /**
   * Last pane the pointer was over; it starts at 0 and is never set negative.
   */
  private int m_nCurrentPane;


  SelectMoveMouser(Controller controller) {
    super(controller, (short) 29, true, UIEvent.eContextShape);
  }

  @Override
  public boolean down() {
    // The base result is ignored: selection always happens and the press is always claimed.
    super.down();
    select(isShiftDown(), isControlDown());
    return true;
  }

  @Override
  public boolean move() {
    int nPane = ((View) getView()).getPane(getX(), getY());
    // Off-pane positions keep the previous pane, so getPaneForDC still gets a valid pane.
    if (nPane >= 0)
      m_nCurrentPane = nPane;

    return super.move();
  }

  @Override
  protected void finishPlacement() throws AccessDeniedException {
    View view = (View) getView();

    UndoableEdit ue = null;
    if (controller.wantsUndoableEdit())
      ue = UndoableEdit.getPropertiesEdit(view, Resources.rscMoveObject);

    // m_ofs is the offset after restrictMovement has clamped it.
    view.moveSelection(m_nPane, m_ofs);

    if (ue != null)
      controller.fireUndoableEdit(ue);
  }

  @Override
  protected boolean restrictMovement() {
    View view = (View) getView();
    Painter painter = view.getPainter(m_nPane, 3);

    // Combined document bounds of all visible panes

    painter.getClientPainter().getDocBounds(m_lrc2);
    int i;
    // Panes are numbered 0 to 3; the starting pane is already in m_lrc2, so it is skipped.
    for (i = 0; i < 4; i++)
    {
      if (i != m_nPane && view.isVisiblePane(i))
      {
        view.getPainter(i, 3).getClientPainter().getDocBounds(m_lrc1);
        m_lrc2.union(m_lrc1);
      }
    }

    // Get bounds of selected objects

    ShapeView sv = painter.getFirstShapeView();
    // The box starts from the first selected shape so the union does not include unselected ones.
    while (sv != null && !sv.isSelected())
      sv = sv.getNext();

    if (sv != null)
    {
      m_lrc1.copy(sv.getLRC());

      for (; sv != null; sv = sv.getNext())
        if (sv.isSelected())
          m_lrc1.union(sv.getLRC());
    }

    // Keep the selection inside the combined pane bounds

    m_ofs.x = (int) Math.max(m_ofs.x, m_lrc2.left - m_lrc1.left);
    // Each axis is clamped on both sides: with combined left 0, selection left 50 and an offset of
    // -80, max(-80, 0 - 50) gives -50, stopping the selection at the edge.
    m_ofs.x = (int) Math.min(m_ofs.x, m_lrc2.right - m_lrc1.right);
    m_ofs.y = (int) Math.max(m_ofs.y, m_lrc2.top - m_lrc1.top);
    m_ofs.y = (int) Math.min(m_ofs.y, m_lrc2.bottom - m_lrc1.bottom);

    return true;
  }

  @Override
  protected int getPaneForDC() {
    return m_nCurrentPane;
  }

  @Override
  protected void setDraggingCursor() {
    setCursor((short) 14);
  }

  @Override
  protected void setRestingCursor() {
    setCursor((short) 29);
  }

  @Override
  protected void invert(DC dc, Point ptOld, Point ptNew) {
    assert m_bMouseDown && m_nPane >= 0 && m_nPane < 4;
    // The outline moves by the step between the two points, not by the total offset.
    m_tmpOfs.set(ptNew.x - ptOld.x, ptNew.y - ptOld.y);

    View view = (View) getView();
    assert view.isVisiblePane(m_nPane);
    Painter painter = view.getPainter(m_nPane, 3);
    ShapeView sv = painter.getFirstShapeView();
    while (sv != null)
    {
      if (sv.isSelected())
        painter.invertMoveOutline(dc, sv, m_tmpOfs);
      sv = sv.getNext();
    }
  }

  @Override
  public boolean dblClk() {
    // A double-click first makes the hit shape the sole selection, ignoring modifier keys.
    select(false, false);
    return super.dblClk();
  }

  private void select(boolean fShift, boolean fControl) {
    try
    {
      View view = (View) getView();
      view.setActivePane(m_nPane);
      Selection selection = view.getSelection();
      // Shift or Control toggles only the hit shape; a plain click on a shape that is already
      // selected, while the selection type is 0, leaves the other selected shapes in place so they
      // all move together.
      if (fShift || fControl)
        selection.toggleSelection(m_svHit, (short) 0);
      else if (!selection.isSelected(m_svHit.getShape())
          || selection.getSelectionType() != 0)
        selection.setSelection(m_svHit.getShape(), (short) 0);
    }
    catch (AccessDeniedException e)
    {
      // The exception is logged and dropped, so down still returns true.
      Debug.logException(e);
    }
  }
}
