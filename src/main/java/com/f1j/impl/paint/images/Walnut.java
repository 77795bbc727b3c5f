/*
 * Supplies one fixed GIF data string, stored in a constant, through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Walnut implements GIFData {

   private static final String WalnutData =
         "";

   @Override
   public String getGifData() {
      return WalnutData;
   }
}
