package com.f1j.chart.threed.paint;

import com.f1j.impl.paint.Rectangle;

import java.util.Vector;

/**
 * Maps world coordinates to the device. The model stack turns world points into eye coordinates,
 * where the eye looks down -z and +z points at the viewer. An optional perspective divide follows,
 * and the viewport fit maps the projected world uniformly into the viewport rectangle with y
 * pointing down.
 */
public class Transform {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  // rotation around the vertical axis in degrees, 0 to 359
  private int m_nRotation;
  // elevation in degrees, -90 to 90
  private int m_nElevation;
  private boolean m_bPerspective;
  private boolean m_bVertical;
  // true if the world fills its whole block, false if it is the cylinder inscribed in the block
  private boolean m_bBoxWorld;

  private Matrix m_rotation = new Matrix();
  private Matrix m_distance = new Matrix();
  // model matrices, each one the product of the one below and the pushed matrix
  private Vector<Matrix> m_modelStack = new Vector<Matrix>();
  // the top of the model stack as of the last updateModelStack
  private Matrix m_model = new Matrix();
  private Matrix m_perspective = new Matrix();
  // focal length of the perspective divide
  private float m_fFocal = 1;

  private Rectangle m_viewPort = new Rectangle();
  private Point m_worldMin = new Point();
  private Point m_worldMax = new Point();
  // device = offset + projected * scale, with y flipped
  private float m_fScale, m_fOffsetX, m_fOffsetY;

  private Point m_tmp = new Point();

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // sets the distance matrix to a translation that moves the world away from the eye
  public void calcDistanceMatrix(float x, float y, float z) {
    m_distance.translate(x, y, z);
  }

  // sets the rotation matrix: first around the vertical axis, so that a positive rotation turns
  // the right side of the world to the viewer, then around the x axis, so that a positive
  // elevation shows the top
  public void calcRotationMatrix() {
    Matrix rotY = new Matrix().rotateY((float) Math.toRadians(-m_nRotation));
    Matrix rotX = new Matrix().rotateX((float) Math.toRadians(m_nElevation));
    m_rotation.mult(rotX, rotY);
  }

  // empties the model stack
  public void clearModelStack() {
    m_modelStack.setSize(0);
  }

  // sets the perspective for a world between min and max seen from fScale times its horizontal
  // extent
  public void frustum(Point min, Point max, float fScale) {
    m_fFocal = Math.max((max.x - min.x + max.z - min.z) / 2 * fScale, 1e-6f);
    m_perspective.perspect(-m_fFocal);
  }

  public int getElevation() {
    return m_nElevation;
  }

  public int getRotation() {
    return m_nRotation;
  }

  // with bHorizontal, returns the octant of the rotation, 1 for 0° to 44° up to 8 for 315° to
  // 359°; otherwise the quadrant of the side that is turned to the viewer, 1 front, 2 right,
  // 3 back and 4 left
  public short getRotationQuadrant(boolean bHorizontal) {
    if (bHorizontal)
      return (short) (m_nRotation / 45 + 1);
    return (short) (((m_nRotation + 45) / 90) % 4 + 1);
  }

  // sets the viewing parameters; a horizontal chart keeps its rotation within the first octant
  // and has no perspective
  public void init(int nRotation, int nElevation, boolean bPerspective, boolean bVertical, boolean bBoxWorld) {
    nRotation %= 360;
    if (nRotation < 0)
      nRotation += 360;
    if (!bVertical)
      nRotation = Math.min(nRotation, 44);
    m_nRotation = nRotation;
    m_nElevation = Math.max(-90, Math.min(90, nElevation));
    m_bPerspective = bPerspective && bVertical;
    m_bVertical = bVertical;
    m_bBoxWorld = bBoxWorld;
  }

  public boolean isUsePerspective() {
    return m_bPerspective;
  }

  public boolean isVertical() {
    return m_bVertical;
  }

  // removes the top of the model stack
  public void popMatrix() {
    if (!m_modelStack.isEmpty())
      m_modelStack.removeElementAt(m_modelStack.size() - 1);
  }

  public void pushDistanceMatrix() {
    pushMatrix(m_distance);
  }

  public void pushRotationMatrix() {
    pushMatrix(m_rotation);
  }

  // projects a world point to the device
  public void toDevice(Point point, com.f1j.impl.paint.Point device) {
    toDevice(point.x, point.y, point.z, m_tmp);
    device.set((int) m_tmp.x, (int) m_tmp.y);
  }

  // projects a world point to the device; result gets the device x and y and the eye depth in z
  public void toDevice(float x, float y, float z, Point result) {
    result.set(x, y, z);
    m_model.mult(result);
    float fDepth = result.z;
    project(result);
    result.set(m_fOffsetX + result.x * m_fScale, m_fOffsetY - result.y * m_fScale, fDepth);
  }

  // turns a world point into eye coordinates
  public void toEye(Point point) {
    m_model.mult(point);
  }

  // turns a world direction into eye coordinates, without translation
  public void toEyeDirection(Point v) {
    v.set(m_model.m_11 * v.x + m_model.m_12 * v.y + m_model.m_13 * v.z,
        m_model.m_21 * v.x + m_model.m_22 * v.y + m_model.m_23 * v.z,
        m_model.m_31 * v.x + m_model.m_32 * v.y + m_model.m_33 * v.z);
  }

  // takes the model from the top of the stack and fits the projected world into the viewport
  public void updateModelStack() {
    if (m_modelStack.isEmpty())
      m_model.identity();
    else
      m_model.set(m_modelStack.lastElement());
    fitViewPort();
  }

  // returns the distance of a world point from the eye: the straight distance with perspective,
  // the depth otherwise
  public float viewDistance(float x, float y, float z) {
    m_tmp.set(x, y, z);
    m_model.mult(m_tmp);
    if (m_bPerspective)
      return m_tmp.sqrt();
    return -m_tmp.z;
  }

  // returns true if a facet with the given world normal, through the given world point, faces the
  // eye
  public boolean isFacing(Point normal, Point point) {
    Point n = new Point(normal);
    toEyeDirection(n);
    if (!m_bPerspective)
      return n.z > 1e-6f;
    Point p = new Point(point);
    toEye(p);
    return -n.dot(p) > 1e-9f;
  }

  // sets the viewport rectangle and the world that updateModelStack fits into it
  public void viewport(Rectangle viewPort, Point worldMin, Point worldMax) {
    m_viewPort.setBounds(viewPort);
    m_worldMin.set(worldMin);
    m_worldMax.set(worldMax);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // scale and offsets that map the bounds of the projected world onto the middle of the viewport
  private void fitViewPort() {
    float[] bounds = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
    Point min = m_worldMin, max = m_worldMax;
    if (m_bBoxWorld) {
      for (int i = 0; i < 8; i++)
        addProjected(bounds, (i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
    } else {
      // the rims of the cylinder inscribed in the block, every 5 degrees
      float cx = (min.x + max.x) / 2, cz = (min.z + max.z) / 2;
      float rx = (max.x - min.x) / 2, rz = (max.z - min.z) / 2;
      for (int a = 0; a < 360; a += 5) {
        double dRad = Math.toRadians(a);
        float x = cx + rx * (float) Math.cos(dRad);
        float z = cz + rz * (float) Math.sin(dRad);
        addProjected(bounds, x, min.y, z);
        addProjected(bounds, x, max.y, z);
      }
    }
    float fWidth = bounds[2] - bounds[0];
    float fHeight = bounds[3] - bounds[1];
    float fScaleX = fWidth > 0 ? m_viewPort.width / fWidth : Float.MAX_VALUE;
    float fScaleY = fHeight > 0 ? m_viewPort.height / fHeight : Float.MAX_VALUE;
    m_fScale = Math.min(fScaleX, fScaleY);
    if (m_fScale == Float.MAX_VALUE || m_fScale < 0)
      m_fScale = 0;
    m_fOffsetX = m_viewPort.x + m_viewPort.width / 2f - (bounds[0] + bounds[2]) / 2 * m_fScale;
    m_fOffsetY = m_viewPort.y + m_viewPort.height / 2f + (bounds[1] + bounds[3]) / 2 * m_fScale;
  }

  private void addProjected(float[] bounds, float x, float y, float z) {
    m_tmp.set(x, y, z);
    m_model.mult(m_tmp);
    project(m_tmp);
    bounds[0] = Math.min(bounds[0], m_tmp.x);
    bounds[1] = Math.min(bounds[1], m_tmp.y);
    bounds[2] = Math.max(bounds[2], m_tmp.x);
    bounds[3] = Math.max(bounds[3], m_tmp.y);
  }

  // applies the perspective divide to an eye point; points at or behind the eye are kept just in
  // front of it
  private void project(Point eye) {
    if (m_bPerspective) {
      eye.z = Math.min(eye.z, -m_fFocal / 100);
      m_perspective.mult(eye);
    }
  }

  private void pushMatrix(Matrix m) {
    Matrix top = new Matrix();
    if (m_modelStack.isEmpty())
      top.set(m);
    else
      top.mult(m_modelStack.lastElement(), m);
    m_modelStack.addElement(top);
  }

}
