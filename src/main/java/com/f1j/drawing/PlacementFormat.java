/*
 * Declares get and set pairs for a shape's height, width, scale values, rotation and aspect ratio
 * lock, plus read-only original height and width, and names each property with an EProperty
 * constant. The two size setters, the rotation setter and the two scale setters declare
 * InvalidArgumentException and F1Exception; the two boolean setters declare neither.
 */
package com.f1j.drawing;

import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Size, scale and rotation of a shape.
 */
public interface PlacementFormat extends FormatBase
{
  public double getHeight();
  public double getOriginalHeight();
  public double getOriginalWidth();
  public int getRotation();
  public int getScaleHeight();
  public int getScaleWidth();
  public double getWidth();
  public boolean isLockAspectRatio();
  public boolean isScaleRelativeToOriginalSize();
  public void setHeight(double newVal) throws InvalidArgumentException, F1Exception;
  public void setLockAspectRatio(boolean newVal);
  public void setScaleRelativeToOriginalSize(boolean newVal);
  public void setRotation(int newVal) throws InvalidArgumentException, F1Exception;
  public void setScaleHeight(int newVal) throws InvalidArgumentException, F1Exception;
  public void setScaleWidth(int newVal) throws InvalidArgumentException, F1Exception;
  public void setWidth(double newVal) throws InvalidArgumentException, F1Exception;

  static public final class EProperty extends FormatBase.EProperty {
    /**
     * This counter is static, so every EProperty of this interface draws from one sequence
     * starting at 0.
     */
    private static int m_nCounter = 0;

    /**
     * Post-increment returns the count before raising it, so the first call gets 0 and the second
     * gets 1.
     */
    public int getNextPosition() {
      return m_nCounter++;
    }
  };

  /**
   * These are created in this order, alphabetical by property, when the interface is initialized;
   * a constant added among them moves every constant after it one place later in that order.
   */
  static public final EProperty eHeight = new EProperty();
  static public final EProperty eLockAspectRatio = new EProperty();
  static public final EProperty eOriginalHeight = new EProperty();
  static public final EProperty eOriginalWidth = new EProperty();
  static public final EProperty eRotation = new EProperty();
  static public final EProperty eScaleHeight = new EProperty();
  static public final EProperty eScaleRelativeToOriginalSize = new EProperty();
  static public final EProperty eScaleWidth = new EProperty();
  static public final EProperty eWidth = new EProperty();
}
