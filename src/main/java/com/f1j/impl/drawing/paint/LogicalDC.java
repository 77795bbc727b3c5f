package com.f1j.impl.drawing.paint;

import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Image;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Transform;
import com.f1j.util.CharBuffer;

/**
 * <p>Title: LogicalDC</p>
 * <p>Description: This class renders drawing primitives in logical coordinates
 * to the supplied device context.</p>
 *
 */
public class LogicalDC extends DC {
  private com.f1j.impl.paint.DC m_drawDC;

  //DC object to calculate the text metrics
  private com.f1j.impl.paint.DC m_textDC;

  //text scaling factor = logical resolution / 96
  private double m_dTextScaleRatioX = 1;
  private double m_dTextScaleRatioY = 1;

  //the size of a logical(drawing) pixel at the
  //m_drawDC's resolution and scale.
  private int m_iDeviceSizeOneX = 1;
  private int m_iDeviceSizeOneY = 1;

  /**
   * Set the device context to draw to. Text metrics are measured on a
   * buffered image DC created from it with a pixel resolution of 96x96.
   * @param drawDC DC the device context to draw to.
   */
  public void setDC(com.f1j.impl.paint.DC drawDC) {
    // Passing null clears the draw DC but leaves the previous text DC and the inherited settings
    // as they were.
    assert drawDC == null || drawDC.isDefaultInfo() == false;
    m_drawDC = drawDC;
    if (m_drawDC != null) {
      // Text is measured on a separate buffered DC fixed at 96x96. Its metrics then only need the
      // ratio logical resolution / 96 to become logical units.
      if (m_textDC != null) {
        m_textDC.dispose();
      }
      m_textDC = m_drawDC.createBufferedImageDC();
      m_textDC.setPixelRes(96, 96);
      // init must run before the resolution and scale are copied over. The super calls bypass this
      // class's setPixelRes and setScale, so the text ratios and one-pixel sizes are not
      // recomputed here.
      super.init(null, null, m_drawDC.getAdapter(), true, m_drawDC.getAdapter().getGroup());
      super.setPixelRes(m_drawDC.getActualPixelsX(), m_drawDC.getActualPixelsY());
      super.setScale(m_drawDC.getScale());
      super.setImageMap(m_drawDC.getImageMap());
    }
  }

  public int twips2DeviceX(int twips) {
    // Conversions go through the text DC and the text ratio, so the device values are in this DC's
    // logical units.
    return scaleTextWidth(m_textDC.twips2DeviceX(twips));
  }

  public int twips2DeviceY(int twips) {
    return scaleTextHeight(m_textDC.twips2DeviceY(twips));
  }

  public int device2TwipsX(int device) {
    return round(m_textDC.device2TwipsX(device / m_dTextScaleRatioX));
  }

  public int device2TwipsY(int device) {
    return round(m_textDC.device2TwipsY(device / m_dTextScaleRatioY));
  }

  public com.f1j.impl.paint.DC createBufferedImageDC() {
    return m_drawDC.createBufferedImageDC();
  }

  public void setXORMode() {
    assert m_drawDC != null;
    m_drawDC.setXORMode();
  }

  public void setPaintMode() {
    assert m_drawDC != null;
    m_drawDC.setPaintMode();
  }

  /**
   * Set the scale (percent) of this DC, the draw DC and the text DC.
   * @param scale int
   */
  public void setScale(int scale) {
    // The order matters: this DC's own scale is set first, then the draw and text DCs.
    // updateScaleRes runs last because it reads the resulting resolution and the draw DC's scale.
    assert m_drawDC != null;
    super.setScale(scale);
    m_drawDC.setScale(scale);
    m_textDC.setScale(scale);
    updateScaleRes();
  }

  public void setPixelRes(double pixelRX, double pixelRY) {
    assert m_drawDC != null;
    super.setPixelRes(pixelRX, pixelRY);
    updateScaleRes();
  }

  /**
   * Update the m_dTextScaleRatioX and Y values which are used to
   * scale the text metrics from the actual to logical, and the
   * size of one drawing pixel.
   */
  private void updateScaleRes() {
    // Example: a logical resolution of 144 gives a ratio of 1.5, so a 10-pixel width measured on
    // the text DC becomes 15 logical units.
    m_dTextScaleRatioX = getLogicalResolutionX() / 96.0d;
    m_dTextScaleRatioY = getLogicalResolutionY() / 96.0d;
    // This must use the double overload. The int overload returns the cached m_iDeviceSizeOneX for
    // 1 and would just read back the old value.
    m_iDeviceSizeOneX = round(draw2DeviceX(1.0));
    m_iDeviceSizeOneY = round(draw2DeviceY(1.0));
  }

  private void updateBrush() {
    // The brush and pen are pushed to the draw DC before every primitive rather than when they are
    // set, so each call uses this DC's current values.
    m_drawDC.setFill(m_curBrush);
  }

  private void updatePen() {
    m_drawDC.setPen(m_curPen);
  }

  /**
   * Convert a logical x coordinate to the draw DC's device coordinates.
   * @param x int
   * @return int draw DC device coordinates.
   */
  private int getX(int x) {
    return round(getX((double) x));
  }

  private int getY(int y) {
    return round(getY((double) y));
  }

  private double getX(double x) {
    // Converting the device coordinates to twips is
    // needed to standardize what is being printed.
    return m_drawDC.twips2DeviceX(super.device2TwipsX(x + m_iOriginX));
  }

  private double getY(double y) {
    //see note in getX(double x) above
    return m_drawDC.twips2DeviceY(super.device2TwipsY(y + m_iOriginY));
  }

  private int getWidth(int x, int width) {
    // The width is the difference of the two converted edges rather than a converted length, so
    // adjacent shapes share edges after rounding.
    int devWidth = getX(x + width) - getX(x);
    //draw logical lines as logical minimum if their length is > 0
    if ((width > 0) && (devWidth < 1)) {
      devWidth = 1;
    }
    return devWidth;
  }

  private int getHeight(int y, int height) {

    int devHeight = getY(y + height) - getY(y);
    //draw logical lines as logical minimum if their length is > 0
    if ((height > 0) && (devHeight < 1)) {
      devHeight = 1;
    }
    return devHeight;
  }

  /**
   * The double overloads have no one-pixel minimum.
   */
  private double getWidth(double x, double width) {
    return getX(x + width) - getX(x);
  }

  private double getHeight(double y, double height) {
    return getY(y + height) - getY(y);
  }

  /**
   * Fill a rectangle that has NO border.
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   */
  public void fillRect(int x, int y, int width, int height) {
    assert m_drawDC != null;
    updateBrush();
    m_drawDC.fillRect(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  public void fillRect(int x1, int y1, int x2, int y2, int arcWidth,
                       int arcHeight) {
    assert m_drawDC != null;
    updateBrush();
    // Both corners are converted as points, but arcWidth and arcHeight are passed through without
    // conversion.
    m_drawDC.fillRect(getX(x1), getY(y1), getX(x2), getY(y2), arcWidth, arcHeight);
  }

  /**
   * Frame rectangle.
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   */
  public void frameRect(int x, int y, int width, int height) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.frameRect(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  /**
   * Fill and frame a rectangle.
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   */
  public void rectangle(int x, int y, int width, int height) {
    assert m_drawDC != null;
    updateBrush();
    updatePen();
    m_drawDC.rectangle(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  /**
   * This is the logical origin, in logical units. It accumulates with each translate call and is
   * never reset here.
   */
  private int m_iOriginX = 0;
  private int m_iOriginY = 0;

  public void translate(int dx, int dy) {
    m_iOriginX += dx;
    m_iOriginY += dy;
  }

  public void fillArc(int x, int y, int width, int height, int startAngle,
                      int arcAngle) {
    assert m_drawDC != null;
    updateBrush();
    m_drawDC.fillArc(getX(x), getY(y), getWidth(x, width), getHeight(y, height),
                     startAngle, arcAngle);
  }

  public void frameArc(int x, int y, int width, int height, int startAngle,
                       int arcAngle) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.frameArc(getX(x), getY(y), getWidth(x, width), getHeight(y, height),
                      startAngle, arcAngle);
  }

  public void arc(int x, int y, int width, int height, int startAngle,
                  int arcAngle) {
    assert m_drawDC != null;
    updateBrush();
    updatePen();
    m_drawDC.arc(getX(x), getY(y), getWidth(x, width), getHeight(y, height),
                 startAngle, arcAngle);
  }

  public void fillOval(int x, int y, int width, int height) {
    assert m_drawDC != null;
    updateBrush();
    m_drawDC.fillOval(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  public void frameOval(int x, int y, int width, int height) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.frameOval(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  public void oval(int x, int y, int width, int height) {
    assert m_drawDC != null;
    updateBrush();
    updatePen();
    m_drawDC.oval(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  public void setClipRect(int x, int y, int width, int height) {
    assert m_drawDC != null;
    m_drawDC.setClipRect(getX(x), getY(y), getWidth(x, width), getHeight(y, height));
  }

  private Rectangle scaleRectangle(Rectangle rectangle) {
    Rectangle rect = new Rectangle();
    // This is the inverse of getX: draw pixels -> twips -> logical units, with the origin removed.
    // The result is a new rectangle in this DC's translated coordinates.
    rect.x = super.twips2DeviceX(m_drawDC.device2TwipsX(rectangle.x)) -
        m_iOriginX;
    rect.y = super.twips2DeviceY(m_drawDC.device2TwipsY(rectangle.y)) -
        m_iOriginY;
    rect.width = super.twips2DeviceX(m_drawDC.device2TwipsX(rectangle.width));
    rect.height = super.twips2DeviceY(m_drawDC.device2TwipsY(rectangle.height));
    return rect;
  }

  public Rectangle getClipBounds() {
    assert m_drawDC != null;
    return scaleRectangle(m_drawDC.getClipBounds());
  }

  public void saveClipArea() {
    assert m_drawDC != null;
    m_drawDC.saveClipArea();
  }

  public void restoreClipArea() {
    assert m_drawDC != null;
    m_drawDC.restoreClipArea();
  }

  private int[] getXs(int[] xs) {
    int[] result = new int[xs.length];
    for (int i = 0; i < xs.length; i++) {
      result[i] = getX(xs[i]);
    }
    return result;
  }

  private int[] getYs(int[] ys) {
    int[] result = new int[ys.length];
    for (int i = 0; i < ys.length; i++) {
      result[i] = getY(ys[i]);
    }
    return result;
  }

  public void fillPolygon(int xPoints[], int yPoints[], int iStartIndex,
                          int nPoints) {
    assert m_drawDC != null;
    updateBrush();
    m_drawDC.fillPolygon(getXs(xPoints), getYs(yPoints), iStartIndex, nPoints);
  }

  public void polyLine(int xPoints[], int yPoints[], int nPoints) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.polyLine(getXs(xPoints), getYs(yPoints), nPoints);
  }

  public void polygon(int xPoints[], int yPoints[], int nPoints) {
    assert m_drawDC != null;
    updateBrush();
    updatePen();
    m_drawDC.polygon(getXs(xPoints), getYs(yPoints), nPoints);
  }

  private Polygon getPolygon(Polygon polygon) {
    Polygon result = new Polygon();
    result.npoints = polygon.npoints;
    result.xpoints = getXs(polygon.xpoints);
    result.ypoints = getYs(polygon.ypoints);
    return result;
  }

  public void fillPolygon(Polygon polygon) {
    assert m_drawDC != null;
    updateBrush();
    m_drawDC.fillPolygon(getPolygon(polygon));
  }

  public void framePolygon(Polygon polygon) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.framePolygon(getPolygon(polygon));
  }

  public void polygon(Polygon polygon) {
    assert m_drawDC != null;
    updateBrush();
    updatePen();
    m_drawDC.polygon(getPolygon(polygon));
  }

  public void line(int x1, int y1, int x2, int y2) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.line(getX(x1), getY(y1), getX(x2), getY(y2));
  }

  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    assert m_drawDC != null;
    m_drawDC.copyArea(getX(x), getY(y), getWidth(x, width), getHeight(y, height),
                      device2DrawX(dx), device2DrawY(dy));
  }

  public Object getGraphics() {
    //we can not return the raw graphics object here
    return null;
  }

  private int[] m_iWidths = null;
  private TextLayoutInfo m_TextLayoutInfo;

  /**
   * This reuses one buffer across calls and only grows it. The contents beyond the requested
   * length are stale, and the buffer is not safe to share between threads.
   */
  private int[] getWidths(int length) {
    if (m_iWidths == null || m_iWidths.length < length) {
      m_iWidths = new int[length];
    }
    return m_iWidths;
  }

  private int m_lcidUI = -1;

  /**
   * The layout info is rebuilt only when the group's UI locale differs from the cached one.
   * m_lcidUI starts at -1 to force the first lookup.
   */
  private TextLayoutInfo getTextLayoutInfo() {
    if (m_TextLayoutInfo == null
        || m_lcidUI != getGroup().getUILocale()) {
      m_lcidUI = getGroup().getUILocale();
      m_TextLayoutInfo = TextLayoutInfo.getTextLayoutInfo(m_lcidUI);
    }
    return m_TextLayoutInfo;
  }

  private int[] m_iTextLayoutInfo = null;
  private int m_iNumCombiningChars = 0;
  /**
   * Collects the layout info of the characters and counts the combining
   * chars. Inter-char spacing can not be done if a character depends on
   * the previous one.
   * @param chars char[]
   * @param offset int
   * @param length int
   * @return boolean
   */
  private boolean canDoInterCharSpacing(char chars[], int offset, int length) {
    // A single char, or an empty one, has no gap between characters to adjust, so this returns
    // false.
    if (length <= 1) {
      return false;
    }
    CharBuffer buffer = new CharBuffer(chars, offset, length);

    m_iTextLayoutInfo = getTextLayoutInfo().getTextLayoutInfo(null, buffer);
    m_iNumCombiningChars = 0;
    for (int i = 0; i < m_iTextLayoutInfo.length; i++) {
      //character depends on the previous one
      if ( (m_iTextLayoutInfo[i] & 0x10000000) != 0) {
        // On false the layout info and combining count are reset, so that no stale flags from an
        // earlier string reach isCombiningChar.
        m_iTextLayoutInfo = null;
        m_iNumCombiningChars = 0;
        return false;
      }
      //combining char
      if ( (m_iTextLayoutInfo[i] & 0x200000) != 0) {
        m_iNumCombiningChars++;
      }
      //double combining char
      else if ( (m_iTextLayoutInfo[i] & 0x400000) != 0) {
        m_iNumCombiningChars++;
      }
    }
    // With no combining chars the array is dropped. isCombiningChar and isDoubleCombiningChar then
    // return false for every index.
    if (m_iNumCombiningChars == 0) {
      m_iTextLayoutInfo = null;
    }
    return true;
  }

  private boolean isCombiningChar(int iChar) {
    return (m_iTextLayoutInfo != null &&
            (m_iTextLayoutInfo[iChar] & 0x200000) != 0);
  }

  private boolean isDoubleCombiningChar(int iChar) {
    return (m_iTextLayoutInfo != null &&
            (m_iTextLayoutInfo[iChar] & 0x400000) != 0);
  }

  /**
   * Draw the text at a logical position.
   * @param schars char[]
   * @param offset int
   * @param length int
   * @param logical_x int
   * @param logical_y int
   */
  public void drawText(char[] schars, int offset, int length, int logical_x, int logical_y) {
    // The position is converted once here; after that the characters advance in draw device pixels
    // by the widths computed below, not by logical units.
    int x = getX(logical_x);
    int y = getY(logical_y);
    //Get the true size of the string and if different convert the string's size
    //to draw device coordinates. Draw the string a character at the time
    assert m_drawDC != null;
    if (length <= 1) {
      m_drawDC.drawText(schars, offset, length, x, y);
    }
    else {
      // The target width is the logical text width measured on the 96-pixel text DC, mapped into
      // draw DC pixels. If the draw DC measures the same string at that width, one drawText call
      // is enough.
      int stringWidth = device2DrawX(getTextWidth(schars, offset, length));
      if (stringWidth == m_drawDC.getTextWidth(schars, offset, length)) {
        //we can just draw the string using the system's drawString function.
        m_drawDC.drawText(schars, offset, length, x, y);
      }
      else if( !canDoInterCharSpacing(schars, offset, length) ||
                length - m_iNumCombiningChars - 1 <= 0) {
        //if there are too many  combining chars
        //we can not adjust character widths in a pleasing manner.
        m_drawDC.drawText(schars, offset, length, x, y);
      }
      else {
        //need to adjust the character positions

        // cache the width of each character
        int iTotalCharactersWidth = 0;
        int iSpaceAdjustment = 0;
        int iMissorDrawWidth = 0;
        int[] widths = getWidths(length);
        for (int i = 0; i < length; i++) {
          //leave 0 width for anything combining with prev
          widths[i] = isCombiningChar(i) ? 0 : m_drawDC.getTextWidth(schars[offset + i]);
          iTotalCharactersWidth += widths[i];
        }
        //the width we have to "drawimpl" across within
        iMissorDrawWidth = stringWidth - iTotalCharactersWidth;

        //scale up the character positions
        // but do not adjust the combining char positions
        iSpaceAdjustment =
            iMissorDrawWidth / (length - m_iNumCombiningChars - 1);
        if (iSpaceAdjustment != 0) {
          iTotalCharactersWidth = 0;
          for (int i = 0; i < length; i++) {
            //don't adjust any combining chars
            widths[i] += isCombiningChar(i) ? 0 : iSpaceAdjustment;
            iTotalCharactersWidth += widths[i];
          }
          //how much difference is left iff remainder is 0 then finished
          iMissorDrawWidth = stringWidth - iTotalCharactersWidth;
        }

        //spread out any left over pixels
        if (iMissorDrawWidth != 0) {
          int i, iAdjustCount;
          // Continuing the example: the step is 4 / 2 = 2, so chars 0 and 2 each lose one pixel.
          // The loop ends as soon as nothing is left to spread.
          iAdjustCount =
              (length - m_iNumCombiningChars - 1) / Math.abs(iMissorDrawWidth);
          for (i = 0; i < length; i += iAdjustCount) {
            //don't adjust any combining chars
            if (isCombiningChar(i) == false) {
              if (iMissorDrawWidth < 0) {
                widths[i]--;
                iMissorDrawWidth++;
              }
              else {
                widths[i]++;
                iMissorDrawWidth--;
              }
              if (iMissorDrawWidth == 0) {
                break;
              }
            }
          }

          // Anything the stepped pass could not place is taken from the last non-combining
          // characters, moving backwards.
          if (iMissorDrawWidth != 0) {
            i = length - 1;
            //spread the rest from the end
            while (i >= 0) {
              //do not adjust any combining chars
              if (isCombiningChar(i) == false) {
                if (iMissorDrawWidth < 0) {
                  widths[i]--;
                  iMissorDrawWidth++;
                }
                else {
                  widths[i]++;
                  iMissorDrawWidth--;
                }
                if (iMissorDrawWidth == 0) {
                  break;
                }
              }
              --i;
            }
          }
        }
        int iCharCount = 0;
        while (iCharCount < length) {
          // A char whose second successor is a double combining char is drawn in one call with
          // both following chars. The pen advances only by the widths of the first two of the
          // three.
          if ( (m_iNumCombiningChars > 0) && (iCharCount < length - 2) &&
              isDoubleCombiningChar(iCharCount + 2)) {
            //draw the character together with the two following chars
            //when the third is a double combining char
            m_drawDC.drawText(schars, offset, 3, x, y);
            offset += 3;
            x += widths[iCharCount] + widths[iCharCount + 1];
            iCharCount += 3;
            continue;
          }

          // A char followed directly by a double combining char is drawn together with it, and the
          // advance uses the first char's width only.
          if ( (m_iNumCombiningChars > 0) && (iCharCount < length - 1) &&
              isDoubleCombiningChar(iCharCount + 1)) {
            //draw the character together with the following
            //double combining char
            m_drawDC.drawText(schars, offset, 2, x, y);
            offset += 2;
            x += widths[iCharCount];
            iCharCount += 2;
            continue;
          }
          m_drawDC.drawText(schars, offset, 1, x, y);
          ++offset;
          x += widths[iCharCount];
          ++iCharCount;
        }
      }
    }
  }

  public void drawText(char[] schars, int offset, int length, int logical_x, int logical_y,
                       double angle) {
    assert m_drawDC != null;
    int x = getX(logical_x);
    int y = getY(logical_y);
    // Only an angle exactly equal to ±π/2 (the double nearest it) gets per-character spacing.
    // Every other angle, and single chars, go to the draw DC unchanged.
    if ( (length <= 1) ||
        (1.5707963267948966 != Math.abs(angle))) {
      m_drawDC.drawText(schars, offset, length, x, y, angle);
    }
    else {
      //vertical text: rotation 2 for negative angles, 3 otherwise
      int rotation;
      // Rotation 2 is used for negative angles and 3 otherwise. The same value picks the y
      // direction below: with rotation 2, y decreases as characters are drawn.
      if (angle < 0) {
        rotation = 2;
      }
      else {
        rotation = 3;
      }
      // Both widths are measured with the same rotation so that the comparison on the next line is
      // like for like.
      int stringWidth = device2DrawX(this.getTextWidthWithRotation(schars, offset, length, rotation));
      int drawWidth = m_drawDC.getTextWidthWithRotation(schars, offset, length, rotation);
      if (stringWidth == drawWidth) {
        //we can just draw the string using the system's drawString function.
        m_drawDC.drawText(schars, offset, length, x, y, angle);
      }
      else {
        if( !canDoInterCharSpacing(schars, offset, length) ||
                length - m_iNumCombiningChars - 1 <= 0) {
          //if there are too many  combining chars
          //we can not adjust character widths in a pleasing manner.
          m_drawDC.drawText(schars, offset, length, x, y, angle);
        }
        else {
          //need to adjust the character positions

          // cache the width of each character
          int iTotalCharactersWidth = 0;
          int iSpaceAdjustment = 0;
          int iMissorDrawWidth = 0;
          int[] widths = getWidths(length);
          for (int i = 0; i < length; i++) {
            //leave 0 width for anything combining with prev
            widths[i] = isCombiningChar(i) ? 0 : m_drawDC.getTextWidth(schars[offset + i]);
            iTotalCharactersWidth += widths[i];
          }
          //the width we have to "drawimpl" across within
          iMissorDrawWidth = stringWidth - iTotalCharactersWidth;

          //scale up the character positions
          // but do not adjust the combining char positions
          iSpaceAdjustment =
              iMissorDrawWidth / (length - m_iNumCombiningChars - 1);
          if (iSpaceAdjustment != 0) {
            iTotalCharactersWidth = 0;
            // The last char is left out of the even adjustment but its width is still counted in
            // the leftover, so the spreading passes below absorb the difference.
            for (int i = 0; i < length - 1; i++) { //note length - 1
              //don't adjust any combining chars
              widths[i] += isCombiningChar(i) ? 0 : iSpaceAdjustment;
              iTotalCharactersWidth += widths[i];
            }
            //how much difference is left iff remainder is 0 then finished
            iMissorDrawWidth = stringWidth - (iTotalCharactersWidth + widths[length - 1]);
          }

          //spread out any left over pixels
          if (iMissorDrawWidth != 0) {
            int i, iAdjustCount;
            iAdjustCount =
                (length - m_iNumCombiningChars - 1) / Math.abs(iMissorDrawWidth);
            for (i = 0; i < length; i += iAdjustCount) {
              //don't adjust any combining chars
              if (isCombiningChar(i) == false) {
                if (iMissorDrawWidth < 0) {
                  widths[i]--;
                  iMissorDrawWidth++;
                }
                else {
                  widths[i]++;
                  iMissorDrawWidth--;
                }
                if (iMissorDrawWidth == 0) {
                  break;
                }
              }
            }

            if (iMissorDrawWidth != 0) {
              i = length - 1;
              //spread the rest from the end
              while (i >= 0) {
                //do not adjust any combining chars
                if (isCombiningChar(i) == false) {
                  if (iMissorDrawWidth < 0) {
                    widths[i]--;
                    iMissorDrawWidth++;
                  }
                  else {
                    widths[i]++;
                    iMissorDrawWidth--;
                  }
                  if (iMissorDrawWidth == 0) {
                    break;
                  }
                }
                --i;
              }
            }
          }

          int iCharCount = 0;
          //direction in which y advances for the rotation
          int iDirection = rotation == 2 ? -1 : 1;
          while (iCharCount < length) {
            if ( (m_iNumCombiningChars > 0) && (iCharCount < length - 2) &&
                isDoubleCombiningChar(iCharCount + 2)) {
              //draw the character together with the two following chars
              //when the third is a double combining char
              m_drawDC.drawText(schars, offset, 3, x, y, angle);
              offset += 3;
              y += iDirection * (widths[iCharCount] + widths[iCharCount + 1]);
              iCharCount += 3;
              continue;
            }

            if ( (m_iNumCombiningChars > 0) && (iCharCount < length - 1) &&
                isDoubleCombiningChar(iCharCount + 1)) {
              //draw the character together with the following
              //double combining char
              m_drawDC.drawText(schars, offset, 2, x, y, angle);
              offset += 2;
              y += iDirection * widths[iCharCount];
              iCharCount += 2;
              continue;
            }
            m_drawDC.drawText(schars, offset, 1, x, y, angle);
            ++offset;
            y += iDirection * widths[iCharCount];
            ++iCharCount;
          }
        }
      }
    }
  }

  /**
   * @return int
   */
  public int getAverageCharWidth() {
    assert m_drawDC != null;
    return scaleTextWidth(m_textDC.getAverageCharWidth());
  }

  /**
   * @param s String
   * @return int
   */
  public int getTextWidth(String s) {
    assert m_drawDC != null;
    return scaleTextWidth(m_textDC.getTextWidth(s));
  }

  public int getTextWidth(char[] cs, int offset, int length) {
    assert m_drawDC != null;
    return scaleTextWidth(m_textDC.getTextWidth(cs, offset, length));
  }

  public int getTextWidth(char c) {
    assert m_drawDC != null;
    return scaleTextWidth(m_textDC.getTextWidth(c));
  }

  /**
   * @return int
   */
  public int getTextHeight() {
    assert m_drawDC != null;
    return scaleTextHeight(m_textDC.getTextHeight());
  }

  /**
   * @return int
   */
  public int getTextAscent() {
    assert m_drawDC != null;
    return scaleTextHeight(m_textDC.getTextAscent());
  }

  /**
   * @return int
   */
  public int getLeading() {
    assert m_drawDC != null;
    return scaleTextHeight(m_textDC.getLeading());
  }

  /**
   * @return int
   */
  public int getTextDescent() {
    assert m_drawDC != null;
    return scaleTextHeight(m_textDC.getTextDescent());
  }

  /**
   * Set the font associated with this device context, the draw DC
   * and the text DC.
   * @param font AbstractFont the font.
   */
  public void setFont(AbstractFont font) {
    assert m_drawDC != null;
    super.setFont(font);
    m_drawDC.setFont(font);
    m_textDC.setFont(font);
  }

  /**
   * Does nothing; the font is passed on to the underlying DCs in setFont.
   * @param aFont AbstractFont
   * @param iFontScale int
   * @param iFontRes int
   */
  protected void setFnt(AbstractFont aFont, int iFontScale, int iFontRes) {
  }

  private int scaleTextWidth(int iValue) {
    //the text width's we received represent device points (1/96 of an inch)
    //for the resolution of the backing image
    //we need to scale them to the logical resolution.
    return round(m_dTextScaleRatioX * iValue);
  }

  private int scaleTextHeight(int iValue) {
    return round(m_dTextScaleRatioY * iValue);
  }

  /**
   * Measures the width of rotated text.
   * @param schars char[]
   * @param offset int
   * @param length int
   * @param degrees int
   * @return int
   */
  public int getTextWidthWithRotation(char[] schars, int offset, int length, int degrees) {
    assert m_drawDC != null;
    return scaleTextWidth(m_textDC.getTextWidthWithRotation(schars, offset, length, degrees));
  }

  public void dispose() {
    // The draw DC belongs to the caller and is only dropped here. The text DC was created in
    // setDC, so it is disposed here.
    super.dispose();
    m_drawDC = null;
    if (m_textDC != null) {
      m_textDC.dispose();
      m_textDC = null;
    }
  }

  public boolean isPrinting() {
    assert m_drawDC != null;
    return m_drawDC.isPrinting();
  }

  public boolean canRotateText() {
    assert m_drawDC != null;
    return m_drawDC.canRotateText();
  }

  public Transform getTransform() {
    assert m_drawDC != null;
    return m_drawDC.getTransform();
  }

  public Transform setTransform(Transform transform) {
    assert m_drawDC != null;
    return m_drawDC.setTransform(transform);
  }

  public float getOpacity() {
    assert m_drawDC != null;
    return m_drawDC.getOpacity();
  }

  public float setOpacity(float opacity) {
    assert m_drawDC != null;
    return m_drawDC.setOpacity(opacity);
  }

  public short getAntialiasing() {
    assert m_drawDC != null;
    return m_drawDC.getAntialiasing();
  }

  public short setAntialiasing(short antialiasing) {
    assert m_drawDC != null;
    return m_drawDC.setAntialiasing(antialiasing);
  }

  public void fillPieSlice(double x, double y, double widthTwips, double heightTwips,
                           double angle, double sweep) {
    assert m_drawDC != null;
    updateBrush();
    m_drawDC.fillPieSlice(getX(x), getY(y), getWidth(x, widthTwips), getHeight(y, heightTwips),
                          angle, sweep);
  }

  public void framePieSlice(double x, double y, double widthTwips, double heightTwips,
                            double angle, double sweep) {
    assert m_drawDC != null;
    updatePen();
    m_drawDC.framePieSlice(getX(x), getY(y), getWidth(x, widthTwips), getHeight(y, heightTwips),
                           angle, sweep);
  }

  public void pieSlice(double x, double y, double widthTwips, double heightTwips,
                       double angle, double sweep) {
    assert m_drawDC != null;
    updateBrush();
    updatePen();
    m_drawDC.pieSlice(getX(x), getY(y), getWidth(x, widthTwips), getHeight(y, heightTwips),
                      angle, sweep);
  }

  public void drawImage(ImageAdapter imageAdapter,
                        Rect target) {
    assert false;
  }

  public void drawShape(ShapeAdapter shapeAdapter,
                        Rect target) {
    assert false;
  }

  public void fillShape(ShapeAdapter shapeAdapter,
                        Rect target) {
    assert false;
  }

  public void drawImage(Image image,
                        Rect dest) {
    assert false;
  }

  public void drawImage(byte[] bytes,
                        Rect dest) {
    assert false;
  }

  public void drawIcon(Icon icon, int x, int y) {
    assert false;
  }


  public int getLineOffsetX(com.f1j.impl.paint.Pen pen) {
    // A pen whose width in draw pixels is even and positive needs no offset. A zero or odd width
    // is offset by one logical pixel, as cached in updateScaleRes.
    int width = twips2DrawX(pen.getWeight());
    if (width > 0 && (width % 2) == 0) {
      return 0;
    }
    return m_iDeviceSizeOneX;
  }

  public int getLineOffsetY(com.f1j.impl.paint.Pen pen) {
    int width = twips2DrawY(pen.getWeight());
    if (width > 0 && (width % 2) == 0) {
      return 0;
    }
    return m_iDeviceSizeOneY;
  }

  public int getPercentOfTextHeight(int percent, boolean roundUp) {
    // The percentage is taken on the text DC's 96-resolution height first, and the ratio is
    // applied afterwards.
    return scaleTextHeight(scale(m_textDC.getTextHeight(), percent, roundUp));
  }

  public int getPercentOfTextAscent(int percent, boolean roundUp) {
    return scaleTextHeight(scale(m_textDC.getTextAscent(), percent, roundUp));
  }

  //calculate the layout rectangle. It does it's own origin translation
  //so we need to get rid of it
  private int getLayoutX(int x) {
    // getX already adds m_iOriginX, and the layout applies its own translation, so the origin is
    // subtracted again after converting back to logical units.
    return draw2DeviceX(getX(x)) - m_iOriginX;
  }

  private int getLayoutY(int y) {
    return draw2DeviceY(getY(y)) - m_iOriginY;
  }

  public int getCenterX(int x, int width, boolean roundUp, int sign) {
    // The width is halved in draw pixels and then mapped back. Example: 7 draw pixels gives 3 when
    // roundUp is false, or round(3.5) when it is true. The sign is -1 for the left or top edge.
    width = getWidth(x, width);
    int w = roundUp ? round(width / 2d) : width / 2;
    int result = getLayoutX(x) + sign * draw2DeviceX(w);
    return result;
  }

  public int getCenterY(int y, int height, boolean roundUp, int sign) {
    height = getHeight(y, height);
    int h = roundUp ? round(height / 2d) : height / 2;
    int result = getLayoutY(y) + sign * draw2DeviceY(h);
    return result;
  }

  public int getCenterX(int x, int width, boolean roundUp) {
    return getCenterX(x, width, roundUp, 1);
  }

  public int getCenterY(int y, int height, boolean roundUp) {
    return getCenterY(y, height, roundUp, 1);
  }

  public int getLeftFromCenter(int x, int width, boolean roundUp) {
    return getCenterX(x, width, roundUp, -1);
  }

  public int getTopFromCenter(int y, int height, boolean roundUp) {
    return getCenterY(y, height, roundUp, -1);
  }

  public double twips2DrawX(double twips) {
    return m_drawDC.twips2DeviceX(twips);
  }

  public int twips2DrawX(int twips) {
    return m_drawDC.twips2DeviceX(twips);
  }

  public double twips2DrawY(double twips) {
    return m_drawDC.twips2DeviceY(twips);
  }

  public int twips2DrawY(int twips) {
    return m_drawDC.twips2DeviceY(twips);
  }

  public double device2DrawX(double device) {
    return m_drawDC.twips2DeviceX(super.device2TwipsX(device));
  }

  public int device2DrawX(int device) {
    return round(device2DrawX((double) device));
  }

  public double device2DrawY(double device) {
    return m_drawDC.twips2DeviceY(super.device2TwipsY(device));
  }

  public int device2DrawY(int device) {
    return round(device2DrawY((double) device));
  }

  public double draw2TwipsX(double draw) {
    return m_drawDC.device2TwipsX(draw);
  }

  public int draw2TwipsX(int draw) {
    return m_drawDC.device2TwipsX(draw);
  }

  public double draw2TwipsY(double draw) {
    return m_drawDC.device2TwipsY(draw);
  }

  public int draw2TwipsY(int draw) {
    return m_drawDC.device2TwipsY(draw);
  }

  public double draw2DeviceX(double draw) {
    return super.twips2DeviceX(m_drawDC.device2TwipsX(draw));
  }

  public int draw2DeviceX(int draw) {
    // For 1, this returns the size cached by updateScaleRes so that one-pixel lines stay
    // consistent. Other values are converted and rounded.
    return (draw == 1) ?
        m_iDeviceSizeOneX : round(draw2DeviceX((double) draw));
  }

  public double draw2DeviceY(double draw) {
    return super.twips2DeviceY(m_drawDC.device2TwipsY(draw));
  }

  public int draw2DeviceY(int draw) {
    return (draw == 1) ?
        m_iDeviceSizeOneY : round(draw2DeviceY((double) draw));
  }
  public void clip(int[] xPoints, int[] yPoints, int nPoints) {
    assert m_drawDC != null;
    m_drawDC.clip(xPoints, yPoints, nPoints);
  }
}
