package com.f1j.ss.pivot;

import com.f1j.impl.paint.Rect;

/**
 * Pivot-specific UIEvent subclass with the added information about which Field object the event applies to
 */
public class UIEvent extends com.f1j.ss.UIEvent
{
  /**
   * This is null until setField is called, and only this package can set it.
   */
  private Field m_field;

  public UIEvent(Object source, EAction eAction, EContext eContext, int mRow, int mCol, Rect selection)
  {
    super(source, eAction, eContext, mRow, mCol, selection);
  }

  public Field getField()
  {
    return m_field;
  }

  void setField(Field f)
  {
    m_field = f;
  }
}
