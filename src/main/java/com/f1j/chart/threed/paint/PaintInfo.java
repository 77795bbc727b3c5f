package com.f1j.chart.threed.paint;

import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.Pen;
import com.f1j.impl.paint.color.ColorImpl;

/**
 * Pen, brush and fill overrides that selectBrush and selectPen apply to a DC.
 */
public class PaintInfo {

  /*===========================================================================*/
  /* MEMBERVARIABLEN */
  /*===========================================================================*/

  private Pen m_pen;
  private AbstractBrush m_brush;
  private boolean m_bInvertFill, m_bSolidFill;
  private ColorImpl m_fillColor;

  /*===========================================================================*/
  /* ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // returns the brush
  public AbstractBrush getBrush() {
    return m_brush;
  }

  // returns the pen
  public Pen getPen() {
    return m_pen;
  }

  // returns whether a light source is required to draw
  public boolean isLightSourceFill() {
    // A brush must have been set first. A new PaintInfo has a null brush, and this then throws
    // NullPointerException.
    return (m_brush.isSolid() || m_brush.isPattern() || m_brush.isGradient());
  }

  // sets the brush using its own fill color
  public void setBrush(AbstractBrush brush) {
    // The brush must be non-null. Its fill color is captured at call time.
    setBrush(brush, false, false, brush.getFillColor());
  }

  // sets the brush
  public void setBrush(AbstractBrush brush, boolean invertFill, boolean solidFill, ColorImpl fillColor) {
    m_brush = brush;
    m_bInvertFill = invertFill;
    m_bSolidFill = solidFill;
    m_fillColor = fillColor;
  }

  // sets the pen
  public void setPen(Pen pen) {
    m_pen = pen;
  }

  // sets a brush with pattern 0 and the pen to <Auto>
  public void setOutline() {
    Brush brush = new Brush();
    brush.setPattern(0);
    setBrush(brush);

    Pen pen = new Pen();
    pen.setAuto(true);
    setPen(pen);
  }

  // sets the outline and the pen to the specified color index
  public void setOutline(int nColorIndex) {
    setOutline();
    // setOutline runs first, so the color goes onto the new Pen it just created.
    m_pen.setColor(nColorIndex);
  }

  /*===========================================================================*/
  /* NICHT-ÖFFENTLICHE METHODEN */
  /*===========================================================================*/

  // BRUSH

  void selectBrush(DC dc) {
    com.f1j.impl.paint.DC dc2 = dc.getDC2();
    dc2.setFill(m_brush);
    AbstractBrush actualBrush = dc2.getCurrentBrush();
    // The overrides go to the brush the DC reports as current after setFill. They are applied in
    // this order: fill color, then invert, then solid.
    actualBrush.setFillColor(m_fillColor);
    if (m_bInvertFill)
      actualBrush.invert();
    if (m_bSolidFill)
      actualBrush.setSolid();
  }

  // PEN

  void selectPen(DC dc) {
    com.f1j.impl.paint.DC dc2 = dc.getDC2();
    dc2.setPen(m_pen);
  }

}
