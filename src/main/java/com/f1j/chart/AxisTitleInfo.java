package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Size;

/**
 * Layout, hit-testing and drawing of the title of an axis. An automatic title is centred on the
 * axis, beyond its labels; a moved title keeps its offset from there in chart units.
 */
public class AxisTitleInfo extends TitleInfo
{
  public AxisInfoBase m_axisInfo;

  public AxisTitleInfo(final AxisInfoBase axisInfo)
  {
    super(axisInfo.m_painter);
    m_axisInfo = axisInfo;
  }

  Title getTitle()
  {
    return m_axisInfo.m_axis.getTitle();
  }

  public boolean isVisible()
  {
    return m_axisInfo.m_bVisible && getTitle().isVisible();
  }

  protected int getAxisLength()
  {
    return Math.abs(m_axisInfo.getLength2D());
  }

  /**
   * Along the axis the title gets the axis length, across it a fifth of the inner size.
   */
  public void calculateMaxSize(final DC dc, final Size size)
  {
    final Point inner = m_painter.getGlobalPoint();
    m_painter.getInnerSize(inner);
    if (m_axisInfo.m_bVerticalForTickLabels)
    {
      size.cx = inner.x / 5;
      size.cy = Math.max(getAxisLength(), m_painter.m_iY360);
    }
    else
    {
      size.cx = Math.max(getAxisLength(), m_painter.m_iX360);
      size.cy = inner.y / 5;
    }
    m_painter.releaseGlobalPoint();
  }

  /**
   * The gap between the axis and the title: the labels' offset from the axis.
   */
  public int getOffsetFromLabels(final DC dc)
  {
    return m_axisInfo.getLabelOffset(dc);
  }

  /**
   * Sizes the title before the axes are laid out, so the plot can leave room for it.
   */
  public void preLayout(final DC dc)
  {
    if (isVisible())
    {
      final Size size = m_painter.getGlobalSize();
      calculateMaxSize(dc, size);
      sizeLabel(dc, size.cx, size.cy, getFontHeightLayout(), false, true);
      m_painter.releaseGlobalSize();
    }
  }

  /**
   * Sizes the title and centres it on its axis beyond the labels, on the side of the ticks.
   */
  public void layoutWithCurrentFonts(final DC dc)
  {
    preLayout(dc);
    placeAtAxis(dc);
  }

  private void placeAtAxis(final DC dc)
  {
    final Point anchor = m_painter.getGlobalPoint();
    m_axisInfo.getTitleCoordinates(dc, anchor);
    if (m_axisInfo.m_bVerticalForTickLabels)
    {
      x = m_axisInfo.m_bTickSwitched ? anchor.x : anchor.x - width;
      y = anchor.y - halfHeight();
    }
    else
    {
      x = anchor.x - halfWidth();
      y = m_axisInfo.m_bTickSwitched ? anchor.y - height : anchor.y;
    }
    m_painter.releaseGlobalPoint();
    m_iDefaultX = x - m_painter.x;
    m_iDefaultY = y - m_painter.y;
    final Location location = getModelLocation();
    if (location.isUseOffset() && !location.isAutoLocation())
      model2ViewXYOffset(location);
  }

  /**
   * Lays the title out again within the length of its axis, after it overlapped another.
   */
  public void fitToAxis(final DC dc)
  {
    final Size size = m_painter.getGlobalSize();
    calculateMaxSize(dc, size);
    if (m_axisInfo.m_bVerticalForTickLabels)
      size.cy = Math.min(size.cy, getAxisLength());
    else
      size.cx = Math.min(size.cx, getAxisLength());
    sizeLabel(dc, size.cx, size.cy, getFontHeightLayout(), false, true);
    m_painter.releaseGlobalSize();
    placeAtAxis(dc);
  }

  /**
   * Moves the title along its axis out of what it overlaps: a title of a vertical axis down, one
   * of a horizontal axis to the left.
   */
  public void fitToOffset(final DC dc, final Point clearance)
  {
    if (m_axisInfo.m_bVerticalForTickLabels)
      y += clearance.y;
    else
      x -= clearance.x;
    m_iDefaultX = x - m_painter.x;
    m_iDefaultY = y - m_painter.y;
  }

  /**
   * Adds the room the title takes beside the plot to the insets.
   */
  public void getInsets(final DC dc, final Rect insets)
  {
    if (isVisible())
    {
      final int offset = getOffsetFromLabels(dc);
      if (m_axisInfo.m_bVerticalForTickLabels)
      {
        if (m_axisInfo.m_bTickSwitched)
          insets.right += width + offset;
        else
          insets.left += width + offset;
      }
      else
      {
        if (m_axisInfo.m_bTickSwitched)
          insets.top += height + offset;
        else
          insets.bottom += height + offset;
      }
    }
  }

  /**
   * An axis title is deleted on its axis; the view's host handles only the chart title.
   */
  public void delete()
  {
    getTitle().delete();
  }

  public short getSelectedType()
  {
    return 6;
  }
}
