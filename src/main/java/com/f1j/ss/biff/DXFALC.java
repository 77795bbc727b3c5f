/*
 * Holds the optional alignment attributes of a differential format, where a null field means "not
 * set": horizontal and vertical alignment, wrap, rotation, indent, shrink-to-fit, merge and
 * reading order. The reader constructor unpacks them from one 32-bit bit-packed word followed by a
 * separate int indent, and write packs them back in the same bit order. DXFN creates this object
 * and then clears fields according to its own null flags. DXFN also calls mustWrite to decide
 * whether the block is emitted at all.
 */
package com.f1j.ss.biff;

import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.BitReader;
import com.f1j.util.BitWriter;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class DXFALC {
   public Boolean fWrap;
   public Boolean fShrinkToFit;

   public Short alc;
   public Short alcv;
   public Short trot;
   public Short iReadingOrder;

   public Boolean fJustLast;
   public Boolean fMergeCell;

   public Integer cIndent;
   public Integer iIndent;

   public DXFALC() {
   }

   /**
    * True as soon as any one attribute is non-null, including the reading order and either indent
    * form.
    */
   public boolean mustWrite() {
      return this.alc != null
         || this.fWrap != null
         || this.alcv != null
         || this.fJustLast != null
         || this.trot != null
         || this.cIndent != null
         || this.fShrinkToFit != null
         || this.fMergeCell != null
         || this.iReadingOrder != null
         || this.iIndent != null;
   }

   /**
    * Bit widths in read order are 3, 1, 3, 1, 8, 4, 1, 1 and 2, which is 24 bits, plus the 8
    * skipped bits, so one 32-bit word is consumed before the int indent.
    */
   public DXFALC(BifReader reader) throws InvalidFileException, IOException {
      BitReader bits = reader.readIntBits();
      this.alc = bits.getUShort(3);
      if (this.alc == 255) {
         this.alc = null;
      }

      this.fWrap = bits.getBoolean();
      this.alcv = bits.getUShort(3);
      this.fJustLast = bits.getBoolean();
      this.trot = bits.getUShort(8);
      this.cIndent = bits.getUInt(4);
      this.fShrinkToFit = bits.getBoolean();
      this.fMergeCell = bits.getBoolean();
      this.iReadingOrder = bits.getUShort(2);
      // Consumes the last 8 bits of the word so that the next read starts at the indent int.
      bits.skip(8);
      this.iIndent = reader.getInt();
      // 255 means no extended indent; otherwise it replaces the 4-bit indent
      if (this.iIndent == 255) {
         this.iIndent = null;
      } else {
         this.cIndent = null;
      }
   }

   public void write(BifWriter writer) throws Exception {
      // After a read only one indent form survives: a value of 255 in the extended indent keeps
      // cIndent, and any other value keeps iIndent.
      assert this.cIndent == null || this.iIndent == null;

      BitWriter bits = new BitWriter();
      bits.putShort(this.alc == null ? (short) 255 : this.alc.shortValue(), 3);
      bits.putBoolean(this.fWrap);
      bits.putShort(this.alcv, 3);
      bits.putBoolean(this.fJustLast);
      bits.putShort(this.trot, 8);
      bits.putInt(this.cIndent, 4);
      bits.putBoolean(this.fShrinkToFit);
      bits.putBoolean(this.fMergeCell);
      bits.putShort(this.iReadingOrder, 2);
      bits.skip(8);
      writer.writeIntBits(bits);
      // Null is written as 255, the value the reader turns back into null.
      writer.putInt(this.iIndent == null ? 255 : this.iIndent.intValue());
   }
}
