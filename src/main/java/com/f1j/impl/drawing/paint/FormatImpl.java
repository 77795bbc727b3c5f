/*
 * Drawing format that passes fonts with their text runs to its font format, cast to this package's
 * font format type, which getFontFormat must therefore return.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.util.CopyInfo;

public abstract class FormatImpl<T extends FormatImpl<T>> extends com.f1j.impl.paint.FormatImpl<T> {
   protected FormatImpl() {
   }

   protected FormatImpl(FormatImpl<T> impl, CopyInfo info) {
      super(impl, info);
   }

   public void setFont(Font font, MFTextRuns runs) {
      ((FontFormatImpl)this.getFontFormat()).set(font, runs);
   }

   /**
    * start and end are inclusive positions.
    */
   public void setFont(Font font, MFTextRuns runs, int start, int end) {
      ((FontFormatImpl)this.getFontFormat()).set(font, runs, start, end);
   }

   public void addFont(Font font, MFTextRuns runs) {
      ((FontFormatImpl)this.getFontFormat()).add(font, runs);
   }
}
