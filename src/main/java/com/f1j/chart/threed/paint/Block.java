package com.f1j.chart.threed.paint;

/**
 * An axis-aligned box in world coordinates, given by its minimum and maximum corners.
 */
public class Block {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Point m_min = new Point();
  private Point m_max = new Point();

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // returns the maximum corner
  public Point getMax() {
    return m_max;
  }

  // returns the minimum corner
  public Point getMin() {
    return m_min;
  }

  // sets the maximum corner
  public void setMax(float x, float y, float z) {
    m_max.set(x, y, z);
  }

  // sets the minimum corner
  public void setMin(float x, float y, float z) {
    m_min.set(x, y, z);
  }

}
