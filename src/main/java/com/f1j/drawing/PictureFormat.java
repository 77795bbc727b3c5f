/*
 * Declares the crop properties of a picture as getter and setter pairs, and the property keys that
 * flag which crops are defined. The keys are EProperty objects that number themselves from one
 * counter.
 */
package com.f1j.drawing;

import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Cropping of a picture: the part cut off at each edge, in points.
 */
public interface PictureFormat extends FormatBase
{
  public double getCropBottom();
  public void setCropBottom(double newVal) throws InvalidArgumentException, F1Exception;
  public double getCropLeft();
  public void setCropLeft(double newVal) throws InvalidArgumentException, F1Exception;
  public double getCropRight();
  public void setCropRight(double newVal) throws InvalidArgumentException, F1Exception;
  public double getCropTop();
  public void setCropTop(double newVal) throws InvalidArgumentException, F1Exception;

  static public final class EProperty extends FormatBase.EProperty {
    /**
     * Static, so one counter serves every EProperty; each call to getNextPosition returns its
     * value and then adds one, starting at 0.
     */
    private static int m_nCounter = 0;

    public int getNextPosition() {
      return m_nCounter++;
    }
  };

  static public final EProperty eCropBottom = new EProperty();
  static public final EProperty eCropLeft = new EProperty();
  static public final EProperty eCropRight = new EProperty();
  static public final EProperty eCropTop = new EProperty();
}
