/*
 * Lays out a 3D line series as a single Tape solid. layout projects each point into the plot's
 * shared AreaPoints buffer, builds a block, and sets the tape from it, giving one tape section
 * between each pair of consecutive points. Section i therefore belongs to point i+1, which is why
 * paint-info, selection and image-map lookups shift indices by one and point 0 has no polygon of
 * its own. initSolids sizes the tape to one section fewer than the number of points.
 */
package com.f1j.chart.threed;

import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Painter;
import com.f1j.chart.PlotValue;
import com.f1j.chart.PlotValues;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Series;
import com.f1j.chart.threed.paint.Cube;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.PaintInfo;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Solid;
import com.f1j.chart.threed.paint.Tape;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rgn;

class LineSeriesInfo extends AxisSeriesInfo {
  LineSeriesInfo(Painter painter) {
    super(painter);
  }

  public boolean checkType(Series series) {
    return series.getType() == 1;
  }

  public Polygon getImageMapPolygon(int nIndex) {
    return getTapeSection(nIndex).getFirstViewableDevicePolygon();
  }

  /**
   * One polygon per section, so 5 points give 4; the image map is therefore not per data point.
   */
  public int getImageMapPolygonCount() {
    return getSize() - 1;
  }

  public boolean isImageMapForDataPoints() {
    return false;
  }

  public void layout(DC dc) {
    AxisPlotInfo axisplotinfo = getAxisPlotInfo();
    AxisInfo xAxisInfo = getXAxisInfo();
    AxisInfo yAxisInfo = getYAxisInfo();
    PlotValues plotvalues = getPlotValues();
    AreaPoints pts = axisplotinfo.getAreaPoints();
    // The AreaPoints buffer belongs to the plot info and is reinitialised here for this series'
    // point count.
    pts.init(getSize(), false);
    Point globalpoint = pts.getZCoordinates();
    computeZCoordinates(globalpoint);
    boolean bVisibleLabels = false;
    for (int i = 0; i < getSize(); i++) {
      PlotValue plotvalue = plotvalues.getValue(i);
      float xPos = xAxisInfo.getPointOfValue(plotvalue.getXValue(), false);
      float yPos = yAxisInfo.getPointOfValue(plotvalue.getYValue(), false);
      pts.setPoint(i, xPos, yPos);
      // bVisibleLabels records whether any point's label was laid out, and finishLayoutAreaLabels
      // receives it after the tape has been placed.
      boolean bAddLabel = layoutAreaLabel(dc, globalpoint, xPos, yPos, i);
      bVisibleLabels |= bAddLabel;
    }

    pts.createBlock(false);
    Tape tape = getTape();
    tape.set(dc, pts.getPointArray(), pts.getBlock());
    tape.calculateViewDistance(dc, (short) 0);
    axisplotinfo.addToDrawOrder(tape);
    finishLayoutAreaLabels(tape, bVisibleLabels);
  }

  /**
   * The series has one solid, so pointIndex is 0. Every section that contains the click is
   * compared against the point that ends that section.
   */
  void checkSolidSelection(SelectionInfo selectioninfo, int pointIndex) {
    assert pointIndex == 0;
    for (int i = 0, cTapeSections = getTapeSectionCount(); i < cTapeSections; i++) {
      Cube tapeSection = getTapeSection(i);
      if (tapeSection.contains(selectioninfo.m_x, selectioninfo.m_y)) {
        compareGUISelection(selectioninfo, getPointInfoForSolidSelection(i));
      }
    }

  }

  Solid createSolid() {
    return new Tape();
  }

  int getNumSolidsPerSeries() {
    return 1;
  }

  PaintInfo getPaintInfo(int nSectionIndex) {
    return getTapeSection(nSectionIndex).getPaintInfo();
  }

  int getPaintInfoCount() {
    return getTapeSectionCount();
  }

  DataPointInfo getPointInfoForPaintInfo(int sectionIndex) {
    return getPointInfo(sectionIndex + 1);
  }

  DataPointInfo getPointInfoForSolidSelection(int nSectionIndex) {
    return getPointInfo(nSectionIndex + 1);
  }

  void initSolids() {
    super.initSolids();
    getTape().setSectionCount(getSize() - 1);
  }

  private Tape getTape() {
    return (Tape) getSolid(0);
  }

  private Cube getTapeSection(int nSectionIndex) {
    return getTape().getSection(nSectionIndex);
  }

  private int getTapeSectionCount() {
    return getTape().getSectionCount();
  }

  public void getSelectionRgn(Rgn rgn) {
    // Walks from the last point down to point 1; point 0 only starts the first section.
    for (int pointIndex = getSize(); pointIndex-- > 1; ) {
      getSelectionRgn4DataPoint(rgn, pointIndex);
    }
  }

  public void getSelectionRgn4DataPoint(Rgn rgn, int pointIndex) {
    // Point 0 contributes nothing, and point n uses section n-1, e.g. point 3 uses section 2.
    if (pointIndex > 0) {
      Polygon poly = getTapeSection(pointIndex - 1).getFirstViewableDevicePolygon();
      SelectionInfo.getSelRgn4Polygon(rgn, poly);
    }
  }
}
