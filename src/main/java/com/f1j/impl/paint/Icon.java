package com.f1j.impl.paint;

/**
 * The size of an icon, given as a width and a height.
 */
public interface Icon
{
  /**
   * @return the width of this icon.
   */

  public int getWidth();

  /**
   * @return the height of this icon.
   */

  public int getHeight();

}
