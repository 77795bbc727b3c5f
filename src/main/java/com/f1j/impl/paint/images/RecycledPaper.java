/*
 * Supplies a fixed GIF data string to callers through the GIFData interface's getGifData.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class RecycledPaper implements GIFData 
{

  private 
  static final String RecycledPaperData =
    "";

  @Override
  public String getGifData()
  {
    return RecycledPaperData;
  }

}
