package com.f1j.chart.threed.paint;

/**
 * A facet of a pie wedge. Each viewable facet of a wedge takes its own place in the draw order.
 */
public class WedgeFacet extends Facet implements DrawOrderElement {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private float m_fDistance;

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public WedgeFacet(Solid solid) {
    super(solid);
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // sets the view distance to that of the facet's center; nIndex is the facet's index in its
  // wedge, and of two facets at the same distance the one with the higher index is drawn later
  public void calculateViewDistance(DC dc, int nIndex) {
    float fDistance = viewDistance(dc);
    m_fDistance = fDistance - nIndex * Math.ulp(fDistance);
  }

  // draws the facet filled and outlined with its wedge's paint information
  public void drawPrimary(DC dc) {
    draw(dc, getSolid().getPaintInfo(), true, true);
  }

  // draws the facet's outline again
  public void drawSecondary(DC dc) {
    draw(dc, getSolid().getPaintInfo(), false, true);
  }

  public float getViewDistance() {
    return m_fDistance;
  }

}
