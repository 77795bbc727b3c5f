package com.f1j.chart.threed.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;

/**
 * Used both as a 3D position and as a direction vector.
 */
public class Point {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  public float x, y, z;

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public Point() {
  }

  public Point(final Point v) {
    set(v);
  }

  public Point(float dx, float dy, float dz) {
    set(dx, dy, dz);
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // calculates the normal of the plane through the three points and stores it in the first point;
  // the other two points are overwritten with normalized differences
  public static void computeNormal(final Point a, final Point b, final Point c) {
    // The order matters. c becomes norm(c-b) before b changes, then b becomes norm(b-a), then a
    // becomes norm(b × c). Example: a=(0,0,0), b=(1,0,0), c=(1,1,0) gives a=(0,0,1). Collinear
    // points leave a at zero.
    c.minusThenNormalize(b);
    b.minusThenNormalize(a);
    a.crossThenNormalize(b, c);
  }

  // copies the passed point into this point
  public void copy(final Point p) {
    set(p.x, p.y, p.z);
  }

  // places a cross product of the two points into this point
  public void cross(final Point a, final Point b) {
    set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
  }

  // places a normalized the cross product of the two points into this point
  public void crossThenNormalize(final Point a, final Point b) {
    // cross computes all three components before assigning, so this may also be a or b.
    cross(a, b);
    normalize();
  }

  // returns the dot product the passed vector with this vector
  public float dot(final Point p) {
    return x * p.x + y * p.y + z * p.z;
  }

  // returns true if another point is equal based on the x, y, and z values
  public boolean equals(final Point p2) {
    // This overloads equals and does not override Object.equals(Object), so collections ignore it.
    return equals(p2.x, p2.y, p2.z);
  }

  // returns true if another point is equal based on the x, y, and z values
  public boolean equals(float dx2, float dy2, float dz2) {
    // This is an exact float comparison. 0.0 equals -0.0, and NaN never matches.
    return (dx2 == x) && (dy2 == y) && (dz2 == z);
  }

  // sets the point to a point equalidistance between the other two points
  public void mid(final Point a, final Point b) {
    set((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
  }

  // subtracts the other point from this point
  public void minus(final Point p) {
    set(x - p.x, y - p.y, z - p.z);
  }

  // subtracts the other point from this point and normalizes the result
  public void minusThenNormalize(final Point p) {
    minus(p);
    normalize();
  }

  // normalizes the point
  public void normalize() {
    float fMag = sqrt();
    // A zero-length vector stays zero instead of becoming NaN.
    if (fMag != 0)
      set(x / fMag, y / fMag, z / fMag);
  }

  // copies the values from the passed point into this point
  public void set(final Point p) {
    set(p.x, p.y, p.z);
  }

  // sets the values of this point from the arguements.
  public void set(float dx, float dy, float dz) {
    x = dx;
    y = dy;
    z = dz;
  }

  // returns the square root of the sum of the squares
  // of the x, y, and z values
  public float sqrt() {
    // Returns the length. The sum is taken in double so that squares above the float range, such
    // as x = 2e19, do not overflow.
    return (float) Math.sqrt((double) x * (double) x + (double) y * (double) y + (double) z * (double) z);
  }

  /*===========================================================================*/
  /* OVERRIDDEN METHODS */
  /*===========================================================================*/

  public String toString() {
    final IndirectValue result = new IndirectValue(super.toString());
    assert new Debug.AssertBlock() {
      protected void run() {
        result.set("Point: x=" + x + " y=" + y + " z=" + z);
      }
    }.result();
    return (String) result.get();
  }

}
