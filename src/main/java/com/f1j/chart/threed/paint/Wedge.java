package com.f1j.chart.threed.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A pie slice: the part of the cylinder inscribed in a box between two angles. Angles are in
 * degrees, and angle a lies at x = cos a and z = sin a of the radius from the center. Facet 0 is
 * the top, 1 the bottom, 2 and 3 the cut faces at the start and the end angle, and the facets after
 * them are the strips of the rim.
 */
public class Wedge extends Solid {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Point m_center = new Point();

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public Wedge() {
    super(4);
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Wedge does not provide copy contructor support, copy methods also are not supported
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public Facet getBottomFacet() {
    return getFacet(1);
  }

  public Facet getTopFacet() {
    return getFacet(0);
  }

  public short getType() {
    return eWedge;
  }

  public WedgeFacet getWedgeFacet(int nIndex) {
    return (WedgeFacet) getFacet(nIndex);
  }

  // outlines the viewable facets' device polygons with the DC's current pen and mode, as drag
  // feedback
  public void invert(DC dc) {
    com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();
    for (int i = 0, n = getFacetCount(); i < n; i++) {
      Facet facet = getFacet(i);
      if (facet.isViewable())
        facet.frame(dc2);
    }
  }

  // sets the slice from dStartAngle over dRelAngle degrees of the cylinder inscribed in the box,
  // fHeightMultiplier of the box high; the rim has a vertex every nDetail degrees
  public void set(DC dc, float x1, float x2, float y1, float y2, float z1, float z2, double dStartAngle,
      double dRelAngle, float fHeightMultiplier, int nDetail) {
    float yMin = Math.min(y1, y2);
    float yTop = yMin + Math.abs(y2 - y1) * fHeightMultiplier;
    float cx = (x1 + x2) / 2, cz = (z1 + z2) / 2;
    float rx = Math.abs(x2 - x1) / 2, rz = Math.abs(z2 - z1) / 2;
    boolean bFull = Math.abs(dRelAngle) >= 360;
    int nSegments = Math.max(1, (int) Math.ceil(Math.abs(dRelAngle) / Math.max(1, nDetail)));
    float fSign = dRelAngle < 0 ? -1 : 1;

    setFacetCount(4 + nSegments);

    // the rim points
    float[] rimX = new float[nSegments + 1];
    float[] rimZ = new float[nSegments + 1];
    float sumX = cx, sumZ = cz;
    for (int k = 0; k <= nSegments; k++) {
      double dRad = Math.toRadians(dStartAngle + dRelAngle * k / nSegments);
      rimX[k] = cx + rx * (float) Math.cos(dRad);
      rimZ[k] = cz + rz * (float) Math.sin(dRad);
      sumX += rimX[k];
      sumZ += rimZ[k];
    }
    m_center.set(sumX / (nSegments + 2), (yMin + yTop) / 2, sumZ / (nSegments + 2));

    // top and bottom; a full circle has no center vertex
    int nRim = bFull ? nSegments : nSegments + 1;
    for (int f = 0; f < 2; f++) {
      float y = f == 0 ? yTop : yMin;
      Facet cap = getFacet(f);
      int v = 0;
      cap.setVertexCount(bFull ? nRim : nRim + 1);
      if (!bFull)
        cap.setVertex(v++, cx, y, cz);
      for (int k = 0; k < nRim; k++)
        cap.setVertex(v++, rimX[k], y, rimZ[k]);
      cap.computeNormal(m_center, 0, f == 0 ? 1 : -1, 0);
    }

    // the cut faces, which a full circle lacks
    for (int f = 0; f < 2; f++) {
      Facet cut = getFacet(2 + f);
      if (bFull) {
        cut.setVertexCount(0);
        continue;
      }
      int k = f == 0 ? 0 : nSegments;
      cut.setVertexCount(4);
      cut.setVertex(0, cx, yMin, cz);
      cut.setVertex(1, rimX[k], yMin, rimZ[k]);
      cut.setVertex(2, rimX[k], yTop, rimZ[k]);
      cut.setVertex(3, cx, yTop, cz);
      double dRad = Math.toRadians(dStartAngle + (f == 0 ? 0 : dRelAngle));
      float fSin = (float) Math.sin(dRad), fCos = (float) Math.cos(dRad);
      // away from the slice: backwards from the start angle, onwards from the end angle
      if (f == 0)
        cut.computeNormal(m_center, fSign * fSin, 0, -fSign * fCos);
      else
        cut.computeNormal(m_center, -fSign * fSin, 0, fSign * fCos);
    }

    // the rim strips
    for (int k = 0; k < nSegments; k++) {
      Facet strip = getFacet(4 + k);
      strip.setVertexCount(4);
      strip.setVertex(0, rimX[k], yMin, rimZ[k]);
      strip.setVertex(1, rimX[k + 1], yMin, rimZ[k + 1]);
      strip.setVertex(2, rimX[k + 1], yTop, rimZ[k + 1]);
      strip.setVertex(3, rimX[k], yTop, rimZ[k]);
      double dRad = Math.toRadians(dStartAngle + dRelAngle * (k + 0.5) / nSegments);
      strip.computeNormal(m_center, (float) Math.cos(dRad), 0, (float) Math.sin(dRad));
    }

    toDevice(dc);
  }

  // moves the device polygons of all facets
  public void translateFacetDevicePolygons(int dx, int dy) {
    for (int i = 0, n = getFacetCount(); i < n; i++)
      getFacet(i).translateDevicePolygon(dx, dy);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  Facet createFacet() {
    return new WedgeFacet(this);
  }

}
