/*
 * Declares the get and set contract for a marker format: its type (auto, custom or none), style,
 * size in points or twips, and fore and back colors given as values or palette indices. Style
 * constants carry codes 1 to 11, and getEStyle returns the style for a short code. EProperty
 * constants name the editable properties.
 */
package com.f1j.chart;

import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

public interface MarkerFormat extends FormatBase
{
  int getAutoColorIndex();

  int getBackColor();

  int getForeColor();

  int getBackColorIndex();

  int getForeColorIndex();

  EType getType();

  EStyle getStyle();

  double getSizePoints();

  int getSizeTwips();

  boolean isAuto();

  boolean isNone();

  boolean isForeColorNone();

  boolean isBackColorNone();

  boolean isForeColorIndex();

  boolean isBackColorIndex();

  void setAuto();

  void setNone();

  void setCustom();

  void setStyle(final EStyle p0);

  void setType(final EType p0);

  void setForeColor(final int p0);

  void setBackColor(final int p0);

  void setForeColorNone();

  void setBackColorNone();

  void setForeColorIndex(final int p0);

  void setBackColorIndex(final int p0);

  void setSizePoints(final double p0) throws InvalidArgumentException, F1Exception;

  void setSizeTwips(final int p0) throws InvalidArgumentException, F1Exception;

  EStyle getEStyle(final short p0) throws InvalidArgumentException, F1Exception;

  EStyle eSquare = new EStyle((short)1);
  EStyle eDiamond = new EStyle((short)2);
  EStyle eTriangle = new EStyle((short)3);
  EStyle eX = new EStyle((short)4);
  EStyle eStar = new EStyle((short)5);
  EStyle eDowJonesClose = new EStyle((short)6);
  EStyle eStdDeviation = new EStyle((short)7);
  EStyle eCircle = new EStyle((short)8);
  EStyle ePlus = new EStyle((short)9);
  EStyle eDownTriangle = new EStyle((short)10);
  EStyle eDowJonesOpen = new EStyle((short)11);
  EType eAuto = new EType();
  EType eCustom = new EType();
  EType eNone = new EType();
  EProperty eStyle = new EProperty();
  EProperty eForeColor = new EProperty();
  EProperty eBackColor = new EProperty();
  EProperty eSize = new EProperty();
  EProperty eType = new EProperty();

  /**
   * getNextPosition hands out values from one static counter shared by all EProperty instances.
   * The counter starts at 0 and rises by one on each call, not on each construction.
   */
  final class EProperty extends FormatBase.EProperty
  {
    private static int m_nCounter;

    public int getNextPosition()
    {
      return m_nCounter++;
    }

    static
    {
      EProperty.m_nCounter = 0;
    }
  }

  final class EStyle extends F1Enum
  {
    public EStyle(final short n)
    {
      super(n);
    }
  }

  /**
   * Unlike EStyle, EType passes no code to F1Enum.
   */
  final class EType extends F1Enum
  {
  }
}
