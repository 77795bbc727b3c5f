/*
 * Handles category axes (types 0 and 2) in a 3D plot. Positions along the axis are measured from
 * its min or max vertex, reading y when the axis is vertical and x otherwise. The axis segment is
 * pinned to the point where the Y axis intersects it.
 */
package com.f1j.chart.threed;

import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Segment;

class CategoryAxisInfo extends SeriesAxisInfo {
  CategoryAxisInfo(AxisPlotInfo plotInfo) {
    super(plotInfo);
  }

  public boolean checkType(short axisType) {
    return axisType == 0 || axisType == 2;
  }

  public boolean isVerticalForTickLabelsForInit() {
    return m_axis.isVertical();
  }

  /**
   * Only the coordinate that runs along the axis is replaced by the division offset.
   */
  void adjustParallelPosition(Point p, float fDivisionOffset) {
    if (m_bVertical) {
      p.y = fDivisionOffset;
    } else {
      p.x = fDivisionOffset;
    }
  }

  /**
   * With parallel placement under perspective (horizontal axis only), ticks and labels switch
   * sides in rotation quadrants 3, 4, 7 and 8, and the axis is hidden when the floor is not
   * viewable. Without perspective it is hidden at negative elevation.
   */
  void afterWorldPosition(boolean bParallel) {
    if (bParallel) {
      if (isUsePerspective()) {
        assert !m_bVertical;
        if (computeVerticalForTickLabels()) {
          short rotationQuadrant = getRotationQuadrant(true);
          m_bTickSwitched = m_bLabelsSwitched = (rotationQuadrant == 3 || rotationQuadrant == 4 ||
              rotationQuadrant == 7 || rotationQuadrant == 8);
        }
        if (!m_axisPlotInfo.isFloorViewable()) {
          m_bVisible = false;
        }
      } else {
        if (getElevation() < 0) {
          m_bVisible = false;
        }
      }
    }

  }

  /**
   * Moves both ends onto the Y axis intersection, on x for a vertical axis and y otherwise, then
   * reprojects the segment to device space.
   */
  void checkIntersection(DC dc) {
    float fIntersection = m_axisPlotInfo.getYAxisInfo().getPointOfIntersection();
    Segment segment3d = getSegment3D();
    Point ptBegin = segment3d.getPoint1();
    Point ptEnd = segment3d.getPoint2();
    if (m_bVertical) {
      ptEnd.x = fIntersection;
      ptBegin.x = fIntersection;
    } else {
      ptEnd.y = fIntersection;
      ptBegin.y = fIntersection;
    }
    segment3d.toDevice(dc);
  }

  Point getGridVertex2(Facet backFacet, boolean bVertical) {
    return (bVertical || !m_bVertical) ? backFacet.getVertex(3) : backFacet.getVertex(1);
  }

  float getMax() {
    Point ptMax = getMaxVertex();
    return m_bVertical ? ptMax.y : ptMax.x;
  }

  float getMin() {
    Point ptMin = getMinVertex();
    return m_bVertical ? ptMin.y : ptMin.x;
  }

  /**
   * A reversed axis counts down from its max: with min 0, max 100 and offset 30, the result is 70
   * instead of 30.
   */
  float getPointOfDivision(double dCatValue) {
    float fOffset = getDivisionOffset(dCatValue);
    return m_bReversed ? getMax() - fOffset : getMin() + fOffset;
  }
}
