/*
 * Lays out and draws a 3D pie plot. checkType accepts type 6 only when the chart is
 * three-dimensional, and series of that type are PieSeriesInfo. init sets the view rotation from
 * the elevation and the lighting. layoutElements then sizes a flat world box, loads a fresh
 * rotation matrix, lets the delegate tile the pies and lays out the series.
 */
package com.f1j.chart.threed;

import com.f1j.chart.Painter;
import com.f1j.chart.PiePlotInfoDelegate;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Threed;
import com.f1j.chart.threed.paint.Block;
import com.f1j.chart.threed.paint.Transform;
import com.f1j.impl.drawing.paint.DC;

public class PiePlotInfo extends PlotInfo {

  PiePlotInfoDelegate m_delegate = new PiePlotInfoDelegate(this);

  public PiePlotInfo(Painter painter) {
    super(painter);
  }

  public boolean checkType(short nType) {
    return 6 == nType && do3Dimensional();
  }

  public com.f1j.chart.SeriesInfo createSeriesInfo(short nType) {
    assert(6 == nType);
    com.f1j.chart.SeriesInfo seriesInfo = new PieSeriesInfo(m_painter);
    return seriesInfo;
  }

  public void init() {
    super.init();

    m_bDrawOrderedElementsSecondary = false;

    Threed threed = getThreed();
    int elevation = threed.getElevation();

    Transform transform = getTransform();
    transform.init(0, elevation, false, m_bVertical, false);

    float ambientness = 0.35f;
    // Steep views get more ambient light: elevation 70 gives 0.6, elevation 30 keeps 0.35.
    if (elevation > 60) {
      ambientness = 0.6f;
    }
    
    getLight().setLightSource(0, 0.0f, 1.0f, ambientness, 1.0f);

    m_delegate.init();
  }

  public boolean isPaintable() {
    return m_delegate.isPaintable();
  }


  public void preLayoutAutoLast(DC dc) {
    m_delegate.preLayoutAutoLast();
  }

  public int getSize() {
    int iSize = super.getSize();
    // When the delegate allows only one pie, a size of 2 or more collapses to 1; sizes 0 and 1
    // pass through.
    return (!m_delegate.allowsMultiplePies() && iSize >= 2) ? 1 : iSize;
  }

  protected void drawElements(com.f1j.chart.threed.paint.DC dc, SelectionInfo selection) {
    drawOrderedElements(dc, selection);
  }

  protected void layoutElements(com.f1j.chart.threed.paint.DC dc) {
    setWorld(dc);
    setTransform();
    m_delegate.tile();
    layoutSeries(dc);
  }

  private void setTransform() {
    Transform transform = getTransform();
    // Clearing before the push stops repeated layouts from stacking rotation matrices.
    transform.clearModelStack();
    transform.calcRotationMatrix();
    transform.pushRotationMatrix();
  }

  private void setWorld(com.f1j.chart.threed.paint.DC dc) {
    
    Threed threed = getThreed();
    float x = 0.5f;
    // Height ratio is a percentage: 100 gives half-height 0.065, so the world is 1 × 0.13 × 1, and
    // 200 doubles the thickness.
    float y = 0.065f * (threed.getHeightRatio() / 100.0f);
    float z = 0.5f;
    
    Block world = getWorld();
    world.setMin(-x, -y, -z);
    world.setMax(x, y, z);

    setWorldCube(dc);
  }
}
