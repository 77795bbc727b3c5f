package com.f1j.chart.threed.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A cylinder or cone approximated by a prism: the facets before the last two are the side strips,
 * the last two are the caps at the low and the high end of the length axis. A box with the same
 * bounds stands in for the faces that a cylinder lacks.
 */
public class Cylinder extends Solid {

  /*===========================================================================*/
  /* KONSTANTEN */
  /*===========================================================================*/

  // the number of sides used when none has been set
  private static final int DEFAULT_SIDES = 24;

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Cube m_cube = new Cube();
  private Point m_center = new Point();
  private boolean m_bVertical = true;

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Cylinder does not provide copy contructor support, copy methods also are not supported
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  // the view distance is the distance of the center
  public void calculateViewDistance(DC dc, short wDrawOrderType) {
    m_fDistance = dc.viewDistance(m_center.x, m_center.y, m_center.z);
  }

  // draws the side strips filled and the caps filled and outlined, where they face the viewer
  public void drawPrimary(DC dc) {
    int nSides = getFacetCount() - 2;
    for (int i = 0, n = getFacetCount(); i < n; i++) {
      Facet facet = getFacet(i);
      if (facet.isViewable())
        facet.draw(dc, m_paintInfo, true, i >= nSides);
    }
  }

  // draws the outline of the caps that face the viewer
  public void drawSecondary(DC dc) {
    for (int i = getFacetCount() - 2, n = getFacetCount(); i < n; i++) {
      Facet facet = getFacet(i);
      if (facet.isViewable())
        facet.draw(dc, m_paintInfo, false, true);
    }
  }

  public Facet getBackFacet() {
    return m_cube.getBackFacet();
  }

  public Facet getBottomFacet() {
    return m_bVertical ? getFacet(getFacetCount() - 2) : m_cube.getBottomFacet();
  }

  // returns the box with the bounds of the cylinder
  public Cube getCube() {
    return m_cube;
  }

  public Facet getFrontFacet() {
    return m_cube.getFrontFacet();
  }

  public Facet getLeftFacet() {
    return m_bVertical ? m_cube.getLeftFacet() : getFacet(getFacetCount() - 2);
  }

  public Facet getRightFacet() {
    return m_bVertical ? m_cube.getRightFacet() : getFacet(getFacetCount() - 1);
  }

  public Facet getTopFacet() {
    return m_bVertical ? getFacet(getFacetCount() - 1) : m_cube.getTopFacet();
  }

  public short getType() {
    return eCylinder;
  }

  // sets the cylinder inscribed in the box between the two corners, as Cube.set does; the number
  // of sides is the facet count less the two caps
  public void set(DC dc, float x1, float x2, float y1, float y2, float z1, float z2, float fMaxRatio, float fMinRatio,
      boolean bVertical, boolean bNoMaxCap, boolean bNoMinCap) {
    m_cube.set(dc, x1, x2, y1, y2, z1, z2, fMaxRatio, fMinRatio, bVertical, bNoMaxCap, bNoMinCap);
    m_bVertical = bVertical;
    if (getFacetCount() < 5)
      setFacetCount(DEFAULT_SIDES + 2);
    int nSides = getFacetCount() - 2;

    float xMin = Math.min(x1, x2), xMax = Math.max(x1, x2);
    float yMin = Math.min(y1, y2), yMax = Math.max(y1, y2);
    float zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
    float cx = (xMin + xMax) / 2, cy = (yMin + yMax) / 2, cz = (zMin + zMax) / 2;
    // the two radii across the length axis
    float ra = bVertical ? (xMax - xMin) / 2 : (yMax - yMin) / 2;
    float rz = (zMax - zMin) / 2;
    m_center.set(cx, cy, cz);

    Facet minCap = getFacet(nSides);
    Facet maxCap = getFacet(nSides + 1);
    minCap.setVertexCount(nSides);
    maxCap.setVertexCount(nSides);
    Point pMin = new Point(), pMax = new Point(), qMin = new Point(), qMax = new Point();
    for (int k = 0; k < nSides; k++) {
      double a0 = 2 * Math.PI * k / nSides;
      double a1 = 2 * Math.PI * (k + 1) / nSides;
      rim(pMin, a0, fMinRatio, false, bVertical, cx, cy, cz, ra, rz, xMin, xMax, yMin, yMax);
      rim(pMax, a0, fMaxRatio, true, bVertical, cx, cy, cz, ra, rz, xMin, xMax, yMin, yMax);
      rim(qMin, a1, fMinRatio, false, bVertical, cx, cy, cz, ra, rz, xMin, xMax, yMin, yMax);
      rim(qMax, a1, fMaxRatio, true, bVertical, cx, cy, cz, ra, rz, xMin, xMax, yMin, yMax);

      Facet side = getFacet(k);
      side.setVertexCount(4);
      side.setVertex(0, pMin.x, pMin.y, pMin.z);
      side.setVertex(1, qMin.x, qMin.y, qMin.z);
      side.setVertex(2, qMax.x, qMax.y, qMax.z);
      side.setVertex(3, pMax.x, pMax.y, pMax.z);
      float fCos = (float) Math.cos((a0 + a1) / 2), fSin = (float) Math.sin((a0 + a1) / 2);
      if (bVertical)
        side.computeNormal(m_center, fCos, 0, fSin);
      else
        side.computeNormal(m_center, 0, fCos, fSin);

      minCap.setVertex(k, pMin.x, pMin.y, pMin.z);
      maxCap.setVertex(k, pMax.x, pMax.y, pMax.z);
    }
    if (bVertical) {
      minCap.computeNormal(m_center, 0, -1, 0);
      maxCap.computeNormal(m_center, 0, 1, 0);
    } else {
      minCap.computeNormal(m_center, -1, 0, 0);
      maxCap.computeNormal(m_center, 1, 0, 0);
    }
    super.toDevice(dc);
    if (bNoMaxCap)
      maxCap.hide();
    if (bNoMinCap)
      minCap.hide();
  }

  // projects the facets and the box
  public void toDevice(DC dc) {
    super.toDevice(dc);
    m_cube.toDevice(dc);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // places the point at angle a on the rim of the low or high end
  private static void rim(Point p, double a, float fRatio, boolean bMax, boolean bVertical, float cx, float cy, float cz,
      float ra, float rz, float xMin, float xMax, float yMin, float yMax) {
    float fAcross = (float) Math.cos(a) * ra * fRatio;
    float z = cz + (float) Math.sin(a) * rz * fRatio;
    if (bVertical)
      p.set(cx + fAcross, bMax ? yMax : yMin, z);
    else
      p.set(bMax ? xMax : xMin, cy + fAcross, z);
  }

}
