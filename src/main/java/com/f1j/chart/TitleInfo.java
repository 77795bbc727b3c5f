package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Size;
import com.f1j.util.F1Exception;

/**
 * Layout, hit-testing and drawing of the chart title. An automatic title is centred across the
 * top of the chart, m_iDefaultY below the painter's top; a moved title keeps its offset from that
 * place in chart units (4000 to the inner width or height).
 */
public class TitleInfo extends LocationInfo
{
  /**
   * The automatic place of the title's top-left corner, from the painter's top-left corner.
   */
  int m_iDefaultX;
  int m_iDefaultY;

  TitleInfo(final Painter painter)
  {
    super(painter);
  }

  Title getTitle()
  {
    return m_painter.getTitle();
  }

  protected BackDrop getBackDrop()
  {
    return getTitle();
  }

  protected Label getLabel()
  {
    return getTitle();
  }

  protected Location getModelLocation()
  {
    return getTitle().getLocation();
  }

  public boolean isVisible()
  {
    return getTitle().isVisible();
  }

  // ---------------------------------------------------------------- layout

  /**
   * The largest size the title may take: the inner width of the chart and a third of its inner
   * height.
   */
  public void calculateMaxSize(final DC dc, final Size size)
  {
    final Point inner = m_painter.getGlobalPoint();
    m_painter.getInnerSize(inner);
    size.cx = inner.x;
    size.cy = inner.y / 3;
    m_painter.releaseGlobalPoint();
  }

  /**
   * Whether layout lets the font manager shrink the font to fit.
   */
  public boolean doFontManagerFromLayout()
  {
    return true;
  }

  void layout(final DC dc)
  {
    if (doFontManagerFromLayout())
      layoutWithFontManager(dc);
    else
      layoutWithCurrentFonts(dc);
  }

  /**
   * Sizes the text within the largest size, then places the title at its automatic place or at
   * its offset from there.
   */
  public void layoutWithCurrentFonts(final DC dc)
  {
    final Size size = m_painter.getGlobalSize();
    calculateMaxSize(dc, size);
    sizeLabel(dc, size.cx, size.cy, getFontHeightLayout(), false, true);
    m_painter.releaseGlobalSize();

    m_iDefaultX = (m_painter.width - width) / 2;
    m_iDefaultY = m_painter.m_iY72;

    final Location location = getModelLocation();
    if (location.isUseOffset() && !location.isAutoLocation())
      model2ViewXYOffset(location);
    else
    {
      x = m_painter.x + m_iDefaultX;
      y = m_painter.y + m_iDefaultY;
    }
  }

  public void model2ViewXYOffset(final Location location)
  {
    model2ViewXYOffsetChartUnits(location);
  }

  public void view2ModelXYOffset(final Location location)
  {
    view2ModelXYOffsetChartUnits(location);
  }

  /**
   * Places the title at its automatic place moved by the location's offset in chart units.
   */
  protected void model2ViewXYOffsetChartUnits(final Location location)
  {
    final Point inner = m_painter.getGlobalPoint();
    m_painter.getInnerSize(inner);
    final Point offset = location.getOffset();
    x = m_painter.x + m_iDefaultX + (inner.x * offset.x + 2000) / 4000;
    y = m_painter.y + m_iDefaultY + (inner.y * offset.y + 2000) / 4000;
    m_painter.releaseGlobalPoint();
  }

  /**
   * Stores how far the title is from its automatic place, in chart units; 0 for an automatic
   * title.
   */
  protected void view2ModelXYOffsetChartUnits(final Location location)
  {
    if (location.isAutoLocation())
    {
      location.setOffset(0, 0);
      return;
    }
    final Point inner = m_painter.getGlobalPoint();
    m_painter.getInnerSize(inner);
    final int cx = Math.max(inner.x, 1);
    final int cy = Math.max(inner.y, 1);
    location.setOffset(((x - m_painter.x - m_iDefaultX) * 4000 + cx / 2) / cx,
      ((y - m_painter.y - m_iDefaultY) * 4000 + cy / 2) / cy);
    m_painter.releaseGlobalPoint();
  }

  // ---------------------------------------------------------------- drawing

  /**
   * A null DC is the selection pass.
   */
  void draw(final DC dc, final SelectionInfo selectionInfo)
  {
    if (!isVisible())
      return;
    if (dc == null)
    {
      if (selectionInfo.isAPIMode())
        selectionInfo.checkAPISelection(this);
      else if (m_painter.clipIntersects(this))
        checkGUISelection(selectionInfo);
    }
    else if (m_painter.clipIntersects(this))
      drawLabel(dc);
  }

  void add2ImageMap(final DC dc)
  {
    dc.getImageMap().addChild(ImageMapElement.eTitleElement).setCoordinates(this);
  }

  // ---------------------------------------------------------------- Selectable

  /**
   * Deleting the title goes through the view's host, which removes it from the data too.
   */
  public void delete()
  {
    m_painter.getView().getViewSource().deleteTitle();
  }

  public Format getSelectedFormat() throws F1Exception
  {
    return getTitle().getFormat();
  }

  public Object getSelectedItem()
  {
    return getTitle();
  }

  public String getSelectedTip()
  {
    return m_painter.getRscString(1073741835);
  }

  public short getSelectedType()
  {
    return 2;
  }

  public boolean isSelectionDraggable()
  {
    return true;
  }

  public void setSelectedFormat(final Format format) throws F1Exception
  {
    getTitle().setFormat(format);
  }
}
