/*
 * Supplies a fixed GIF data string to callers through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Cork implements GIFData {
  private static final String CorkData = "";


@Override
public String getGifData(){
     // Each call returns the same shared constant.
     return CorkData;

   }


}
