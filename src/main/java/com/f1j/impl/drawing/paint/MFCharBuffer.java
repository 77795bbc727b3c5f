/*
 * Character buffer that can carry text runs next to its characters. Equality and hashing take the
 * runs into account, treating null runs and runs with no fonts the same way, and copying clones
 * the runs along with the text.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.impl.paint.Helpers;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class MFCharBuffer extends CharBuffer {
   /**
    * Runs describing fonts over the text; null means none. Stored as given by setTextRuns and the
    * constructors, without copying.
    */
   public MFTextRuns m_textRuns;

   public MFCharBuffer() {
   }

   protected MFCharBuffer(MFCharBuffer buffer, CopyInfo info) {
      super(buffer, info);
   }

   public MFCharBuffer(int capacity) {
      super(capacity);
   }

   public MFCharBuffer(String text, MFTextRuns textRuns) {
      super(text);
      this.m_textRuns = textRuns;
   }

   public MFCharBuffer(CharBuffer buffer, MFTextRuns textRuns) {
      super(buffer);
      this.m_textRuns = textRuns;
   }

   public Mutable newInstance(CopyInfo info) {
      return new MFCharBuffer(this, info);
   }

   public void copy(Const c, CopyInfo info) {
      // Runs are cloned through the copy info before the base copy of the characters.
      this.m_textRuns = Helpers.clone(((MFCharBuffer)c).m_textRuns, info);
      super.copy(c, info);
   }

   public boolean equalsCharBuffer(CharBuffer buffer) {
      return super.equalsCharBuffer(buffer);
   }

   public boolean equals(Object o) {
      if (!(o instanceof MFCharBuffer)) {
         assert o instanceof CharBuffer;

         // a plain buffer only matches when there are no runs
         return (this.m_textRuns == null || this.m_textRuns.getNumFonts() == 0) && super.equalsCharBuffer((CharBuffer)o);
      } else {
         MFCharBuffer buffer = (MFCharBuffer)o;
         MFTextRuns textRuns = buffer.getTextRuns();
         if (textRuns == null) {
            if (this.m_textRuns != null && this.m_textRuns.getNumFonts() != 0) {
               return false;
            }
         } else if (this.m_textRuns == null ? textRuns.getNumFonts() != 0 : !this.m_textRuns.equals(textRuns)) {
            return false;
         }

         return super.equalsCharBuffer(buffer);
      }
   }

   public boolean equalsString(String s) {
      return super.equalsString(s);
   }

   public MFTextRuns getTextRuns() {
      return this.m_textRuns;
   }

   public static MFTextRuns getTextRuns(CharBuffer buffer) {
      return buffer instanceof MFCharBuffer ? ((MFCharBuffer)buffer).getTextRuns() : null;
   }

   public int hashCode() {
      // Mixes in the font count shifted into the top byte, so 2 fonts XOR in 0x02000000; null runs
      // and zero-font runs both add 0, agreeing with equals.
      return super.hashCode() ^ (this.m_textRuns == null ? 0 : this.m_textRuns.getNumFonts() << 24);
   }

   public void setTextRuns(MFTextRuns textRuns) {
      this.m_textRuns = textRuns;
   }
}
