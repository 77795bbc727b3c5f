package com.f1j.chart.threed.paint;

import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The ribbon of a 3D line: one section, a thin sheared box, between each two neighbouring points.
 * The tape has no facets of its own; its sections draw themselves back to front.
 */
public class Tape extends Solid {

  /*===========================================================================*/
  /* KONSTANTEN */
  /*===========================================================================*/

  // the ribbon's thickness as a share of its depth
  private static final float THICKNESS = 0.125f;

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Array m_sections = new Array(Cube.class);
  private Point m_center = new Point();
  // the sections in drawing order, back to front
  private Cube[] m_drawOrder = new Cube[0];

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // thus Tape does not provide copy contructor support, copy methods also are not supported
  public Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  // the view distance is the distance of the center; the sections are sorted back to front
  public void calculateViewDistance(DC dc, short wDrawOrderType) {
    m_fDistance = dc.viewDistance(m_center.x, m_center.y, m_center.z);
    int n = getSectionCount();
    m_drawOrder = new Cube[n];
    for (int i = 0; i < n; i++) {
      Cube section = getSection(i);
      section.calculateViewDistance(dc, wDrawOrderType);
      m_drawOrder[i] = section;
    }
    java.util.Arrays.sort(m_drawOrder, new java.util.Comparator<Cube>() {
      public int compare(Cube a, Cube b) {
        return Float.compare(b.getViewDistance(), a.getViewDistance());
      }
    });
  }

  // returns true if any section contains the point
  public boolean contains(int x, int y) {
    for (int i = 0, n = getSectionCount(); i < n; i++) {
      if (getSection(i).contains(x, y))
        return true;
    }
    return false;
  }

  public void drawPrimary(DC dc) {
    for (int i = 0; i < m_drawOrder.length; i++)
      m_drawOrder[i].drawPrimary(dc);
  }

  public void drawSecondary(DC dc) {
    for (int i = 0; i < m_drawOrder.length; i++)
      m_drawOrder[i].drawSecondary(dc);
  }

  public Cube getSection(int nIndex) {
    return (Cube) m_sections.getObject(nIndex);
  }

  public int getSectionCount() {
    return m_sections.getSize();
  }

  // returns the thickness of a tape of the given depth
  public static float getThickness(float fDepth) {
    return fDepth * THICKNESS;
  }

  public short getType() {
    return eTape;
  }

  // sets the sections between the points, which must be one more than the sections; x and y come
  // from the points, the depth from the block
  public void set(DC dc, Point[] points, Block block) {
    float zMin = block.getMin().z, zMax = block.getMax().z;
    float fThickness = getThickness(Math.abs(zMax - zMin));
    for (int i = 0, n = getSectionCount(); i < n; i++) {
      Point a = points[i], b = points[i + 1];
      getSection(i).setSection(dc, a.x, a.y, b.x, b.y, fThickness, zMin, zMax);
    }
    Point min = block.getMin(), max = block.getMax();
    m_center.mid(min, max);
  }

  // sets the number of sections, keeping the existing ones
  public void setSectionCount(int n) {
    n = Math.max(0, n);
    int nCurrent = getSectionCount();
    if (nCurrent != n) {
      m_sections.setSize(n, true);
      for (int i = nCurrent; i < n; ++i)
        m_sections.setObject(i, new Cube());
    }
  }

  // projects the sections
  public void toDevice(DC dc) {
    for (int i = 0, n = getSectionCount(); i < n; i++)
      getSection(i).toDevice(dc);
  }

}
