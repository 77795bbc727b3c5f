/*
 * Lays out and paints a rectangular chart element that shows a label on a backdrop, and converts
 * its bounds between model units and view pixels. model2View turns the stored Location into this
 * rectangle, either by scaling against the painter's inner size over 4000 or through percent
 * coordinates of the chart's twips rectangle. view2Model runs the reverse after the rectangle
 * changes on screen. Painting draws the shadow, fill and outline, then the label text inside the
 * bounds shrunk by a margin taken from the text height. Subclasses supply the backdrop, label and
 * model location, and every borrowed global point is released right after its values are read.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.FormatBuffer;

public abstract class LocationInfo
  extends RectangleInfo
  implements Selectable, FontClientInfo
{
  private static final short kMarginPercent20 = 20;
  private static final short kMarginPercent30 = 30;
  /**
   * Label font height used for layout, and the one value behind the font-item calls.
   * initFontHeightLayout resets it from the label's font, and setFontItemHeight overwrites it.
   */
  protected int m_iFontHeightLayout;
  public Painter m_painter;

  LocationInfo(final Painter painter)
  {
    this.m_painter = painter;
  }

  /**
   * Widens dst by this element's paint rectangle, which is built in the painter's shared global
   * rectangle and released once added. Invisible elements add nothing.
   */
  public void add2PlotPaintRect(final Rectangle dst)
  {
    if (isVisible())
    {
      final Rectangle dst2 = m_painter.getGlobalRectangle();
      getPaintRect(dst2);
      dst.add(dst2);
      m_painter.releaseGlobalRectangle();
    }
  }

  protected boolean alwaysComputePercentCoordinates()
  {
    return false;
  }

  public boolean doInvalidateAfterOnScreenDrag()
  {
    return false;
  }

  public void drawBackDrop(final DC dc)
  {
    drawBackDrop(dc, this);
  }

  /**
   * Margin is a percentage of the text height chosen by the label orientation. Types 0 and 1 give
   * 20 across and 30 down, types 2 and 3 swap them, and any other type gets 30 both ways.
   */
  public void getMargin(final DC dc, final Point margin)
  {
    int n;
    int n2;
    switch (getLabel().getTextStyle().getOrientationType())
    {
      case 0:
      case 1:
        n = 20;
        n2 = 30;
        break;
      case 2:
      case 3:
        n = 30;
        n2 = 20;
        break;
      default:
        n = 30;
        n2 = 30;
        break;
    }
    margin.x = dc.getPercentOfTextHeight(n, false);
    margin.y = dc.getPercentOfTextHeight(n2, false);
  }

  public boolean isVisible()
  {
    return true;
  }

  public void layoutWithFontManager(final DC dc)
  {
    this.m_painter.getGlobalFontManager().layout(dc, this);
  }

  /**
   * Offset-based locations go to model2ViewXYOffset. Others are scaled from the inner size, copied
   * to locals before the shared point is released, and then view2ModelXYOffset brings any subclass
   * offset in line. Percent coordinates are dropped afterwards unless a subclass keeps them, and
   * checkBounds runs last on the final rectangle.
   */
  public void model2View()
  {
    final Location modelLocation = this.getModelLocation();
    if (modelLocation.isUseOffset())
    {
      this.model2ViewXYOffset(modelLocation);
    }
    else
    {
      final Point p = this.m_painter.getGlobalPoint();
      this.m_painter.getInnerSize(p);
      final int x = p.x;
      final int y = p.y;
      this.m_painter.releaseGlobalPoint();
      this.model2ViewLocation(modelLocation, x, y);
      this.model2ViewSize(modelLocation, x, y);
      this.view2ModelXYOffset(modelLocation);
    }
    if (!this.alwaysComputePercentCoordinates())
    {
      modelLocation.clearPercentCoordinates();
    }
    this.checkBounds();
  }

  /**
   * Percent coordinates take priority. Each fraction multiplies the chart's twips size, and the
   * result is mapped to model units, overwriting location.x and location.y before they are scaled.
   */
  protected void checkPercentModel2ViewLocation(final Location location)
  {
    if (location.hasPercentCoordinates())
    {
      final Rectangle twipsCoordinates = this.m_painter.getChart().getTwipsCoordinates();
      final Rectangle rectangle = new Rectangle();
      rectangle.x = (int)(twipsCoordinates.width * location.getPercentCoordinates().getX());
      rectangle.y = (int)(twipsCoordinates.height * location.getPercentCoordinates().getY());
      final Rectangle rectangle2 = new Rectangle();
      this.m_painter.getChart().twipsToModelCoordinates(rectangle, rectangle2);
      location.x = rectangle2.x;
      location.y = rectangle2.y;
    }
  }

  /**
   * Same as the location step, but for width and height, so a percent size overrides the stored
   * model size.
   */
  protected void checkPercentModel2ViewSize(final Location location)
  {
    if (location.hasPercentCoordinates())
    {
      final Rectangle twipsCoordinates = this.m_painter.getChart().getTwipsCoordinates();
      final Rectangle rectangle = new Rectangle();
      rectangle.width = (int)(twipsCoordinates.width * location.getPercentCoordinates().getWidth());
      rectangle.height = (int)(twipsCoordinates.height * location.getPercentCoordinates().getHeight());
      final Rectangle rectangle2 = new Rectangle();
      this.m_painter.getChart().twipsToModelCoordinates(rectangle, rectangle2);
      location.width = rectangle2.width;
      location.height = rectangle2.height;
    }
  }

  /**
   * A model value of 4000 spans the whole inner size, and adding 2000 rounds to the nearest pixel.
   * With an inner width of 1000 and location.x of 1000, (1000*1000+2000)/4000 = 250, so x becomes
   * m_iX72 + 250.
   */
  public void model2ViewLocation(final Location location, final int n, final int n2)
  {
    this.checkPercentModel2ViewLocation(location);
    this.x = this.m_painter.m_iX72 + (n * location.x + 2000) / 4000;
    this.y = this.m_painter.m_iY72 + (n2 * location.y + 2000) / 4000;
  }

  /**
   * Size is applied only when the element is not auto-sized. The base isAutoSize returns true, so
   * only subclasses overriding it take their size from the model.
   */
  public void model2ViewSize(final Location location, final int n, final int n2)
  {
    if (!this.isAutoSize())
    {
      this.checkPercentModel2ViewSize(location);
      this.width = (n * location.width + 2000) / 4000;
      this.height = (n2 * location.height + 2000) / 4000;
    }
  }

  public void model2ViewXYOffset(final Location location)
  {
    assert false;
  }

  public void view2Model()
  {
    this.view2Model(true);
  }

  /**
   * When b is true, bounds are checked first so the model stores the checked rectangle.
   */
  public void view2Model(final boolean b)
  {
    if (b)
    {
      this.checkBounds();
    }
    final Location modelLocation = this.getModelLocation();
    this.viewRect2ModelRect(this, modelLocation);
    this.view2ModelXYOffset(modelLocation);
  }

  public void view2ModelXYOffset(final Location location)
  {
  }

  void add2ImageMap(final DC dc)
  {
  }

  void checkBounds()
  {
    this.m_painter.checkBounds(this, true, true);
  }

  /**
   * Hit test that claims the selection when the click point lies inside this rectangle.
   */
  boolean checkGUISelection(final SelectionInfo selectionInfo)
  {
    if (this.contains(selectionInfo.m_x, selectionInfo.m_y))
    {
      selectionInfo.setNewSelectable(this);
      return true;
    }
    return false;
  }

  public Draggable createSelectionDraggable(final Mouser mouser)
  {
    return new DragLocationInfo(mouser, this);
  }

  public void delete()
  {
  }

  final int getShadowOffsetX()
  {
    return this.m_painter.m_iX36;
  }

  final int getShadowOffsetY()
  {
    return this.m_painter.m_iY36;
  }

  /**
   * Fill comes before the outline, so the pen is drawn on top of the filled area.
   */
  void drawBackDrop(final DC dc, Rectangle rectangle)
  {
    this.drawBackDropFill(dc, rectangle);
    this.drawBackDropPen(dc, rectangle);
  }

  void drawBackDropFill(final DC dc, Rectangle rectangle)
  {
    final int x = rectangle.x;
    final int y = rectangle.y;
    final int width = rectangle.width;
    final int height = rectangle.height;
    final BackDrop backDrop = this.getBackDrop();
    // The shadow is two black strips, one down the right edge shifted down and one along the
    // bottom edge shifted right. Each is as thick as the painter's m_iX36 or m_iY36.
    if (this.m_painter != null && backDrop.getLineStyle().isShadow())
    {
      final int shadowOffsetX = this.getShadowOffsetX();
      final int shadowOffsetY = this.getShadowOffsetY();
      dc.blackness(x + width, y + shadowOffsetY, shadowOffsetX, height);
      dc.blackness(x + shadowOffsetX, y + height, width, shadowOffsetY);
    }
    // A null pen lets only the brush paint here, and drawBackDropPen draws the outline separately.
    dc.setNullPen();
    dc.setFill(backDrop.getFill().getBrush());
    Painter.translateAndFillRect(dc, x, y, width, height, false);
    if (dc.isGeneratingImageMap())
    {
      this.add2ImageMap(dc);
    }
  }

  void drawBackDropPen(final DC dc, Rectangle rectangle)
  {
    dc.setPen(this.getBackDrop().getLineStyle());
    dc.setNullFill();
    Painter.translateAndFillRect(dc, rectangle.x, rectangle.y, rectangle.width, rectangle.height, false);
  }

  void drawLabel(final DC dc)
  {
    this.drawLabel(dc, -1);
  }

  /**
   * An n of -1 selects the label's font as is, and any other value is passed on to
   * selectFontForPaint. Text is drawn into the bounds shrunk by the margin and then grown back, so
   * the rectangle keeps the margin that sizeLabel added.
   */
  void drawLabel(final DC dc, final int n)
  {
    this.drawBackDrop(dc);
    final Label label = this.getLabel();
    final MFTextStyle textStyle = label.getTextStyle();
    if (n == -1)
    {
      this.m_painter.selectFontForPaint(dc, label);
    }
    else
    {
      this.m_painter.selectFontForPaint(dc, label, n);
    }
    this.subtractMargin(dc);
    dc.drawText(this.getLabelBuffer(), this, textStyle);
    this.addMargin(dc);
  }

  protected abstract BackDrop getBackDrop();

  protected abstract Label getLabel();

  protected abstract Location getModelLocation();

  int getFontHeightLayout()
  {
    return this.m_iFontHeightLayout;
  }

  /**
   * Paint area is the bounds grown by the outline weight converted to pixels. It grows by at least
   * m_iX72 and m_iY72 when a shadow is drawn or doInvalidateAfterOnScreenDrag is true, so repaints
   * cover pixels outside the bounds.
   */
  Rectangle getPaintRect(final Rectangle rectangle)
  {
    rectangle.copy(this);
    int n = 0;
    int n2 = 0;
    final LineStyle lineStyle = getBackDrop().getLineStyle();
    if (!lineStyle.isNull())
    {
      final int weight = lineStyle.getWeight();
      n = Math.max(this.m_painter.twips2LogPixelsX(weight), n2);
      n2 = Math.max(this.m_painter.twips2LogPixelsY(weight), n2);
    }
    if (this.doInvalidateAfterOnScreenDrag() || lineStyle.isShadow())
    {
      n = Math.max(n, this.m_painter.m_iX72);
      n2 = Math.max(n2, this.m_painter.m_iY72);
    }
    rectangle.grow(n, n2);
    return rectangle;
  }

  void initFontHeightLayout()
  {
    this.m_iFontHeightLayout = this.getLabel().getFont().getHeightTwips();
  }

  boolean isAutoSize()
  {
    return true;
  }

  /**
   * Grows the bounds by the margin, held in a borrowed global point. Calls must pair with
   * subtractMargin so the rectangle returns to its size.
   */
  void addMargin(final DC dc)
  {
    final Point globalPoint = this.m_painter.getGlobalPoint();
    this.getMargin(dc, globalPoint);
    this.grow(globalPoint.x, globalPoint.y);
    this.m_painter.releaseGlobalPoint();
  }

  void subtractMargin(final DC dc)
  {
    final Point globalPoint = this.m_painter.getGlobalPoint();
    this.getMargin(dc, globalPoint);
    this.grow(-globalPoint.x, -globalPoint.y);
    this.m_painter.releaseGlobalPoint();
  }

  void setFontHeightLayout(final int iFontHeightLayout)
  {
    this.m_iFontHeightLayout = iFontHeightLayout;
  }

  /**
   * Inverse of model2ViewLocation and model2ViewSize, rounding by half the inner size. With an
   * inner width of 1000 and a view x of m_iX72 + 250, (250*4000+500)/1000 = 1000. A zero inner
   * size throws ArithmeticException.
   */
  void viewRect2ModelRect(final Rectangle rectangle, final Rectangle rectangle2)
  {
    final Point globalPoint = this.m_painter.getGlobalPoint();
    this.m_painter.getInnerSize(globalPoint);
    final int x = globalPoint.x;
    final int y = globalPoint.y;
    this.m_painter.releaseGlobalPoint();
    rectangle2.x = ((rectangle.x - this.m_painter.m_iX72) * 4000 + x / 2) / x;
    rectangle2.y = ((rectangle.y - this.m_painter.m_iY72) * 4000 + y / 2) / y;
    rectangle2.width = (rectangle.width * 4000 + x / 2) / x;
    rectangle2.height = (rectangle.height * 4000 + y / 2) / y;
  }

  void setAutoLocation(final boolean autoLocation)
  {
    this.getModelLocation().setAutoLocation(autoLocation);
  }

  void setAutoSize(final boolean autoSize)
  {
    this.getModelLocation().setAutoSize(autoSize);
  }

  /**
   * The painter sizes the label into this rectangle, and then the margin is added. drawLabel's
   * subtractMargin therefore gives back exactly the text area the painter sized.
   */
  void sizeLabel(final DC dc, final int n, final int n2, final int n3, final boolean b, final boolean b2)
  {
    final Label label = this.getLabel();
    final FormatBuffer labelBuffer = this.getLabelBuffer();
    this.m_painter.sizeLabel(dc, label, this, labelBuffer, n, n2, n3, b, b2);
    this.addMargin(dc);
  }

  /**
   * Formats the label's value into the painter's shared global buffer.
   */
  FormatBuffer getLabelBuffer()
  {
    return this.getLabel().valueToBuffer(this.m_painter.getGlobalBuffer());
  }

  public void getAPISelectionParams(final int[] array)
  {
  }

  public void getSelectionRgn(final Rgn rgn)
  {
    SelectionInfo.getSelRgn4Rect(rgn, this);
  }

  public boolean isSelectionPaintable()
  {
    return this.isVisible();
  }

  public boolean doReduceFonts(final DC dc)
  {
    return false;
  }

  public int getFontHeightReduceMin()
  {
    return this.getLabel().getFontHeightMinReduce();
  }

  /**
   * Only one font item exists, so getFontItemHeight ignores its index and setFontItemHeight writes
   * the single layout height.
   */
  public int getFontItemCount()
  {
    return 1;
  }

  public int getFontItemHeight(final int n)
  {
    return this.m_iFontHeightLayout;
  }

  public int getOptimalFontReductionPercent()
  {
    assert false;
    return 100;
  }

  public void initFontItem(final DC dc, final int n)
  {
    this.initFontHeightLayout();
  }

  public boolean isOptimalFontReduction()
  {
    return false;
  }

  public void layoutWithCurrentFonts(final DC dc)
  {
  }

  public void reduceFontFailed(final DC dc)
  {
  }

  public void setFontItemHeight(final int n, final int height)
  {
    this.m_iFontHeightLayout = height;
  }
}
