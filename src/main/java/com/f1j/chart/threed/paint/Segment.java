package com.f1j.chart.threed.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A segment with 3D endpoints. intersect and isParallel use only x and y.
 */
public class Segment extends com.f1j.impl.paint.Segment {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Point m_p1 = new Point(), m_p2 = new Point();

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Segment does not provide copy contructor support, copy methods also are not supported
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  // gets the first point
  public Point getPoint1() {
    return m_p1;
  }

  // gets the second point
  public Point getPoint2() {
    return m_p2;
  }

  // computes the intersection of the lines through both segments (x and y only);
  // if bInSegment is set, the point must also lie on both segments
  public boolean intersect(Segment other, Point ptInter, boolean bInSegment) {
    Point ptA = other.getPoint1();
    Point ptB = other.getPoint2();

    // segment parameters
    double x0, y0, a0, b0, c0;
    double x1, y1, a1, b1, c1;
    double denom;

    // calculate segment parameters
    x0 = m_p1.x;
    x1 = m_p2.x;
    y0 = m_p1.y;
    y1 = m_p2.y;
    // Each line is written as a·x + b·y = c, with a = y0-y1, b = x1-x0 and c = a·x0 + b·y0.
    a0 = y0 - y1;
    b0 = x1 - x0;

    x0 = ptA.x;
    x1 = ptB.x;
    y0 = ptA.y;
    y1 = ptB.y;
    a1 = y0 - y1;
    b1 = x1 - x0;

    // This is zero for parallel lines or a zero-length segment. The test is exact, so nearly
    // parallel lines yield very distant points.
    denom = a0 * b1 - a1 * b0;

    /* check for parallel segments */
    if (denom == 0)
      return false;

    // calculate intersect point
    c0 = a0 * m_p1.x + b0 * m_p1.y;
    // x0 and y0 now hold the other segment's first point.
    c1 = a1 * x0 + b1 * y0;

    // Cramer's rule. Example: (0,0)-(2,2) against (0,2)-(2,0) gives denom -8, c0 = 0 and c1 = 4,
    // so the result is (1,1).
    double x = (c0 * b1 - c1 * b0) / denom;
    double y = (c1 * a0 - c0 * a1) / denom;

    // assign intersect point
    ptInter.set((float) x, (float) y, 0);

    // check if in segment
    if (bInSegment && (!inSegment(x, y) || !other.inSegment(x, y)))
      return false;

    return true;
  }

  public boolean isParallel(Segment other) {
    Point ptA = other.getPoint1();
    Point ptB = other.getPoint2();

    // segment parameters
    float x0, y0, a0, b0;
    float x1, y1, a1, b1;

    // calculate segment parameters
    x0 = m_p1.x;
    x1 = m_p2.x;
    y0 = m_p1.y;
    y1 = m_p2.y;
    a0 = y1 - y0;
    b0 = x1 - x0;

    x0 = ptA.x;
    x1 = ptB.x;
    y0 = ptA.y;
    y1 = ptB.y;
    a1 = y1 - y0;
    b1 = x1 - x0;

    float s0, s1;
    // Choosing dy/dx or dx/dy by this segment's larger extent keeps s0 within [-1,1]. The other
    // segment uses the same ratio, and a zero-length segment counts as slope 1.
    if (Math.abs(b0) >= Math.abs(a0)) {
      s0 = b0 != 0 ? a0 / b0 : 1;
      s1 = b1 != 0 ? a1 / b1 : (a1 != 0 ? Float.POSITIVE_INFINITY : 1);
    } else {
      s0 = a0 != 0 ? b0 / a0 : 1;
      s1 = a1 != 0 ? b1 / a1 : (b1 != 0 ? Float.POSITIVE_INFINITY : 1);
    }
    final double EPSILON = 0.001;
    return Math.abs(s0 - s1) < EPSILON;
  }

  // sets the endpoints
  public void set(Point p1, Point p2) {
    m_p1.set(p1);
    m_p2.set(p2);
  }

  // sets the segment to (x1,y1,z1) -> (x2,y2,z2)
  public void set(float x1, float y1, float z1, float x2, float y2, float z2) {
    m_p1.set(x1, y1, z1);
    m_p2.set(x2, y2, z2);
  }

  // sets the 2D segment to the device coordinates of the endpoints
  public void toDevice(DC dc) {
    // Coordinates are truncated to int and z is dropped. Only the inherited 2D endpoints change,
    // and m_p1 and m_p2 stay as they are.
    Point pt = dc.toDevice(m_p1);
    int nX1 = (int) pt.x;
    int nY1 = (int) pt.y;
    pt = dc.toDevice(m_p2);
    set(nX1, nY1, (int) pt.x, (int) pt.y);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // returns true if this segment contains the passed point
  private boolean inSegment(double x, double y) {
    double x0 = m_p1.x, x1 = m_p2.x;
    double y0 = m_p1.y, y1 = m_p2.y;

    // Only the longer axis is checked, with inclusive ends, so the point is assumed to lie on the
    // line already, as intersect ensures.
    if (Math.abs(x1 - x0) > Math.abs(y1 - y0)) {
      if (x0 < x1) {
        if (!(x0 <= x && x <= x1))
          return false;
        return true;
      } else {
        if (!(x1 <= x && x <= x0))
          return false;
        return true;
      }
    } else {
      if (y0 < y1) {
        if (!(y0 <= y && y <= y1))
          return false;
        return true;
      } else {
        if (!(y1 <= y && y <= y0))
          return false;
        return true;
      }
    }
  }

}
