/*
 * Hit-testing for select-style mousers: a press counts only when it lands on a shape in a valid
 * pane, or failing that on a shape's text frame, and the shape found is kept in m_svHit for
 * subclasses.
 */
package com.f1j.drawing;

import com.f1j.ui.mvc.UIEvent.EContext;

public abstract class SelectMouser extends PlacementMouser {
  protected ShapeView m_svHit;

  SelectMouser(Controller controller, short cursor, boolean b) {
    super(controller, cursor, b);
  }

  SelectMouser(Controller controller, short cursor, boolean b, EContext context) {
    super(controller, cursor, b, context);
  }

  @Override
  public boolean hit() {
    // When the base hit fails, m_svHit is left unchanged and false is returned.
    boolean b = super.hit();
    if (b)
    {
      View view = (View) getView();
      int x = getX();
      int y = getY();

      // 1st, see if we can hit a shape
      m_svHit = (m_nPane >= 0) ? view.getShapeView(x, y) : null;
      b = m_svHit != null;
      // Text frames are tried only after the direct shape lookup misses; the first frame
      // containing the point in list order is taken.
      if (!b && m_nPane >= 0)
      {
        // 2nd, see if we can hit a text frame
        ShapeView sv = view.getPainter(m_nPane,
            3).getFirstShapeView();

        for (; sv != null; sv = sv.getNext())
          if (sv.hitTextFrame(x, y))
          {
            m_svHit = sv;
            return true;
          }
      }
    }

    return b;
  }
}
