package com.f1j.chart.threed.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The block of a 3D area: an outline in x and y, which may be concave, extruded in depth. Facet 0
 * is the front, 1 the back, and each edge of the outline gives one side facet after them.
 */
public class Area extends Solid {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Point m_center = new Point();
  // the viewable facets in drawing order, back to front
  private Facet[] m_drawOrder = new Facet[0];

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public Area() {
    super(2);
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Area does not provide copy contructor support, copy methods also are not supported
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  // the view distance is the distance of the center; the viewable facets are sorted back to front
  public void calculateViewDistance(DC dc, short wDrawOrderType) {
    m_fDistance = dc.viewDistance(m_center.x, m_center.y, m_center.z);
    int nViewable = 0;
    Facet[] facets = new Facet[getFacetCount()];
    final float[] distances = new float[facets.length];
    for (int i = 0; i < facets.length; i++) {
      Facet facet = getFacet(i);
      if (facet.isViewable()) {
        facets[nViewable] = facet;
        distances[nViewable++] = facet.viewDistance(dc);
      }
    }
    // insertion sort by descending distance, which keeps equal distances in facet order
    for (int i = 1; i < nViewable; i++) {
      Facet facet = facets[i];
      float fDistance = distances[i];
      int j = i;
      for (; j > 0 && distances[j - 1] < fDistance; j--) {
        facets[j] = facets[j - 1];
        distances[j] = distances[j - 1];
      }
      facets[j] = facet;
      distances[j] = fDistance;
    }
    m_drawOrder = new Facet[nViewable];
    System.arraycopy(facets, 0, m_drawOrder, 0, nViewable);
  }

  public void drawPrimary(DC dc) {
    for (int i = 0; i < m_drawOrder.length; i++)
      m_drawOrder[i].draw(dc, m_paintInfo, true, true);
  }

  public void drawSecondary(DC dc) {
    for (int i = 0; i < m_drawOrder.length; i++)
      m_drawOrder[i].draw(dc, m_paintInfo, false, true);
  }

  public short getType() {
    return eArea;
  }

  // sets the area to the outline of the first nPoints points, x and y, extruded over the depth of
  // the block
  public void set(DC dc, Point[] points, int nPoints, Block block) {
    float zMin = Math.min(block.getMin().z, block.getMax().z);
    float zMax = Math.max(block.getMin().z, block.getMax().z);
    setFacetCount(2 + nPoints);

    // the sign of the outline's area tells its turning direction
    float fArea = 0;
    float sumX = 0, sumY = 0;
    for (int k = 0; k < nPoints; k++) {
      Point a = points[k], b = points[(k + 1) % nPoints];
      fArea += a.x * b.y - b.x * a.y;
      sumX += a.x;
      sumY += a.y;
    }
    float fTurn = fArea < 0 ? -1 : 1;
    if (nPoints > 0)
      m_center.set(sumX / nPoints, sumY / nPoints, (zMin + zMax) / 2);

    Facet front = getFacet(0), back = getFacet(1);
    front.setVertexCount(nPoints);
    back.setVertexCount(nPoints);
    for (int k = 0; k < nPoints; k++) {
      front.setVertex(k, points[k].x, points[k].y, zMax);
      back.setVertex(k, points[k].x, points[k].y, zMin);
    }
    orient(front, 0, 0, 1);
    orient(back, 0, 0, -1);

    for (int k = 0; k < nPoints; k++) {
      Point a = points[k], b = points[(k + 1) % nPoints];
      Facet side = getFacet(2 + k);
      side.setVertexCount(4);
      side.setVertex(0, a.x, a.y, zMin);
      side.setVertex(1, b.x, b.y, zMin);
      side.setVertex(2, b.x, b.y, zMax);
      side.setVertex(3, a.x, a.y, zMax);
      // outward is to the right of the edge for a counter-clockwise outline
      orient(side, fTurn * (b.y - a.y), -fTurn * (b.x - a.x), 0);
    }
    toDevice(dc);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // computes the facet's normal turned along the given outward direction, which holds for a
  // concave outline where the solid's center does not
  private static void orient(Facet facet, float x, float y, float z) {
    Point inside = new Point();
    facet.getCenterPoint(inside);
    inside.set(inside.x - x, inside.y - y, inside.z - z);
    facet.computeNormal(inside, x, y, z);
  }

}
