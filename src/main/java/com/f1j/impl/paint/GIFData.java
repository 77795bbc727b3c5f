package com.f1j.impl.paint;

/**
 * Supplies image data as a string through getGifData.
 */
public interface GIFData
{
  /**
   * Returns the gif data.
   */
  public String getGifData();
}
