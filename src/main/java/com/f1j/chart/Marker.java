/*
 * Holds a chart marker's look: palette indices for foreground and background, a size, a style code
 * where 0 means none, and an auto flag. Each single-field setter clears the auto flag, while
 * init(int) fills every field from the Helpers defaults for an index and sets it. getRWMarker
 * wraps the marker in a read-write view whose fill maps to the background index and whose pen maps
 * to the foreground index.
 */
package com.f1j.chart;

import com.f1j.impl.paint.RWFill;
import com.f1j.impl.paint.RWPen;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;

public class Marker
  extends Obj
{
  public final ChartImpl m_chart;
  public int m_iBackground;
  public int m_iForeground;
  public int m_iSize;
  public short m_sStyle;
  /**
   * True while the marker uses default values; any single-field setter turns it off.
   */
  public boolean m_bAuto;

  public Marker(final ChartImpl chart)
  {
    this.m_chart = chart;
  }

  protected Marker(final Marker marker, final CopyInfo copyInfo)
  {
    super(marker, copyInfo);
    this.m_chart = Helpers.getDstCopy(marker.m_chart, copyInfo);
  }

  @Override
  public Mutable newInstance(final CopyInfo copyInfo)
  {
    return new Marker(this, copyInfo);
  }

  /**
   * Copies the five value fields from another Marker. copyInfo is not read and m_chart is left
   * unchanged.
   */
  public void copy(final Const const1, final CopyInfo copyInfo)
  {
    final Marker marker = (Marker)const1;
    this.m_iSize = marker.m_iSize;
    this.m_sStyle = marker.m_sStyle;
    this.m_iBackground = marker.m_iBackground;
    this.m_iForeground = marker.m_iForeground;
    this.m_bAuto = marker.m_bAuto;
  }

  /**
   * Two auto markers count as equal whatever values they store; otherwise every field must match.
   */
  public boolean equals(final Marker marker)
  {
    if (this.m_bAuto && marker.m_bAuto)
    {
      return true;
    }
    return this.m_iSize == marker.m_iSize && this.m_sStyle == marker.m_sStyle && this.m_iBackground == marker.m_iBackground && this.m_iForeground == marker.m_iForeground && this.m_bAuto == marker.m_bAuto;
  }

  public boolean isAuto()
  {
    return this.m_bAuto;
  }

  public boolean isNone()
  {
    return this.m_sStyle == 0;
  }

  /**
   * Sets all fields at once and takes bAuto as given, unlike the single-field setters.
   */
  public void set(final int iForeground, final int iBackground, final int iSize, final short sStyle, final boolean bAuto)
  {
    this.m_iForeground = iForeground;
    this.m_iBackground = iBackground;
    this.m_iSize = iSize;
    this.m_sStyle = sStyle;
    this.m_bAuto = bAuto;
  }

  public void setAuto()
  {
    this.m_bAuto = true;
  }

  public void setNone()
  {
    this.setStyle((short)0);
  }

  public void setStyle(final short sStyle)
  {
    this.m_sStyle = sStyle;
    this.m_bAuto = false;
  }

  public void setSize(final int iSize)
  {
    this.m_iSize = iSize;
    this.m_bAuto = false;
  }

  public void setBackground(final int iBackground)
  {
    this.m_iBackground = iBackground;
    this.m_bAuto = false;
  }

  public void setForeground(final int iForeground)
  {
    this.m_iForeground = iForeground;
    this.m_bAuto = false;
  }

  void init(final int n)
  {
    this.m_iSize = Helpers.getMarkerAutoSize();
    this.m_sStyle = Helpers.getMarkerAutoStyle(n);
    this.m_iForeground = Helpers.getMarkerAutoForeground(n);
    this.m_iBackground = Helpers.getMarkerAutoBackground(n);
    this.m_bAuto = true;
  }

  public void init(final Marker marker)
  {
    this.copy(marker, null);
  }

  /**
   * An auto marker is always default. A non-auto marker also counts as default when each field
   * equals the Helpers default for index n.
   */
  boolean isDefaultFormat(final int n)
  {
    if (this.m_bAuto)
    {
      return true;
    }
    return this.m_iSize == Helpers.getMarkerAutoSize() && this.m_sStyle == Helpers.getMarkerAutoStyle(n) && this.m_iForeground == Helpers.getMarkerAutoForeground(n) && this.m_iBackground == Helpers.getMarkerAutoBackground(n);
  }

  /**
   * Copies this marker into the format object, then gives it the auto foreground and auto style
   * for index n.
   */
  void getFormatValues(final FormatImpl formatImpl, final int n) throws InvalidArgumentException
  {
    formatImpl.m_marker.set(this);
    formatImpl.m_marker.setAutoValues(Helpers.getMarkerAutoForeground(n), Helpers.getMarkerAutoStyle(n));
  }

  void setFormatValues(final FormatImpl formatImpl)
  {
    formatImpl.m_marker.get(this);
  }

  public RWMarker getRWMarker(final RWBase rwBase, final int n)
  {
    return new RWMarkerImpl(rwBase, n);
  }

  private final class RWMarkerImpl
    extends RWBase
    implements RWMarker
  {
    /**
     * Index passed to Helpers when checking whether the colors are the defaults.
     */
    private final int m_index;

    private RWMarkerImpl(final RWBase rwBase, final int index)
    {
      super(rwBase);
      this.m_index = index;
    }

    /**
     * Scales by 20 and adds 0.05 before truncating, so 5.0 gives 100 and 4.99 gives (int)99.85 =
     * 99.
     */
    public void setSize(final double n)
    {
      Marker.this.setSize((int)(n * 20.0 + 0.05));
    }

    /**
     * Inverse of setSize, so a stored 100 reads back as 5.0.
     */
    public double getSize()
    {
      return Marker.this.m_iSize / 20.0;
    }

    public void setStyle(final short style)
    {
      Marker.this.setStyle(style);
    }

    public short getStyle()
    {
      return Marker.this.m_sStyle;
    }

    public boolean isAuto()
    {
      return Marker.this.m_bAuto;
    }

    public boolean isFillUsed()
    {
      return true;
    }

    public boolean isLineUsed()
    {
      return true;
    }

    public RWFill getFill()
    {
      return new MarkerFill();
    }

    public RWPen getPen()
    {
      return new MarkerPen();
    }

    /**
     * Compares only the two colors with their defaults; size and style are not checked.
     */
    public boolean isDefaultFormat()
    {
      return Marker.this.m_iBackground == Helpers.getMarkerAutoBackground(this.m_index) && Marker.this.m_iForeground == Helpers.getMarkerAutoForeground(this.m_index);
    }

    public void setExcel2007ShapePropertiesDefaults()
    {
    }

    public boolean isShadow()
    {
      return false;
    }

    public void setShadow(final boolean b)
    {
    }

    /**
     * Fill view that is always solid and maps to the marker's background index.
     */
    private class MarkerFill
      implements RWFill
    {
      /**
       * The marker's fill stands in no set of fills, so it has no index.
       */
      public int getIndex()
      {
        return -1;
      }

      public ColorImpl getForegroundColor()
      {
        return ColorImpl.createCompatiblePaletteColor(Marker.this.m_iBackground);
      }

      public ColorImpl getBackgroundColor()
      {
        return null;
      }

      /**
       * Reduces the color to the nearest chart palette index, and setBackground clears the auto
       * flag.
       */
      public void setSolid(final ColorImpl colorImpl)
      {
        Marker.this.setBackground(colorImpl.getNearestPaletteIndex(Marker.this.m_chart, 65));
      }

      /**
       * Patterns are not kept: the first color becomes a solid fill and the pattern and second
       * color are ignored.
       */
      public void setPattern(final int n, final ColorImpl colorImpl, final ColorImpl colorImpl2)
      {
        this.setSolid(colorImpl);
      }

      public boolean isSolid()
      {
        return true;
      }

      public boolean isAuto()
      {
        return Marker.this.m_iBackground == Helpers.getMarkerAutoBackground(RWMarkerImpl.this.m_index);
      }

      public boolean isPattern()
      {
        return false;
      }

      public int getPattern()
      {
        assert false;
        return 0;
      }

      public boolean isTransparent()
      {
        return false;
      }

      public void setTransparent()
      {
      }
    }

    /**
     * Pen view mapped to the foreground index, reporting style 1 and width 0. Its style and width
     * setters do nothing.
     */
    private class MarkerPen
      implements RWPen
    {
      public ColorImpl getColor()
      {
        return ColorImpl.createCompatiblePaletteColor(Marker.this.m_iForeground);
      }

      public void setColor(final ColorImpl colorImpl)
      {
        // Reduces the color to the nearest chart palette index, and setForeground clears the auto
        // flag.
        Marker.this.setForeground(colorImpl.getNearestPaletteIndex(Marker.this.m_chart, 64));
      }

      public boolean isDefaultColor()
      {
        return Marker.this.m_iForeground == Helpers.getMarkerAutoForeground(RWMarkerImpl.this.m_index);
      }

      public boolean isTransparent()
      {
        return false;
      }

      public void setTransparent()
      {
      }

      public int getStyle()
      {
        return 1;
      }

      public void setStyle(final int n)
      {
      }

      public int getWidthEMUs()
      {
        return 0;
      }

      public void setWidthEMUs(final int n)
      {
      }

      public boolean isDefaultWidth()
      {
        return true;
      }

      /**
       * Auto exactly when the foreground equals the default for this index.
       */
      public boolean isAuto()
      {
        return this.isDefaultColor();
      }

      public void setDefaultColor(final PaletteSource paletteSource, final int n)
      {
      }
    }
  }
}
