package com.f1j.chart.threed.paint;

import com.f1j.impl.paint.Polygon;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.Obj;

/**
 * The base class for 3D chart solids. Most public methods are meant to be overridden. The base
 * versions assert false, and without assertions enabled they do nothing or return null.
 */
public abstract class Solid extends Obj implements DrawOrderElement {

  /*===========================================================================*/
  /* KONSTANTEN */
  /*===========================================================================*/

  // solid types
  public static final short eArea = 0;
  public static final short eCube = 1;
  public static final short eCylinder = 2;
  public static final short eSphere = 3;
  public static final short eWedge = 4;
  public static final short ePlane = 5;
  public static final short eTape = 6;

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  protected Array m_facets = new Array(Obj.class);
  /**
   * The sort key used by compare.
   */
  float m_fDistance;
  PaintInfo m_paintInfo;

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  Solid() {
    this(0);
  }

  /**
   * setFacetCount calls createFacet here, so an override of createFacet runs before the subclass's
   * own fields are initialized.
   */
  Solid(int nFacets) {
    super();
    setFacetCount(nFacets);
    m_paintInfo = new PaintInfo();
  }

  /*===========================================================================*/
  /* NICHT IMPLEMENTIERTE ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  public abstract short getType();

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // copies all facet polygons from the passed wedge
  public void copyFacetDevicePolygons(Wedge wedge) {
    // Resized first so that facet indices match the wedge. Only device polygons are copied.
    setFacetCount(wedge.getFacetCount());
    for (int i = 0; i < wedge.getFacetCount(); i++) {
      getFacet(i).copyDevicePolygon(wedge.getFacet(i));
    }
  }

  // calculates the view distance of the solid; overridden by subtypes
  public void calculateViewDistance(DC dc, short wDrawOrderType) {
    assert false;
  }

  // orders solids by descending view distance
  public int compare(Const p1) {
    // A larger distance sorts first. p1 must be a Solid. A NaN distance compares as equal to
    // everything.
    double dOtherDistance = ((Solid) p1).m_fDistance;
    if (m_fDistance < dOtherDistance)
      return 1;
    if (m_fDistance > dOtherDistance)
      return -1;
    return 0;
  }

  // returns true if any facet contains the point
  public boolean contains(int x, int y) {
    for (int i = 0, nCount = getFacetCount(); i < nCount; ++i) {
      if (getFacet(i).contains(x, y))
        return true;
    }
    return false;
  }

  // virtual function that is overridden by each specific subtype
  // draws the solid
  public void drawPrimary(DC dc) {
    assert false;
  }

  // virtual function that is overridden by each specific subtype
  // draws the selection points
  public void drawSecondary(DC dc) {
    assert false;
  }

  public Facet getBackFacet() {
    assert false;
    return null;
  }

  public Polygon getBackDevicePolygon(boolean bForceToView) {
    // The base getBackFacet returns null, so this throws unless a subtype overrides it.
    // bForceToView is ignored here and in the other facet accessors.
    return getBackFacet().getDevicePolygon();
  }

  public Facet getBottomFacet() {
    assert false;
    return null;
  }

  // returns null if there is no bottom facet
  public Polygon getBottomDevicePolygon(boolean bForceToView) {
    // Only top and bottom allow a missing facet. The front, back, left and right accessors do not
    // check for null.
    Facet facet = getBottomFacet();
    if (facet == null)
      return null;
    return facet.getDevicePolygon();
  }

  // returns the requested face
  public Facet getFacet(int nIndex) {
    return (Facet) m_facets.getObject(nIndex);
  }

  // returns the number of faces
  public int getFacetCount() {
    return m_facets.getSize();
  }

  // returns the device polygon of the first facet that can be viewed
  public Polygon getFirstViewableDevicePolygon() {
    Facet facet;
    int nFacets = getFacetCount();

    for (int i = 0; i < nFacets; i++) {
      facet = getFacet(i);
      if (facet.isViewable())
        return facet.getDevicePolygon();
    }

    // Returns null when no facet is viewable.
    assert false;
    return null;
  }

  public Facet getFrontFacet() {
    assert false;
    return null;
  }

  public Polygon getFrontDevicePolygon(boolean bForceToView) {
    return getFrontFacet().getDevicePolygon();
  }

  public Facet getLeftFacet() {
    assert false;
    return null;
  }

  public Polygon getLeftDevicePolygon(boolean bForceToView) {
    return getLeftFacet().getDevicePolygon();
  }

  // returns the paint information for the solid
  public PaintInfo getPaintInfo() {
    return m_paintInfo;
  }

  public Facet getRightFacet() {
    assert false;
    return null;
  }

  public Polygon getRightDevicePolygon(boolean bForceToView) {
    return getRightFacet().getDevicePolygon();
  }

  public Facet getTopFacet() {
    assert false;
    return null;
  }

  // returns null if there is no top facet
  public Polygon getTopDevicePolygon(boolean bForceToView) {
    Facet facet = getTopFacet();
    if (facet == null)
      return null;
    return facet.getDevicePolygon();
  }

  // returns the z distance from the origin
  public float getViewDistance() {
    return m_fDistance;
  }

  // virtual function that is overridden by each specific subtype
  // sets the booleans to decide the visibility of the surfaces
  public void set(DC dc, float x1, float x2, float y1, float y2, float z1, float z2, float fMaxRatio, float fMinRatio,
      boolean bVertical, boolean bNoMaxCap, boolean bNoMinCap) {
    assert false;
  }

  // sets the number of faces
  public void setFacetCount(int n) {
    // Growing adds new facets only in the new slots and keeps the existing ones. Shrinking drops
    // the trailing facets.
    int nCurrent = getFacetCount();
    if (nCurrent != n) {
      m_facets.setSize(n, true);
      for (int i = nCurrent; i < n; ++i) {
        m_facets.setObject(i, createFacet());
      }
    }
  }

  // calculates the device polygons for the solid
  public void toDevice(DC dc) {
    int nFacetCount = getFacetCount();
    for (int i = 0; i < nFacetCount; ++i) {
      getFacet(i).toDevice(dc);
    }
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  Facet createFacet() {
    // Subtypes may override this to supply their own facet type.
    return new Facet(this);
  }

  Facet getCheckPointFacet(Facet backFacet) {
    // By default the check-point facet is the back facet itself.
    return backFacet;
  }

}
