package com.f1j.chart.threed.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A box with six facets, whose ends may be tapered towards its length axis. The facets are named
 * by the world direction they face: front +z, back -z, left -x, right +x, top +y and bottom -y.
 * The top facet runs from its first vertex along x to vertex 1 and along z to vertex 3; the front
 * facet runs along x to vertex 1 and along y to vertex 3.
 */
public class Cube extends Solid {

  /*===========================================================================*/
  /* KONSTANTEN */
  /*===========================================================================*/

  // the corners of each facet as (x, y, z) selectors, 0 for the low and 1 for the high side
  private static final int[][][] FACET_CORNERS = {
      { { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 }, { 0, 1, 1 } }, // front
      { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 0, 1, 0 } }, // back
      { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 } }, // left
      { { 1, 0, 0 }, { 1, 0, 1 }, { 1, 1, 1 }, { 1, 1, 0 } }, // right
      { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 0, 0, 1 } }, // bottom
      { { 0, 1, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 0, 1, 1 } } }; // top
  // the outward direction of each facet
  private static final float[][] FACET_HINTS = { { 0, 0, 1 }, { 0, 0, -1 }, { -1, 0, 0 }, { 1, 0, 0 }, { 0, -1, 0 },
      { 0, 1, 0 } };
  private static final int FRONT = 0, BACK = 1, LEFT = 2, RIGHT = 3, BOTTOM = 4, TOP = 5;
  // facet index of each face: the sides around the length axis first, then the two ends
  private static final int[] VERTICAL_INDICES = { 0, 2, 3, 1, 4, 5 };
  private static final int[] HORIZONTAL_INDICES = { 0, 2, 4, 5, 3, 1 };

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private int[] m_indices = VERTICAL_INDICES;
  private Point m_center = new Point();
  private boolean m_bNoMaxCap, m_bNoMinCap;
  // the eight corners, indexed by x + 2y + 4z selectors
  private Point[] m_corners = new Point[8];

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public Cube() {
    super(6);
    for (int i = 0; i < 8; i++)
      m_corners[i] = new Point();
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Cube does not provide copy contructor support, copy methods also are not supported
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

  // draws the fill and outline of the facets that face the viewer
  public void drawPrimary(DC dc) {
    for (int i = 0, n = getFacetCount(); i < n; i++) {
      Facet facet = getFacet(i);
      if (facet.isViewable())
        facet.draw(dc, m_paintInfo, true, true);
    }
  }

  // draws the outline of the facets that face the viewer
  public void drawSecondary(DC dc) {
    for (int i = 0, n = getFacetCount(); i < n; i++) {
      Facet facet = getFacet(i);
      if (facet.isViewable())
        facet.draw(dc, m_paintInfo, false, true);
    }
  }

  public Facet getBackFacet() {
    return getFacet(m_indices[BACK]);
  }

  public Facet getBottomFacet() {
    return getFacet(m_indices[BOTTOM]);
  }

  public Facet getFrontFacet() {
    return getFacet(m_indices[FRONT]);
  }

  public Facet getLeftFacet() {
    return getFacet(m_indices[LEFT]);
  }

  public Facet getRightFacet() {
    return getFacet(m_indices[RIGHT]);
  }

  public Facet getTopFacet() {
    return getFacet(m_indices[TOP]);
  }

  public short getType() {
    return eCube;
  }

  // sets the box between the two corners
  public void set(DC dc, float x1, float x2, float y1, float y2, float z1, float z2) {
    set(dc, x1, x2, y1, y2, z1, z2, 1, 1, true, false, false);
  }

  // sets the box between the two corners; its length axis is y if bVertical and x otherwise. The
  // cross-section is scaled around the axis by fMaxRatio at the high end and by fMinRatio at the
  // low end. A cap that is left out is never viewable.
  public void set(DC dc, float x1, float x2, float y1, float y2, float z1, float z2, float fMaxRatio, float fMinRatio,
      boolean bVertical, boolean bNoMaxCap, boolean bNoMinCap) {
    float xMin = Math.min(x1, x2), xMax = Math.max(x1, x2);
    float yMin = Math.min(y1, y2), yMax = Math.max(y1, y2);
    float zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
    float cx = (xMin + xMax) / 2, cy = (yMin + yMax) / 2, cz = (zMin + zMax) / 2;
    float hx = (xMax - xMin) / 2, hy = (yMax - yMin) / 2, hz = (zMax - zMin) / 2;

    for (int i = 0; i < 8; i++) {
      int ix = i & 1, iy = (i >> 1) & 1, iz = (i >> 2) & 1;
      float sx = ix == 0 ? -1 : 1, sy = iy == 0 ? -1 : 1, sz = iz == 0 ? -1 : 1;
      if (bVertical) {
        float r = iy == 0 ? fMinRatio : fMaxRatio;
        m_corners[i].set(cx + sx * hx * r, iy == 0 ? yMin : yMax, cz + sz * hz * r);
      } else {
        float r = ix == 0 ? fMinRatio : fMaxRatio;
        m_corners[i].set(ix == 0 ? xMin : xMax, cy + sy * hy * r, cz + sz * hz * r);
      }
    }
    m_center.set(cx, cy, cz);
    m_indices = bVertical ? VERTICAL_INDICES : HORIZONTAL_INDICES;
    m_bNoMaxCap = bNoMaxCap;
    m_bNoMinCap = bNoMinCap;
    setFacets(dc);
  }

  // returns true if the solid is built along y
  public boolean isVertical() {
    return m_indices == VERTICAL_INDICES;
  }

  // projects the facets; left out caps stay hidden
  public void toDevice(DC dc) {
    super.toDevice(dc);
    if (m_bNoMaxCap)
      (isVertical() ? getTopFacet() : getRightFacet()).hide();
    if (m_bNoMinCap)
      (isVertical() ? getBottomFacet() : getLeftFacet()).hide();
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // returns the center of the box
  Point getCenter() {
    return m_center;
  }

  // sets the box to a tape section from (xa, ya) to (xb, yb), fThickness high and running from z1
  // to z2; its ends are the left and right facets and its surfaces the top and bottom ones
  void setSection(DC dc, float xa, float ya, float xb, float yb, float fThickness, float z1, float z2) {
    float zMin = Math.min(z1, z2), zMax = Math.max(z1, z2);
    float h = fThickness / 2;
    for (int i = 0; i < 8; i++) {
      int ix = i & 1, iy = (i >> 1) & 1, iz = (i >> 2) & 1;
      m_corners[i].set(ix == 0 ? xa : xb, (ix == 0 ? ya : yb) + (iy == 0 ? -h : h), iz == 0 ? zMin : zMax);
    }
    m_center.set((xa + xb) / 2, (ya + yb) / 2, (zMin + zMax) / 2);
    m_indices = HORIZONTAL_INDICES;
    m_bNoMaxCap = m_bNoMinCap = false;
    setFacets(dc);
  }

  // sets the facets from the corners, then projects them
  private void setFacets(DC dc) {
    setFacetCount(6);
    for (int nFace = 0; nFace < 6; nFace++) {
      Facet facet = getFacet(m_indices[nFace]);
      facet.setVertexCount(4);
      for (int v = 0; v < 4; v++) {
        int[] c = FACET_CORNERS[nFace][v];
        Point corner = m_corners[c[0] + 2 * c[1] + 4 * c[2]];
        facet.setVertex(v, corner.x, corner.y, corner.z);
      }
      float[] hint = FACET_HINTS[nFace];
      facet.computeNormal(m_center, hint[0], hint[1], hint[2]);
    }
    toDevice(dc);
  }

}
