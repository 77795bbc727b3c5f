/*
 * Declares getters and setters for a cell format's alignment settings, plus one EProperty constant
 * per setting, each built when the interface is initialized.
 */
package com.f1j.ss.styles;

import com.f1j.ss.Range;
import com.f1j.util.FormatBase;

public abstract interface AlignmentFormat extends FormatBase
{
  public abstract HorizontalAlignment getHorizontalAlignemnt();

  public abstract void setHorizontalAlignment(HorizontalAlignment alignment);

  public abstract int getIndent();

  public abstract void setIndent(int indent);

  public abstract VerticalAlignment getVerticalAlignment();

  public abstract void setVerticalAlignment(VerticalAlignment alignment);

  public abstract int getOrientation();

  public abstract void setOrientation(int orientation);

  public abstract boolean isVerticalText();

  public abstract void setVerticalText(boolean verticalText);

  public abstract boolean isWordWrap();

  public abstract void setWordWrap(boolean wordWrap);

  public abstract boolean isMergeCells();

  public abstract void setMergeCells(boolean mergeCells);

  public abstract TextDirection getTextDirection();

  public abstract void setTextDirection(TextDirection direction);

  public abstract boolean wouldMergedCellsLoseData(Range range);

  public static final AlignmentFormat.EProperty eHorizontalAlignment = new EProperty();
  public static final AlignmentFormat.EProperty eIndent = new EProperty();
  public static final AlignmentFormat.EProperty eVerticalAlignment = new EProperty();
  public static final AlignmentFormat.EProperty eOrientation = new EProperty();
  public static final AlignmentFormat.EProperty eVerticalText = new EProperty();
  public static final AlignmentFormat.EProperty eWordWrap = new EProperty();
  public static final AlignmentFormat.EProperty eMergeCells = new EProperty();
  public static final AlignmentFormat.EProperty eTextDirection = new EProperty();

  public static final class EProperty extends FormatBase.EProperty
  {
    /**
     * Static, so one counter is shared by every EProperty instance.
     */
    private static int m_nCounter = 0;

    /**
     * Returns 0, 1, 2 and so on across calls on any instance, so a value depends on global call
     * order rather than on which constant is asked. The int wraps to negative after
     * Integer.MAX_VALUE calls.
     */
    public int getNextPosition()
    {
      return m_nCounter++;
    }

    /**
     * Package-private, so only code in this package can create further properties.
     */
    EProperty()
    {
    }
  }
}
