/*
 * Adapts a 2D data label to the 3D draw order. layoutCentered projects a world-space centre to
 * device coordinates and delegates to the 2D layout, and calculateViewDistance stores the depth
 * used for ordering. Drawing happens in the primary or the secondary pass, whichever the plot
 * info's flag selects, so each label is drawn once.
 */
package com.f1j.chart.threed;

import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Painter;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.DrawOrderElement;
import com.f1j.chart.threed.paint.Point;
import com.f1j.impl.paint.Polyline;

public class DataLabelInfo extends com.f1j.chart.DataLabelInfo implements DrawOrderElement {
  private float m_fDistance;

  public DataLabelInfo(Painter painter, DataPointInfo pointInfo) {
    super(painter, pointInfo);
  }

  public Polyline createPolyline() {
    return new DataLabelLineInfo(this);
  }

  public void calculateViewDistance(DC dc, float fXPos, float fYPos, float fZPos) {
    m_fDistance = dc.viewDistance(fXPos, fYPos, fZPos);
  }

  public void drawPrimary(DC dc) {
    if (!isDrawSecondary()) {
      super.draw(dc.getDC2());
    }
  }

  public void drawSecondary(DC dc) {
    if (isDrawSecondary()) {
      super.draw(dc.getDC2());
    }
  }

  public float getViewDistance() {
    return m_fDistance;
  }

  public void layoutCentered(DC dc, float fXCenter, float fYCenter, float fZCenter) {
    Point rotatedPoint = dc.toDevice(fXCenter, fYCenter, fZCenter);
    // The projected device coordinates are truncated to ints for the 2D layout.
    super.layoutCentered(dc.getDC2(), (int) rotatedPoint.x, (int) rotatedPoint.y);
  }

  void setViewDistance(float fDistance) {
    m_fDistance = fDistance;
  }

  DataLabelLineInfo getDataLabelLineInfo() {
    return (DataLabelLineInfo) m_polyline;
  }

  PlotInfo getPlotInfo3D() {
    return (PlotInfo) getSeriesInfo().getPlotInfo();
  }

  boolean isDrawSecondary() {
    return getPlotInfo3D().m_bDrawOrderedElementsSecondary;
  }
}
