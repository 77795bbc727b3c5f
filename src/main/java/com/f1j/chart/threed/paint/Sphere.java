package com.f1j.chart.threed.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class Sphere extends Solid {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  // facet reused for each region of the sphere
  private Facet m_reg;
  // stores the points obtained from the trig calculation facet
  private Facet m_trig;

  /*===========================================================================*/
  /* KONSTRUKTOR */
  /*===========================================================================*/

  public Sphere() {
    // 48 corners around the circle. drawPrimary turns the first half into latitude bands of 7.5°
    // each.
    setTrig(48);
  }

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Sphere does not provide copy contructor support, copy methods also are not supported
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  // calculates the view distance of the sphere
  public void calculateViewDistance(DC dc) {
    // This overloads calculateViewDistance and does not override Solid.calculateViewDistance(DC,
    // short), so calls that pass a draw order type reach the base version.
    assert false;
  }

  // draws the solid
  public void drawPrimary(DC dc) {
    // m_trig vertices are read as (cos, sin) pairs. Per band, x gives the height z and y gives the
    // ring radius. Band y runs from angle y·7.5° to (y+1)·7.5°, so the last band ends at z = -1.
    int nCorners = m_trig.getVertexCount();
    Point ptF, ptL;
    float fT1, fT2, fR1, fR2;

    // build the regions band by band; the first band is a fan of triangles
    for (int y = 0; y < nCorners / 2; ++y) {
      // The first band starts at the pole, where the radius sin 0 is 0, so its regions are
      // triangles meeting at (0,0,1).
      m_reg.setVertexCount((y == 0) ? 3 : 4);
      ptF = m_trig.getVertex(y);
      ptL = m_trig.getVertex(y + 1);
      fT1 = ptF.x;
      fR1 = ptF.y;
      fT2 = ptL.x;
      fR2 = ptL.y;
      for (int x = 0; x < nCorners; ++x) {
        // Wraps the last corner back to 0 to close each ring.
        int nP = (x + 1) % nCorners;
        ptF = m_trig.getVertex(nP);
        ptL = m_trig.getVertex(x);
        if (y == 0) {
          m_reg.setVertex(0, 0, 0, 1);
          m_reg.setVertex(1, fR2 * ptL.x, fR2 * ptL.y, fT2);
          m_reg.setVertex(2, fR2 * ptF.x, fR2 * ptF.y, fT2);
        } else {
          m_reg.setVertex(0, fR1 * ptF.x, fR1 * ptF.y, fT1);
          m_reg.setVertex(1, fR1 * ptL.x, fR1 * ptL.y, fT1);
          m_reg.setVertex(2, fR2 * ptL.x, fR2 * ptL.y, fT2);
          m_reg.setVertex(3, fR2 * ptF.x, fR2 * ptF.y, fT2);
        }
        // the unit sphere is centred on the origin; only regions facing the viewer are drawn
        m_reg.computeNormal(new Point(), 0, 0, 0);
        m_reg.toDevice(dc);
        if (m_reg.isViewable())
          m_reg.draw(dc, m_paintInfo, true, false);
      }
    }
    dc.getTransform().popMatrix();
  }

  public short getType() {
    return eSphere;
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // calculates the points of a unit circle with the given number of corners
  private void setTrig(int nFacets) {
    float fX, fY;
    int i;

    // m_reg starts without vertices. Its count is set for each band.
    m_reg = new Facet(this);
    m_trig = new Facet(this, nFacets);
    for (i = 0; i < nFacets; i++) {
      // Angle = 2π·i/n. Example: i = 12 of 48 gives π/2, so (0, 1).
      double X = 2 * i * 3.141592653589793 / nFacets;
      fX = (float) Math.cos(X);
      fY = (float) Math.sin(X);
      m_trig.setVertex(i, fX, fY, 0);
    }
  }

}
