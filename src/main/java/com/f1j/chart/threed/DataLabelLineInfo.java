/*
 * Draws the leader line of a 3D data label with the plot's data-label line pen over its own
 * polyline points, and only in the primary pass. Copying and creating new instances throw
 * UnsupportedOperationException.
 */
package com.f1j.chart.threed;

import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.DrawOrderElement;
import com.f1j.impl.paint.Polyline;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class DataLabelLineInfo extends Polyline implements DrawOrderElement {
  private DataLabelInfo m_dataLabelInfo;

  DataLabelLineInfo(DataLabelInfo dataLabelInfo) {
    m_dataLabelInfo = dataLabelInfo;
  }

  public final Mutable newInstance(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public final void copy(Const obj, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  public void drawPrimary(DC dc) {
    com.f1j.impl.drawing.paint.DC dc2 = dc.getDC2();
    m_dataLabelInfo.getSeriesInfo().getPlotInfo().m_dataLabelLinesInfo.selectPen(dc2);
    dc2.polyLine(xpoints, ypoints, npoints);
  }

  public void drawSecondary(DC dc) {
    assert false;
  }

  public float getViewDistance() {
    // This is the most negative float, so no other element can report a smaller view distance.
    return -3.4028235E+38F;
  }
}
