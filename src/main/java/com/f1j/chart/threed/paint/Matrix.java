package com.f1j.chart.threed.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;

/**
 * A 4x4 float matrix where m_rc is row r, column c. Points act as column vectors [x, y, z, 1], so
 * the translation sits in m_14, m_24 and m_34, and the fourth row gives the homogeneous w.
 */
class Matrix {
  float m_44, m_43, m_42, m_41;
  float m_34, m_33, m_32, m_31;
  float m_24, m_23, m_22, m_21;
  float m_14, m_13, m_12, m_11;

  Matrix() {
    identity();
  }

  Matrix(final Matrix m) {
    set(m);
  }

  void identity() {
    m_44 = m_33 = m_22 = m_11 = 1;

    m_43 = m_42 = m_41 =
    m_34 = m_32 = m_31 =
    m_24 = m_23 = m_21 =
    m_14 = m_13 = m_12 = 0;
  }

  // multiply the two matrices, and place result into this matrix
  void mult(final Matrix a, final Matrix b) {
    // Each entry is written while a and b are still being read, so this must be neither a nor b.
    // Otherwise m_11 is overwritten before m_12 reads a.m_11. Use multCopy for this = this * m2.
    m_11 = a.m_11 * b.m_11 + a.m_12 * b.m_21 + a.m_13 * b.m_31 + a.m_14 * b.m_41;
    m_12 = a.m_11 * b.m_12 + a.m_12 * b.m_22 + a.m_13 * b.m_32 + a.m_14 * b.m_42;
    m_13 = a.m_11 * b.m_13 + a.m_12 * b.m_23 + a.m_13 * b.m_33 + a.m_14 * b.m_43;
    m_14 = a.m_11 * b.m_14 + a.m_12 * b.m_24 + a.m_13 * b.m_34 + a.m_14 * b.m_44;

    m_21 = a.m_21 * b.m_11 + a.m_22 * b.m_21 + a.m_23 * b.m_31 + a.m_24 * b.m_41;
    m_22 = a.m_21 * b.m_12 + a.m_22 * b.m_22 + a.m_23 * b.m_32 + a.m_24 * b.m_42;
    m_23 = a.m_21 * b.m_13 + a.m_22 * b.m_23 + a.m_23 * b.m_33 + a.m_24 * b.m_43;
    m_24 = a.m_21 * b.m_14 + a.m_22 * b.m_24 + a.m_23 * b.m_34 + a.m_24 * b.m_44;

    m_31 = a.m_31 * b.m_11 + a.m_32 * b.m_21 + a.m_33 * b.m_31 + a.m_34 * b.m_41;
    m_32 = a.m_31 * b.m_12 + a.m_32 * b.m_22 + a.m_33 * b.m_32 + a.m_34 * b.m_42;
    m_33 = a.m_31 * b.m_13 + a.m_32 * b.m_23 + a.m_33 * b.m_33 + a.m_34 * b.m_43;
    m_34 = a.m_31 * b.m_14 + a.m_32 * b.m_24 + a.m_33 * b.m_34 + a.m_34 * b.m_44;

    m_41 = a.m_41 * b.m_11 + a.m_42 * b.m_21 + a.m_43 * b.m_31 + a.m_44 * b.m_41;
    m_42 = a.m_41 * b.m_12 + a.m_42 * b.m_22 + a.m_43 * b.m_32 + a.m_44 * b.m_42;
    m_43 = a.m_41 * b.m_13 + a.m_42 * b.m_23 + a.m_43 * b.m_33 + a.m_44 * b.m_43;
    m_44 = a.m_41 * b.m_14 + a.m_42 * b.m_24 + a.m_43 * b.m_34 + a.m_44 * b.m_44;
  }

  // multiply this matrix by the second matrix, using the first matrix as a copy of this matrix
  void multCopy(final Matrix m1, final Matrix m2) {
    // m1 is scratch space and is overwritten with this. m1 and m2 must both be objects other than
    // this, because mult writes this while reading its arguments.
    m1.set(this);
    mult(m1, m2);
  }

  // transform a point based on the this matrix
  void mult(final Point p) {
    // Homogeneous divide. A perspective matrix yields w = 0 for z = 0, which gives float Infinity
    // or NaN rather than an exception.
    float a = m_41 * p.x + m_42 * p.y + m_43 * p.z + m_44;
    p.set((m_11 * p.x + m_12 * p.y + m_13 * p.z + m_14) / a,
        (m_21 * p.x + m_22 * p.y + m_23 * p.z + m_24) / a,
        (m_31 * p.x + m_32 * p.y + m_33 * p.z + m_34) / a);
  }

  // transfer a 3D point based on the this matrix and place in a 2D point
  void mult(final Point p3d, final com.f1j.impl.paint.Point p2d) {
    float a = m_41 * p3d.x + m_42 * p3d.y + m_43 * p3d.z + m_44;
    // The int casts truncate toward zero. NaN becomes 0 and infinities clamp to the int range.
    p2d.set((int) ((m_11 * p3d.x + m_12 * p3d.y + m_13 * p3d.z + m_14) / a),
        (int) ((m_21 * p3d.x + m_22 * p3d.y + m_23 * p3d.z + m_24) / a));
  }

  // sets this matrix to a perspective matrix
  Matrix perspect(float f) {
    identity();
    // Makes w = z / f, so x' = x·f/z. Example: f = 2 and point (4, 0, 8) give w = 4 and x' = 1. If
    // f = 0, m_43 becomes Infinity.
    m_43 = 1 / f;
    m_44 = 0;
    return this;
  }

  // sets this matrix to a X rotation matrix
  Matrix rotateX(float a) {
    identity();
    m_22 = m_33 = (float) com.f1j.math.Math.cos(a);
    m_23 = -(float) com.f1j.math.Math.sin(a);
    m_32 = -m_23;
    return this;
  }

  // sets this matrix to a Y rotation matrix
  Matrix rotateY(float a) {
    identity();
    m_11 = m_33 = (float) com.f1j.math.Math.cos(a);
    m_13 = (float) com.f1j.math.Math.sin(a);
    m_31 = -m_13;
    return this;
  }

  // sets this matrix to a Z rotation matrix
  Matrix rotateZ(float a) {
    identity();
    m_11 = m_22 = (float) com.f1j.math.Math.cos(a);
    // Unlike rotateX, the positive sine sits above the diagonal here, so x' = cos·x + sin·y and y'
    // = -sin·x + cos·y.
    m_12 = (float) com.f1j.math.Math.sin(a);
    m_21 = -m_12;
    return this;
  }

  // sets this matrix to a scale-by matrix
  Matrix scale(float x, float y, float z) {
    identity();
    m_11 = x;
    m_22 = y;
    m_33 = z;
    return this;
  }

  // set the current matrix based on the passed matrix
  void set(final Matrix m2) {
    m_11 = m2.m_11;
    m_12 = m2.m_12;
    m_13 = m2.m_13;
    m_14 = m2.m_14;

    m_21 = m2.m_21;
    m_22 = m2.m_22;
    m_23 = m2.m_23;
    m_24 = m2.m_24;

    m_31 = m2.m_31;
    m_32 = m2.m_32;
    m_33 = m2.m_33;
    m_34 = m2.m_34;

    m_41 = m2.m_41;
    m_42 = m2.m_42;
    m_43 = m2.m_43;
    m_44 = m2.m_44;
  }

  // sets this matrix to a translate-by matrix
  Matrix translate(float x, float y, float z) {
    identity();
    m_14 = x;
    m_24 = y;
    m_34 = z;
    return this;
  }

  /*===========================================================================*/
  /* OVERRIDDEN METHODS */
  /*===========================================================================*/

  public String toString() {
    // The matrix rows are built only when assertions are enabled, because the block is created
    // inside an assert statement. Otherwise the default Object text is returned.
    final IndirectValue result = new IndirectValue(super.toString());
    assert new Debug.AssertBlock() {
      protected void run() {
        String res = "Matrix:\r\n\r\n";
        res += m_11 + " " + m_12 + " " + m_13 + " " + m_14 + "\r\n";
        res += m_21 + " " + m_22 + " " + m_23 + " " + m_24 + "\r\n";
        res += m_31 + " " + m_32 + " " + m_33 + " " + m_34 + "\r\n";
        res += m_41 + " " + m_42 + " " + m_43 + " " + m_44 + "\r\n";
        result.set(res);
      }
    }.result();
    return (String) result.get();
  }

}
