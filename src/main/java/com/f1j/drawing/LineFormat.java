package com.f1j.drawing;

import com.f1j.util.F1Enum;
import com.f1j.util.FormatBase;

/**
 * Line settings of a shape: color, dash style, weight, visibility and the arrowheads at both ends.
 */
public interface LineFormat extends FormatBase {

  /**
   * Gets the length of the arrowhead at the beginning of a shape.
   */
  public EArrowheadLength getBeginArrowheadLength();
  
  /**
   * Gets the style of the arrowhead at the beginning of a shape.
   */
  public EArrowheadStyle getBeginArrowheadStyle();
  
  /**
   * Gets the width of the arrowhead at the beginning of a shape.
   */
  public EArrowheadWidth getBeginArrowheadWidth();
  
  /**
   * Gets the line style (solid, dash, round dot, and so on).
   */
  public EDashStyle getDashStyle();
  
  /**
   * Gets the length of the arrowhead at the end of a shape.
   */
  public EArrowheadLength getEndArrowheadLength();
  
  /**
   * Gets the style of the arrowhead at the end of a shape.
   */
  public EArrowheadStyle getEndArrowheadStyle();
  
  /**
   * Gets the width of the arrowhead at the end of a shape.
   */
  public EArrowheadWidth getEndArrowheadWidth();
  
  /**
   * Gets the line color. See the description of foreground color.
   */
  public int getForeColor();
  
  /**
   * Gets the line color index.
   */
  public int getForeColorIndex();
  
  /**
   * Checks whether the line color is a color index or RGB.
   */
  public boolean isForeColorIndex();
  
  /**
   * Gets a boolean value indicating whether the line is visible.
   */
  public boolean isVisible();
  
  /**
   * Gets the weight (thickness) of a line.
   */
  public double getWeight();
  
  /**
   * Sets the length of the arrowhead at the beginning of a shape.
   */
  public void setBeginArrowheadLength(EArrowheadLength eBeginArrowheadLength);
  
  /**
   * Sets the style of the arrowhead at the beginning of a shape.
   */
  public void setBeginArrowheadStyle(EArrowheadStyle eBeginArrowheadStyle);
  
  /**
   * Sets the width of the arrowhead at the beginning of a shape.
   */
  public void setBeginArrowheadWidth(EArrowheadWidth eBeginArrowheadWidth);
  
  /**
   * Sets the dash style.
   */
  public void setDashStyle(EDashStyle eDashStyle);
  
  /**
   * Sets the length of the arrowhead at the end of a shape.
   */
  public void setEndArrowheadLength(EArrowheadLength eEndArrowheadLength);
  
  /**
   * Sets the style of the arrowhead at the end of a shape.
   */
  public void setEndArrowheadStyle(EArrowheadStyle eEndArrowheadStyle);
  
  /**
   * Sets the width of the arrowhead at the end of a shape.
   */
  public void setEndArrowheadWidth(EArrowheadWidth eEndArrowheadWidth);
  
  /**
   * Sets the line color. See the description of foreground color.
   */
  public void setForeColor(int rgb);
  
  /**
   * Sets the line color index.
   */
  public void setForeColorIndex(int nColorIndex);
  
  /**
   * Sets a boolean value indicating whether the line is visible.
   */
  public void setVisible(boolean bVisible);
  
  /**
   * Sets the weight (thickness) of a line.
   */
  public void setWeight(double dWeight);

  static public final class EArrowheadLength extends F1Enum {
    /**
     * The code is narrowed to short, so values outside the short range wrap. The same holds for
     * the other enum classes here.
     */
    public EArrowheadLength(int value) {
      super((short)value);
    }
  };

  static public final class EArrowheadStyle extends F1Enum {
    public EArrowheadStyle(int value) {
      super((short)value);
    }
  };

  static public final class EArrowheadWidth extends F1Enum {
    public EArrowheadWidth(int value) {
      super((short)value);
    }
  };

  static public final class EDashStyle extends F1Enum {
    public EDashStyle(int value) {
      super((short)value);
    }
  };

  static public final class EProperty extends FormatBase.EProperty {
    /**
     * This counter is static, so every EProperty of this interface draws from one sequence
     * starting at 0.
     */
    private static int m_nCounter = 0;
    
    /**
     * Each call returns the current count and then advances it by one. The increment is not
     * synchronized, so concurrent calls can return the same number.
     */
    public int getNextPosition() {
      return m_nCounter++;
    }
  };
  
  /**
   * Static fields initialize in textual order, so reordering these declarations changes which
   * property is created first.
   */
  static public final EProperty eBeginArrowheadLength = new EProperty();
  static public final EProperty eBeginArrowheadStyle = new EProperty();
  static public final EProperty eBeginArrowheadWidth = new EProperty();
  static public final EProperty eDashStyle = new EProperty();
  static public final EProperty eEndArrowheadLength = new EProperty();
  static public final EProperty eEndArrowheadStyle = new EProperty();
  static public final EProperty eEndArrowheadWidth = new EProperty();
  /**
   * One property covers both the RGB color and the color index; isForeColorIndex tells which one
   * applies.
   */
  static public final EProperty eForeColor = new EProperty();
  static public final EProperty eVisible = new EProperty();
  static public final EProperty eWeight = new EProperty();

  /**
   * Length and width codes run from 0 to 2, smallest to largest.
   */
  static public final EArrowheadLength eArrowheadLengthShort = new EArrowheadLength(0);
  static public final EArrowheadLength eArrowheadLengthMedium = new EArrowheadLength(1);
  static public final EArrowheadLength eArrowheadLengthLong = new EArrowheadLength(2);

  /**
   * Style 0 means no arrowhead is drawn at that end.
   */
  static public final EArrowheadStyle eArrowheadNone = new EArrowheadStyle(0);
  static public final EArrowheadStyle eArrowheadSolid = new EArrowheadStyle(1);
  static public final EArrowheadStyle eArrowheadStealth = new EArrowheadStyle(2);
  static public final EArrowheadStyle eArrowheadDiamond = new EArrowheadStyle(3);
  static public final EArrowheadStyle eArrowheadOval = new EArrowheadStyle(4);
  static public final EArrowheadStyle eArrowheadOpen = new EArrowheadStyle(5);

  static public final EArrowheadWidth eArrowheadWidthNarrow = new EArrowheadWidth(0);
  static public final EArrowheadWidth eArrowheadWidthMedium = new EArrowheadWidth(1);
  static public final EArrowheadWidth eArrowheadWidthWide = new EArrowheadWidth(2);

  /**
   * Dash codes are not contiguous. Only 0, 2 and 6 through 10 are used, and they are listed here
   * by name rather than by value.
   */
  static public final EDashStyle eDash = new EDashStyle(6);
  static public final EDashStyle eDashDot = new EDashStyle(8);
  static public final EDashStyle eLongDash = new EDashStyle(7);
  static public final EDashStyle eLongDashDot = new EDashStyle(9);
  static public final EDashStyle eLongDashDotDot = new EDashStyle(10);
  static public final EDashStyle eRoundDot = new EDashStyle(2);
  static public final EDashStyle eSolid = new EDashStyle(0);
  static public final EDashStyle eSquareDot = new EDashStyle(2);
}
