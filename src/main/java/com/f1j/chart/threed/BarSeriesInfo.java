/*
 * Lays out one series of a 3D bar chart: layout walks the plot values, maps each one through the X
 * and Y axis infos to a box in world coordinates, and shapes one solid per point (a Cube, or a
 * Cylinder when the series asks for one). Each solid and its visible data label are added to the
 * plot's draw order. checkType keeps the series only while its type and cylinder flag still match
 * the solids already built. Selection regions and image-map polygons come from each solid's front
 * or rotated device polygon.
 */
package com.f1j.chart.threed;

import com.f1j.chart.BarDataPointInfo;
import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Painter;
import com.f1j.chart.PlotGroup;
import com.f1j.chart.PlotValue;
import com.f1j.chart.PlotValues;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Series;
import com.f1j.chart.threed.paint.Cube;
import com.f1j.chart.threed.paint.Cylinder;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Solid;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rgn;

class BarSeriesInfo extends AxisSeriesInfo {
  BarSeriesInfo(Painter painter) {
    super(painter);
  }

  /**
   * Accepts only series types 0 and 4. Once solids exist, solid 0's type must also match the
   * series shape (2 for cylinder, 1 for cube), so a series that switches shape returns false.
   */
  public boolean checkType(Series series) {
    short type = series.getType();
    if (!(type == 4 || type == 0)) {
      return false;
    }
    if (getSolidCount() == 0) {
      return true;
    }
    return getSolid(0).getType() == (series.isCylinder() ? 2 : 1);
  }

  public DataPointInfo createDataPointInfo() {
    return new BarDataPointInfo(this);
  }

  /**
   * The index is a point index, because layout builds one solid per point.
   */
  public Polygon getImageMapPolygon(int nIndex) {
    return getSolid(nIndex).getFrontDevicePolygon(true);
  }

  public void layout(DC dc) {
    AxisPlotInfo axisplotinfo = getAxisPlotInfo();
    AxisInfo xAxisInfo = getXAxisInfo();
    AxisInfo yAxisInfo = getYAxisInfo();
    PlotGroup plotgroup = getPlotGroup();
    PlotValues plotvalues = getPlotValues();
    boolean bXReversed = xAxisInfo.m_bReversed;
    boolean bClustered = axisplotinfo.m_bClustered;
    boolean bStack = plotgroup.doStack();
    boolean bVertical = axisplotinfo.m_bVertical;
    boolean bMidPointCategories = getChart().isXValueScale();
    // With clustering, each category is split into one slot per plottable series and slotIndex is
    // this series' slot. Without it, there is one slot at position 0.
    int slotCount = bClustered ? plotgroup.getPlottableSeriesCount() : 1;
    int slotIndex = bClustered ? m_series.getPlottablePlotGroupIndex() : 0;
    // Both ratios are percentages turned into fractions, e.g. 150 becomes 1.5.
    float gapRatio = plotgroup.getXGapRatio() / 100F;
    float topRatio = m_series.getTopRatio() / 100F;
    int numSides = m_series.getNumSides();
    Point globalpoint = axisplotinfo.getGlobalPoint();
    computeZCoordinates(globalpoint);
    float zMin = globalpoint.x;
    // the global point is reused by the label layout, so keep the depth values here
    float zMax = globalpoint.y;
    for (int pointindex = 0; pointindex < getSize(); pointindex++) {
      PlotValue plotvalue = plotvalues.getValue(pointindex);
      double xValue = plotvalue.getXValue();
      double yValue = plotvalue.getYValue();
      // The bar spans from the device position of the point's extra value to that of its Y value.
      // bottom and top are sorted so the box is never inverted, and bReverseLayout records that
      // the base lies above the value, which later flips the taper and the label facet.
      float yBase = yAxisInfo.getPointOfValue(plotvalue.getExtraValue(), false);
      float yPos = yAxisInfo.getPointOfValue(yValue, false);
      float bottom = Math.min(yBase, yPos);
      float top = Math.max(yBase, yPos);
      boolean bReverseLayout = yBase > yPos;
      getBarPointInfo(pointindex).m_bReverseLayout = bReverseLayout;
      boolean bNoCap = false;
      float left;
      float right;
      // left and right always hold the horizontal extent, so for horizontal bars the Y span moves
      // into them and the X position moves into bottom and top. On a value-scale X axis the bar
      // has no width along X.
      if (bMidPointCategories) {
        float pointOfValue = xAxisInfo.getPointOfValue(xValue, false);
        if (bVertical) {
          left = pointOfValue;
          right = pointOfValue;
        } else {
          left = bottom;
          right = top;
          bottom = pointOfValue;
          top = pointOfValue;
        }
      } else {
        float pointOfDivision = xAxisInfo.getPointOfDivision(xValue);
        float lengthOfDivision = xAxisInfo.getLengthOfDivision(xValue);
        // Example: division length 100, 3 slots and gap ratio 0.5 give barWidth 100/3.5 ≈ 28.57.
        // The slots fill 85.71, which leaves 7.14 on each side, so slot 1 starts at 7.14 + 28.57 =
        // 35.71. On a reversed X axis the same offset is measured back from the division point.
        float barWidth = lengthOfDivision / (slotCount + gapRatio);
        float barOffset = (lengthOfDivision - barWidth * (float) slotCount) / 2.0F + (float) slotIndex * barWidth;
        float barStart = bXReversed ? pointOfDivision - barOffset - barWidth : pointOfDivision + barOffset;
        if (bVertical) {
          left = barStart;
          right = barStart + barWidth;
        } else {
          left = bottom;
          right = top;
          bottom = barStart;
          top = barStart + barWidth;
        }
      }
      Solid solid = getSolid(pointindex);
      // numSides side facets plus the top and bottom caps, and each cap is a polygon with numSides
      // vertices.
      solid.setFacetCount(numSides + 2);
      solid.getBottomFacet().setVertexCount(numSides);
      solid.getTopFacet().setVertexCount(numSides);
      // The taper ratio goes to the value end of the bar: to the top normally, and to the bottom
      // when the layout is reversed. Both cap flags are passed as false.
      solid.set(dc, left, right, bottom, top, zMax, zMin, bReverseLayout ? 1.0F : topRatio, bReverseLayout ? topRatio : 1.0F, bVertical, bNoCap, bNoCap);
      solid.calculateViewDistance(dc, (short) 0);
      axisplotinfo.addToDrawOrder(solid);
      layoutLabel(dc, pointindex, bReverseLayout, bStack, bClustered, bVertical);
    }

  }

  Solid createSolid() {
    return (m_series.isCylinder() ? new Cylinder() : new Cube());
  }

  BarDataPointInfo getBarPointInfo(int pointIndex) {
    return (BarDataPointInfo) getPointInfo(pointIndex);
  }

  /**
   * A Cylinder (type 2) holds a Cube, and labels are placed using that cube's facets for both
   * shapes.
   */
  private Cube getCube(int index) {
    Solid solid = getSolid(index);
    if (solid.getType() == 2) {
      solid = ((Cylinder) solid).getCube();
    }
    return (Cube) solid;
  }

  /**
   * The label is centred on the projected centre of bottomFacet, and its view distance comes from
   * centerFacet's centre. Perspective applies only to vertical bars: stacked bars use the rotation
   * facet for both roles. Clustered bars without perspective use the value-end facet plus the
   * front facet, and all other cases use the front facet alone.
   */
  private void layoutLabel(DC dc, int pointIndex, boolean bReverseLayout, boolean bStack, boolean bClustered, boolean bVertical) {
    DataLabelInfo label = getPointLabelInfo3D(pointIndex);
    if (label.isVisible()) {
      Cube cube = getCube(pointIndex);
      Facet bottomFacet;
      Facet centerFacet;
      if (isUsePerspective()) {
        assert bVertical;
        if (bStack) {
          bottomFacet = getRotationFacet90(cube);
          centerFacet = bottomFacet;
        } else {
          // A negative elevation swaps the caps, so an upright bar is labelled on its bottom cap
          // and a reversed bar on its top cap.
          if (getElevation() < 0) {
            bottomFacet = bReverseLayout ? cube.getTopFacet() : cube.getBottomFacet();
          } else {
            bottomFacet = bReverseLayout ? cube.getBottomFacet() : cube.getTopFacet();
          }
          centerFacet = getRotationFacet90(cube);
        }
      } else if (bClustered) {
        if (bVertical) {
          bottomFacet = bReverseLayout ? cube.getBottomFacet() : cube.getTopFacet();
        } else {
          bottomFacet = bReverseLayout ? cube.getLeftFacet() : cube.getRightFacet();
        }
        centerFacet = cube.getFrontFacet();
      } else {
        bottomFacet = cube.getFrontFacet();
        centerFacet = bottomFacet;
      }
      AxisPlotInfo plotInfo = getAxisPlotInfo();
      // The shared global point is scratch space: it is filled with one facet centre for
      // placement, then overwritten with the other for distance, so the order of these calls
      // matters.
      Point globalPoint = plotInfo.getGlobalPoint();
      bottomFacet.getCenterPoint(globalPoint);
      label.layoutCentered(dc, globalPoint.x, globalPoint.y, globalPoint.z);
      centerFacet.getCenterPoint(globalPoint);
      label.calculateViewDistance(dc, globalPoint.x, globalPoint.y, globalPoint.z);
      plotInfo.addToDrawOrder(label);
    }

  }

  public void getSelectionRgn(Rgn rgn) {
    for (int pointIndex = getSolidCount(); pointIndex-- > 0; ) {
      getSelectionRgn4DataPoint(rgn, pointIndex);
    }
  }

  public void getSelectionRgn4DataPoint(Rgn rgn, int pointIndex) {
    Polygon poly = null;
    Solid solid = getSolid(pointIndex);
    // Under perspective the elevation polygon (bounds -15 and 15) is tried first. When it is null,
    // cylinders fall back to the front polygon and cubes to the rotation polygon.
    if (isUsePerspective()) {
      poly = getElevationPolygon(solid, -15, 15);
      if (poly == null) {
        if (solid.getType() == 2) {
          poly = solid.getFrontDevicePolygon(true);
        } else {
          poly = getRotationPolygon90(solid);
        }
      }
    } else {
      poly = solid.getFrontDevicePolygon(true);

    }
    SelectionInfo.getSelRgn4Polygon(rgn, poly);
  }
}
