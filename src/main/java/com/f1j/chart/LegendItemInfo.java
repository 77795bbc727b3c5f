package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

/**
 * Size and position of one legend entry during the legend's layout, and its drawing: a key at
 * the left (a filled box, or a line with its marker for a line-type entry) and the entry's text
 * after it. An entry cut off by a legend too small for all of them shows an ellipsis instead of
 * its text.
 */
class LegendItemInfo extends LocationInfo
{
  private LegendItem m_item;

  private boolean m_bDisplayElipse;

  /**
   * Width of the key area, set by size.
   */
  private int m_iKeyWidth;

  LegendItemInfo(final Painter painter)
  {
    super(painter);
  }

  void init(final LegendItem item)
  {
    m_item = item;
    m_bDisplayElipse = false;
  }

  void setDisplayElipse(final boolean bDisplayElipse)
  {
    m_bDisplayElipse = bDisplayElipse;
  }

  void set(final int x, final int y, final int width, final int height)
  {
    setBounds(x, y, width, height);
  }

  /**
   * The key takes a wide (line) or a square area; the text gets what is left of the largest
   * width. The entry is as high as the taller of the two.
   *
   * @param bKeyWide whether any entry of the legend has a wide key, so all keys line up
   */
  void size(final DC dc, final int maxWidth, final int maxHeight, final int fontHeight, final boolean bKeyWide)
  {
    m_iKeyWidth = (bKeyWide ? m_painter.m_iX360 : m_painter.m_iX144) + m_painter.m_iX72;
    sizeLabel(dc, Math.max(maxWidth - m_iKeyWidth, 0), maxHeight, fontHeight, false, true);
    width += m_iKeyWidth;
    height = Math.max(height, m_painter.m_iY144);
  }

  protected BackDrop getBackDrop()
  {
    return m_item.getLabel();
  }

  protected Label getLabel()
  {
    return m_item.getLabel();
  }

  protected Location getModelLocation()
  {
    return m_item.getLabel().getLocation();
  }

  FormatBuffer getLabelBuffer()
  {
    final FormatBuffer buffer = m_painter.getGlobalBuffer();
    if (m_bDisplayElipse)
    {
      buffer.init("...");
      return buffer;
    }
    return m_item.valueToBuffer(buffer);
  }

  // ---------------------------------------------------------------- drawing

  /**
   * A null DC is the selection pass.
   */
  void draw(final DC dc, final SelectionInfo selectionInfo)
  {
    if (dc == null)
    {
      if (selectionInfo.isAPIMode())
        selectionInfo.checkAPISelection(this);
      else
        checkGUISelection(selectionInfo);
      return;
    }

    final Rectangle key = m_painter.getGlobalRectangle();
    key.setBounds(x, y, m_iKeyWidth - m_painter.m_iX72, height);
    drawKey(dc, key);
    m_painter.releaseGlobalRectangle();

    // The text box is the entry less its key.
    x += m_iKeyWidth;
    width -= m_iKeyWidth;
    final Label label = getLabel();
    m_painter.selectFontForPaint(dc, label);
    subtractMargin(dc);
    dc.drawText(getLabelBuffer(), this, label.getTextStyle());
    addMargin(dc);
    width += m_iKeyWidth;
    x -= m_iKeyWidth;
  }

  private void drawKey(final DC dc, final Rectangle key)
  {
    final int color = m_item.getAutoPaletteIndex();
    if (m_item.isKeyLine())
    {
      m_painter.selectPen(dc, m_item.getLineStyle(), color, m_item.getAutoLineWidth());
      dc.drawLine(key.x, key.midY(), key.right(), key.midY());
      final Marker marker = m_item.getMarker();
      if (m_item.usesMarkers() && marker != null)
      {
        final Rectangle rect = m_painter.getGlobalRectangle();
        MarkerPainter.size(dc, marker, rect, m_item.getAutoMarkerIndex(), key.midX(), key.midY(), key.height);
        m_painter.getGlobalMarkerPainter().draw(dc, marker, rect, m_item.getAutoMarkerIndex());
        m_painter.releaseGlobalRectangle();
      }
    }
    else
    {
      // A square box, centred in the key area.
      final int side = Math.min(key.width, key.height) * 2 / 3;
      dc.setFill(m_item.getFill().getBrush(ColorImpl.createCompatiblePaletteColor(color)));
      m_painter.selectPen(dc, m_item.getLineStyle(), color, m_item.getAutoLineWidth());
      Painter.translateAndFillRect(dc, key.midX() - side / 2, key.midY() - side / 2, side, side, false);
    }
  }

  /**
   * @param bSelected whether the entry lies inside the legend, so it is shown
   */
  void add2ImageMap(final DC dc, final int index, final boolean bSelected)
  {
    if (bSelected)
    {
      final com.f1j.impl.paint.ImageMapElement element = dc.getImageMap().addChild(ImageMapElement.eLegendItemElement);
      element.setCoordinates(this);
      element.setIndexAttribute(index);
    }
  }

  // ---------------------------------------------------------------- Selectable

  public void delete()
  {
    m_item.delete();
  }

  public void getAPISelectionParams(final int[] params)
  {
    params[0] = m_item.getIndex();
  }

  public Format getSelectedFormat() throws F1Exception
  {
    return m_item.getFormat();
  }

  public Object getSelectedItem()
  {
    return m_item;
  }

  public String getSelectedTip()
  {
    return m_item.valueToBuffer(m_painter.getGlobalBuffer()).toString();
  }

  public short getSelectedType()
  {
    return 22;
  }

  public boolean isSelectionDraggable()
  {
    return false;
  }

  public void setSelectedFormat(final Format format) throws F1Exception
  {
    m_item.setFormat(format);
  }
}
