/*
 * Drags the rotation handle of a selected shape to rotate all selected, transformable shapes in
 * one pane. hit records the shape whose handle was grabbed and its centre as the pivot, invert
 * draws rotated outlines while dragging, and finishPlacement applies the final angle wrapped in an
 * optional undoable edit.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.UnsupportedFeatureException;

class RotateMouser extends PlacementMouser {
  ShapeView m_svHit;
  Point m_ptAnchor = new Point();

  RotateMouser(Controller controller) {
    super(controller, (short) 32, false);
  }

  @Override
  public boolean down() {
    if (super.down())
    {
      // Switches cursors only once the base class accepts the press; up restores the constructor's
      // cursor code.
      setCursor((short) 33);
      return true;
    }

    return false;
  }

  @Override
  public boolean hit() {
    if (super.hit() && m_nPane >= 0)
    {
      View view = (View) getView();
      int x = getX();
      int y = getY();
      ShapeView sv;
      // The first shape view in list order whose rotator is under the point wins.
      for (sv = view.getPainter(m_nPane, 3).getFirstShapeView();
        sv != null; sv = sv.getNext())
      {
        if (sv.hitRotator(x, y))
        {
          m_svHit = sv;
          // The pivot is the centre of the hit shape's rectangle, e.g. left 100 and width 40 give
          // x 120.
          m_ptAnchor.set(sv.getRC().left + sv.getRC().getWidth() / 2,
            sv.getRC().top + sv.getRC().getHeight() / 2);
          setCursor((short) 32);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void finishPlacement() throws AccessDeniedException, UnsupportedFeatureException {
    int dx = m_lastPos.x - m_ptAnchor.x;
    int dy = m_lastPos.y - m_ptAnchor.y;
    // Gives the angle from the negative-y direction toward positive x: dx 10, dy 0 gives acos(0) =
    // pi/2, and dx -10, dy 0 gives 2*pi - pi/2 = 3*pi/2, so the result lies in 0 to 2*pi.
    double dAngle = Math.acos(-dy / Math.sqrt(dx * dx + dy * dy));
    if (dx < 0)
      dAngle = 2 * Math.PI - dAngle;
    // The hit shape's current rotation is subtracted to turn the absolute pointer angle into a
    // change, and 2*pi is added first to keep that change non-negative.
    dAngle = dAngle + 2 * Math.PI - m_svHit.getRotation();

    View view = (View) getView();
    assert view.isVisiblePane(m_nPane);

    UndoableEdit ue = null;
    // The edit is obtained before any shape changes and fired only after all rotations are
    // applied.
    if (controller.wantsUndoableEdit())
      ue = UndoableEdit.getPropertiesEdit(view, Resources.rscRotateObject);

    ShapeView sv;
    for (sv = view.getPainter(m_nPane, 3).getFirstShapeView();
      sv != null; sv = sv.getNext())
    {
      // Shapes that refuse transforms stay as they are even when selected; each rotated shape gets
      // the value addRotation returns for the shared change.
      if (sv.isSelected() && sv.getShape().isAllowTransform())
        sv.getShape().setRotation(sv.addRotation(dAngle, true));
    }

    if (ue != null)
      controller.fireUndoableEdit(ue);
  }

  @Override
  protected boolean restrictMovement() {
    return true;
  }

  @Override
  protected void invert(DC dc, Point ptOld, Point ptNew) {
    int dx = ptNew.x - m_ptAnchor.x;
    int dy = ptNew.y - m_ptAnchor.y;
    // Uses the same angle formula as finishPlacement so the outline drawn during the drag matches
    // the rotation finally applied.
    double dAngle = Math.acos(-dy / Math.sqrt(dx * dx + dy * dy));
    if (dx < 0)
      dAngle = 2 * Math.PI - dAngle;
    dAngle = dAngle + 2 * Math.PI - m_svHit.getRotation();

    View view = (View) getView();
    assert view.isVisiblePane(m_nPane);
    Painter painter = view.getPainter(m_nPane, 3);

    ShapeView sv;
    for (sv = painter.getFirstShapeView(); sv != null; sv = sv.getNext())
    {
      if (sv.isSelected() && sv.getShape().isAllowTransform())
        painter.invertRotateOutline(dc, sv, dAngle);
    }
  }

  @Override
  public boolean up() {
    if (super.up())
    {
      setCursor((short) 32);
      return true;
    }

    return false;
  }
}
