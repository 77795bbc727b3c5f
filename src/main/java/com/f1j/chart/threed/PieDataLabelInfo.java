/*
 * Places the data label of one wedge in a 3D pie. layout projects the wedge's world-space centre
 * and rim point to device pixels through the DC and records the pie's axis lengths. It then either
 * lets the delegate auto-place the label and writes that back with view2Model, or maps the stored
 * model location to view with model2View. Last, it lays out the leader line. reset,
 * layout4PieBestFit and the line methods reuse the cached centre, rim point and the angle held by
 * the delegate, so they depend on layout having run first.
 */
package com.f1j.chart.threed;

import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Location;
import com.f1j.chart.Painter;
import com.f1j.chart.PieDataLabelInfoDelegate;
import com.f1j.chart.PolarInfo;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Wedge;
import com.f1j.impl.paint.Polyline;
import com.f1j.impl.paint.Rectangle;

public class PieDataLabelInfo extends DataLabelInfo {
  /**
   * Full projected axis lengths of the pie in pixels; the private getters halve them into radii.
   */
  private int m_majorAxisLength;
  private int m_minorAxisLength;

  private int m_deviceCenterX;

  private PieDataLabelInfoDelegate m_delegate = new PieDataLabelInfoDelegate(this);

  private int m_deviceCenterY;
  int m_iDevicePointX;
  int m_iDevicePointY;
  /**
   * Despite the name this is in world units: half the wedge box's x span, the radius used to find
   * the rim point.
   */
  float m_fDeviceRadius;

  public PieDataLabelInfo(Painter painter, DataPointInfo dataPointInfo) {
    super(painter, dataPointInfo);
  }


  protected boolean alwaysComputePercentCoordinates() {
    return true;
  }

  public boolean doInvalidateAfterOnScreenDrag() {
    return true;
  }

  public double getAngle() {
    return m_delegate.m_dAngle;
  }

  public int getPointX() {
    return m_iDevicePointX;
  }

  public int getPointY() {
    return m_iDevicePointY;
  }

  public float getViewDistance() {
    return Float.NEGATIVE_INFINITY;
  }

  public void layoutLine(int startingX, int startingY) {
    super.layoutLine(startingX, startingY);
    m_delegate.layoutLine(startingX, startingY, m_deviceCenterX, m_deviceCenterY, getMajorAxisRadius(), getMinorAxisRadius());
  }

  public void model2ViewXYOffset(Location location) {
    m_delegate.model2ViewXYOffset(location, m_deviceCenterX, m_deviceCenterY, m_minorAxisLength);
  }

  public void view2ModelXYOffset(Location location) {
    m_delegate.view2ModelXYOffset(location, m_deviceCenterX, m_deviceCenterY, m_minorAxisLength);
  }

  public void layout4PieBestFit(Rectangle bounds, boolean bIsRight) {
    // Both radii grow by the same margin, taken from the major axis: for major 300 and minor 120,
    // 150+20=170 and 60+20=80.
    int majorLength = getMajorAxisRadius() + m_majorAxisLength / 15;
    int minorLength = getMinorAxisRadius() + m_majorAxisLength / 15;

    x = (int) ((double) m_deviceCenterX + PolarInfo.getAdjacent(majorLength, m_delegate.m_dAngle));
    // Subtracting half the label height centres the label vertically on the offset point.
    y = (int) ((double) m_deviceCenterY + PolarInfo.getOpposite(minorLength, m_delegate.m_dAngle)) - halfHeight();

    // On the left side, the label's right edge sits on the point instead of its left edge.
    if (!bIsRight) {
      x -= width;
    }
  }

  public void layoutLine4BestFit(boolean bIsRight) {
    m_delegate.layoutLine4BestFit(m_iDevicePointX, m_iDevicePointY, bIsRight);
  }

  public void layoutLine4Stacked(boolean bIsRight, int iTop, int iBottom, Polyline obstacle) {
    m_delegate.layoutLine4Stacked(m_iDevicePointX, m_iDevicePointY, bIsRight, iTop, iBottom, ((PieSeriesInfo) m_dataPointInfo.m_seriesInfo).m_delegate, obstacle);
  }

  public void reset(Rectangle rect) {
    // Rebuilds the default outside position from the cached device values and the angle stored by
    // the last layout.
    PolarInfo.positionOutside(this, m_deviceCenterX, m_deviceCenterY, m_iDevicePointX, m_iDevicePointY, m_fDeviceRadius, m_delegate.m_dAngle, getMinorAxisRadius(), getMajorAxisRadius());

    if (isAutoLocation()) {
      m_delegate.layoutAuto(getCurrentPosition(), m_deviceCenterX, m_deviceCenterY, m_iDevicePointX, m_iDevicePointY);
      view2Model(false);
    } else {
      model2View();
    }

    layoutLine(m_iDevicePointX, m_iDevicePointY);
  }

  void layout(DC dc, Wedge wedge, double dRadStartAngle, float worldX1, float worldX2, float worldY1, float worldY2, float worldZ1, float worldZ2, int majorAxisLength,
    int minorAxisLength) {
    if (this.isVisible()) {
      m_majorAxisLength = majorAxisLength;
      m_minorAxisLength = minorAxisLength;

      m_fDeviceRadius = Math.abs(worldX2 - worldX1) / 2.0F;

      float worldCenterX = (worldX1 + worldX2) / 2.0F;
      float worldCenterZ = (worldZ1 + worldZ2) / 2.0F;

      boolean bTopQuadrant = PolarInfo.inTopQuadrant(dRadStartAngle);
      // Wedges starting in the top quadrant are anchored on the worldY2 plane, the others on
      // worldY1.
      float camouflagedY = bTopQuadrant ? worldY2 : worldY1;
      Point point = dc.toDevice(worldCenterX, camouflagedY, worldCenterZ);
      m_deviceCenterX = (int) point.x;
      m_deviceCenterY = (int) point.y;

      // Rim point in world x/z at the wedge's start angle; y stays on the chosen plane.
      float worldX = (float) (worldCenterX + PolarInfo.getAdjacent(m_fDeviceRadius, dRadStartAngle));
      float worldZ = (float) (worldCenterZ + PolarInfo.getOpposite(m_fDeviceRadius, dRadStartAngle));

      point = dc.toDevice(worldX, camouflagedY, worldZ);
      m_iDevicePointX = (int) point.x;
      m_iDevicePointY = (int) point.y;

      PolarInfo.positionOutside(this, m_deviceCenterX, m_deviceCenterY, m_iDevicePointX, m_iDevicePointY, m_fDeviceRadius, dRadStartAngle, getMinorAxisRadius(), getMajorAxisRadius());

      // The midpoint of the outside placement becomes the default location that the label falls
      // back to.
      m_iDefaultX = midX();
      m_iDefaultY = midY();

      if (isAutoLocation()) {
        short position = getCurrentPosition();
        // lower-half labels at positions 2 and 3 are anchored to the top face of the wedge
        if (!bTopQuadrant && (position == 2 || position == 3)) {
          // Re-projects centre and rim point onto the worldY2 plane, replacing the worldY1 values
          // used for the default.
          point = dc.toDevice(worldCenterX, worldY2, worldCenterZ);
          m_deviceCenterX = (int) point.x;
          m_deviceCenterY = (int) point.y;

          point = dc.toDevice(worldX, worldY2, worldZ);
          m_iDevicePointX = (int) point.x;
          m_iDevicePointY = (int) point.y;
        }

        m_delegate.layoutAuto(position, m_deviceCenterX, m_deviceCenterY, m_iDevicePointX, m_iDevicePointY);
        // Writing the auto position back to the model keeps model2View consistent with it on later
        // passes.
        view2Model(false);
      } else {
        model2View();
      }

      layoutLine(m_iDevicePointX, m_iDevicePointY);
      // The angle is stored only after the label and line are placed; reset, best-fit and line
      // layout read it later.
      m_delegate.m_dAngle = dRadStartAngle;
    }
  }


  private int getMajorAxisRadius() {
    return m_majorAxisLength / 2;
  }

  private int getMinorAxisRadius() {
    return m_minorAxisLength / 2;
  }

}
