package com.f1j.chart.threed;

import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Mouser;
import com.f1j.chart.PolarInfo;
import com.f1j.chart.threed.paint.Wedge;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;

public class DragPieSlice extends com.f1j.chart.DragPieSlice {
  private Wedge m_curWedge;
  private Wedge m_lastWedge = new Wedge();

  public DragPieSlice(Mouser mouser, DataPointInfo pointInfo) {
    super(mouser, pointInfo);
  }

  /**
   * Copies the polygons so the last position survives later translation of the current wedge.
   */
  public void copyCurrent() {
    m_lastWedge.copyFacetDevicePolygons(m_curWedge);
  }

  /**
   * Inverts the wedge polygons at the current location of the pie slice movement.
   */
  public void invertCurrent(DC dc) {
    // Each DC obtained here is released right after inverting.
    m_curWedge.invert(getDC(dc));
    releaseDC();
  }

  public void invertLast(DC dc) {
    m_lastWedge.invert(getDC(dc));
    releaseDC();
  }

  public boolean isNewPosition() {
    // Compares top polygons only.
    return !getLastPolygon().equals(getCurPolygon());
  }

  public void startDrag(int mouseX, int mouseY) {
    // m_curWedge stays null until this runs, and copyCurrent, invertCurrent, getCurPolygon and
    // translate all dereference it.
    m_curWedge = getCurWedge();
    super.startDrag(mouseX, mouseY);
  }

  protected Rectangle getCurBounds() {
    Rectangle polyBounds = super.getCurBounds();
    // Adds the pie depth so the bounds also cover the slice's side.
    polyBounds.height += getPieSeriesInfo3D().m_iHeight;
    return polyBounds;
  }

  protected Polygon getCurPolygon() {
    return m_curWedge.getTopDevicePolygon(true);
  }

  protected Polygon getLastPolygon() {
    return m_lastWedge.getTopDevicePolygon(true);
  }

  protected int getRadius() {
    return (int) PolarInfo.getRadius(m_centerX, m_centerY, m_xVal, m_yVal);
  }

  /**
   * Implements translating the wedge polygons of all facets for the current location of pie slice movement.
   */
  protected void translate(int dx, int dy) {
    m_curWedge.translateFacetDevicePolygons(dx, dy);
  }

  /**
   * Gets the current wedge for the dragging point.
   *
   * @return the current wedge for the dragging point
   */
  private Wedge getCurWedge() {
    return getPieSeriesInfo3D().getWedge(getLayoutIndex());
  }

  private com.f1j.chart.threed.paint.DC getDC(DC dc) {
    return getPlotInfo3D().initDC(dc);
  }

  private PieSeriesInfo getPieSeriesInfo3D() {
    return (PieSeriesInfo) getSeriesInfo();
  }

  private PlotInfo getPlotInfo3D() {
    return (PlotInfo) getSeriesInfo().getPlotInfo();
  }

  private void releaseDC() {
    getPlotInfo3D().releaseDC();
  }
}
