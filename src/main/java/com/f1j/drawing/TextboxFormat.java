/*
 * Declares the public API for a text box's inner margins, given in points, and for the switch to
 * automatic margins. Each margin setter may throw; TextboxFormatImpl throws
 * InvalidArgumentException for a negative value. The EProperty constants name each property, and
 * the implementation uses them as its define flags.
 */
package com.f1j.drawing;

import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Inner margins of a text box, in points, or automatic margins.
 */
public interface TextboxFormat extends FormatBase
{
  public boolean isAutoMargins();
  public void setAutoMargins(boolean newVal);
  public double getMarginBottom();
  public void setMarginBottom(double newVal) throws InvalidArgumentException, F1Exception;
  public double getMarginLeft();
  public void setMarginLeft(double newVal) throws InvalidArgumentException, F1Exception;
  public double getMarginRight();
  public void setMarginRight(double newVal) throws InvalidArgumentException, F1Exception;
  public double getMarginTop();
  public void setMarginTop(double newVal) throws InvalidArgumentException, F1Exception;

  static public final class EProperty extends FormatBase.EProperty {
    /**
     * One counter shared by every EProperty of this class, not one per instance.
     */
    private static int m_nCounter = 0;

    public int getNextPosition() {
      // Hands out the current value and then increments it, so successive calls return 0, 1, 2 and
      // so on.
      return m_nCounter++;
    }
  };

  /**
   * TextboxFormatImpl.validateProperty accepts only keys of this EProperty class.
   */
  static public final EProperty eAutoMargins = new EProperty();
  static public final EProperty eMarginBottom = new EProperty();
  static public final EProperty eMarginLeft = new EProperty();
  static public final EProperty eMarginRight = new EProperty();
  static public final EProperty eMarginTop = new EProperty();
}
