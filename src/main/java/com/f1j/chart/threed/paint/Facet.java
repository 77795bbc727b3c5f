package com.f1j.chart.threed.paint;

import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.TransformType;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * A planar face of a solid, given by its world vertices in order around the face. toDevice
 * projects it to a device polygon and decides whether its outward side faces the viewer.
 */
public class Facet extends Obj {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Solid m_solid;
  private Point[] m_vertices = new Point[0];
  private int m_nVertices;
  // outward unit normal in world coordinates; zero for a face without area
  private Point m_normal = new Point();
  private Polygon m_devicePolygon = new Polygon();
  private boolean m_bViewable;

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public Facet(Solid solid) {
    this(solid, 0);
  }

  public Facet(Solid solid, int nVertices) {
    m_solid = solid;
    setVertexCount(nVertices);
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // a facet belongs to its solid and is not copied on its own
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  // returns true if the device polygon contains the point
  public boolean contains(int x, int y) {
    return m_devicePolygon.npoints > 2 && m_devicePolygon.contains(x, y);
  }

  // copies the device polygon and the visibility of the passed facet
  public void copyDevicePolygon(Facet facet) {
    m_devicePolygon.set(facet.m_devicePolygon);
    m_bViewable = facet.m_bViewable;
  }

  // draws the facet with the paint information: the fill, lit by the DC's light where the fill
  // takes light, and the outline
  public void draw(DC dc, PaintInfo paintInfo, boolean bFill, boolean bPen) {
    com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();
    if (bFill && m_devicePolygon.npoints > 2) {
      paintInfo.selectBrush(dc);
      Light light = dc.getLight();
      if (light != null && paintInfo.isLightSourceFill()) {
        Point normal = new Point(m_normal);
        dc.getTransform().toEyeDirection(normal);
        normal.normalize();
        shade(dc2.getCurrentBrush(), light.getIntensity(normal));
      }
      dc2.setNullPen();
      dc2.fillPolygon(m_devicePolygon);
    }
    if (bPen && m_devicePolygon.npoints > 1) {
      paintInfo.selectPen(dc);
      frame(dc2);
    }
  }

  // places the average of the vertices into the point
  public void getCenterPoint(Point center) {
    float x = 0, y = 0, z = 0;
    for (int i = 0; i < m_nVertices; i++) {
      x += m_vertices[i].x;
      y += m_vertices[i].y;
      z += m_vertices[i].z;
    }
    if (m_nVertices > 0)
      center.set(x / m_nVertices, y / m_nVertices, z / m_nVertices);
    else
      center.set(0, 0, 0);
  }

  public Polygon getDevicePolygon() {
    return m_devicePolygon;
  }

  public Point getFirstVertex() {
    return getVertex(0);
  }

  public Solid getSolid() {
    return m_solid;
  }

  public Point getVertex(int nIndex) {
    return m_vertices[nIndex];
  }

  public int getVertexCount() {
    return m_nVertices;
  }

  // returns true if the outward side faces the viewer, as of the last toDevice
  public boolean isViewable() {
    return m_bViewable;
  }

  public void setVertex(int nIndex, float x, float y, float z) {
    m_vertices[nIndex].set(x, y, z);
  }

  // sets the number of vertices, keeping the existing ones
  public void setVertexCount(int n) {
    if (n > m_vertices.length) {
      Point[] vertices = new Point[n];
      System.arraycopy(m_vertices, 0, vertices, 0, m_vertices.length);
      for (int i = m_vertices.length; i < n; i++)
        vertices[i] = new Point();
      m_vertices = vertices;
    }
    m_nVertices = n;
  }

  // projects the vertices to the device polygon and decides the visibility
  public void toDevice(DC dc) {
    Transform transform = dc.getTransform();
    com.f1j.impl.paint.Point device = new com.f1j.impl.paint.Point();
    m_devicePolygon.npoints = 0;
    for (int i = 0; i < m_nVertices; i++) {
      transform.toDevice(m_vertices[i], device);
      m_devicePolygon.addPoint(device.x, device.y);
    }
    Point center = new Point();
    getCenterPoint(center);
    m_bViewable = m_nVertices > 2 && transform.isFacing(m_normal, center);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // computes the normal from the vertices and turns it outward: away from the solid's center, or
  // along the hint where the center lies in the facet's plane, as for a flat wall
  void computeNormal(Point solidCenter, float hintX, float hintY, float hintZ) {
    // Newell's method, which also holds for non-convex faces
    float nx = 0, ny = 0, nz = 0;
    for (int i = 0; i < m_nVertices; i++) {
      Point a = m_vertices[i];
      Point b = m_vertices[(i + 1) % m_nVertices];
      nx += (a.y - b.y) * (a.z + b.z);
      ny += (a.z - b.z) * (a.x + b.x);
      nz += (a.x - b.x) * (a.y + b.y);
    }
    m_normal.set(nx, ny, nz);
    m_normal.normalize();

    Point out = new Point();
    getCenterPoint(out);
    out.minus(solidCenter);
    float fDot = out.dot(m_normal);
    if (Math.abs(fDot) <= 1e-6f * out.sqrt())
      fDot = hintX * m_normal.x + hintY * m_normal.y + hintZ * m_normal.z;
    if (fDot < 0)
      m_normal.set(-m_normal.x, -m_normal.y, -m_normal.z);
  }

  // makes the facet not viewable until the next toDevice
  void hide() {
    m_bViewable = false;
  }

  // draws the closed outline of the device polygon
  void frame(com.f1j.impl.drawing.paint.DC dc2) {
    int n = m_devicePolygon.npoints;
    dc2.framePolygon(m_devicePolygon);
    if (n > 2)
      dc2.line(m_devicePolygon.xpoints[n - 1], m_devicePolygon.ypoints[n - 1], m_devicePolygon.xpoints[0],
          m_devicePolygon.ypoints[0]);
  }

  // returns the distance of the facet's center from the eye
  float viewDistance(DC dc) {
    Point center = new Point();
    getCenterPoint(center);
    return dc.viewDistance(center.x, center.y, center.z);
  }

  void translateDevicePolygon(int dx, int dy) {
    m_devicePolygon.translate(dx, dy);
  }

  // darkens the brush's fill color to the light's intensity
  private static void shade(AbstractBrush brush, float fIntensity) {
    ColorImpl color = brush.getFillColor();
    if (color != null && fIntensity < 1)
      brush.setFillColor(color.transform(TransformType.SHADE, fIntensity));
  }

}
