package com.f1j.chart.threed.paint;

/**
 * The device context of a 3D plot. It holds the transform and the light, and while a plot paints
 * or hit-tests it is attached to the 2D device context that does the drawing.
 */
public class DC {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private com.f1j.impl.drawing.paint.DC m_dc2;
  private Transform m_transform = new Transform();
  private Light m_light;
  // scratch points handed out by getGlobalPoint
  private Point[] m_globalPoints = new Point[2];

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // returns the attached 2D device context, or null
  public com.f1j.impl.drawing.paint.DC getDC2() {
    return m_dc2;
  }

  // returns the scratch point with the given index; its value is whatever the last user left
  public Point getGlobalPoint(int nIndex) {
    if (m_globalPoints[nIndex] == null)
      m_globalPoints[nIndex] = new Point();
    return m_globalPoints[nIndex];
  }

  // returns the scratch point with the given index, set to the passed point
  public Point getGlobalPoint(int nIndex, Point point) {
    Point global = getGlobalPoint(nIndex);
    global.set(point);
    return global;
  }

  // returns the light, or null if facets are painted without lighting
  public Light getLight() {
    return m_light;
  }

  public Transform getTransform() {
    return m_transform;
  }

  // returns true if a 2D device context is attached, that is when painting
  public boolean isDC2() {
    return m_dc2 != null;
  }

  public void setDC2(com.f1j.impl.drawing.paint.DC dc2) {
    m_dc2 = dc2;
  }

  public void setLight(Light light) {
    m_light = light;
  }

  // returns a new point with the device x and y of the world point and its eye depth in z
  public Point toDevice(Point point) {
    return toDevice(point.x, point.y, point.z);
  }

  // returns a new point with the device x and y of the world point and its eye depth in z
  public Point toDevice(float x, float y, float z) {
    Point result = new Point();
    m_transform.toDevice(x, y, z, result);
    return result;
  }

  // returns the distance of the world point from the eye
  public float viewDistance(float x, float y, float z) {
    return m_transform.viewDistance(x, y, z);
  }

}
