/*
 * Holds optional border attributes, a line style and a colour for each of the four sides plus a
 * diagonal style, a diagonal colour and two diagonal direction flags. The reader constructor
 * decodes two 32-bit bit-packed words: it converts style codes through BifHelpers and resolves
 * colour indexes through the reader. write reverses this, turning styles into codes and colours
 * into nearest palette indexes. DXFN clears side fields afterwards from its null flags, and before
 * writing it asserts that each style and its colour are null together.
 */
package com.f1j.ss.biff;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BifHelpers;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.util.BitReader;
import com.f1j.util.BitWriter;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class DXFBdr {
   public BorderStyleImpl dgLeft;
   public BorderStyleImpl dgRight;
   public BorderStyleImpl dgTop;
   public BorderStyleImpl dgBottom;
   public ColorImpl icvLeft;
   public ColorImpl icvRight;
   public Boolean bitDiagDown;
   public Boolean bitDiagUp;
   public ColorImpl icvTop;
   public ColorImpl icvBottom;
   public ColorImpl icvDiag;
   public BorderStyleImpl dgDiag;

   public DXFBdr() {
   }

   /**
    * DXFN emits the border block when this is true, that is when any style, colour or direction
    * flag is set.
    */
   public boolean mustWrite() {
      return this.dgLeft != null
         || this.dgRight != null
         || this.dgTop != null
         || this.dgBottom != null
         || this.icvLeft != null
         || this.icvRight != null
         || this.bitDiagDown != null
         || this.bitDiagUp != null
         || this.icvTop != null
         || this.icvBottom != null
         || this.icvDiag != null
         || this.dgDiag != null;
   }

   /**
    * The first word holds four 4-bit styles, two 7-bit colour indexes and two flags (16 + 14 + 2 =
    * 32 bits). The second holds three 7-bit colours, a 4-bit diagonal style and 7 padding bits (21
    * + 4 + 7 = 32).
    */
   public DXFBdr(BifReader reader) throws InvalidFileException, IOException {
      BitReader bits = reader.readIntBits();
      this.dgLeft = BifHelpers.bif2BorderStyle(bits.getUInt(4));
      this.dgRight = BifHelpers.bif2BorderStyle(bits.getUInt(4));
      this.dgTop = BifHelpers.bif2BorderStyle(bits.getUInt(4));
      this.dgBottom = BifHelpers.bif2BorderStyle(bits.getUInt(4));
      this.icvLeft = reader.getColorImpl(bits.getUInt(7));
      this.icvRight = reader.getColorImpl(bits.getUInt(7));
      this.bitDiagDown = bits.getBoolean();
      this.bitDiagUp = bits.getBoolean();
      // Starts the second 32-bit word, so the fields of the first word must all be read before
      // this point.
      bits = reader.readIntBits();
      this.icvTop = reader.getColorImpl(bits.getUInt(7));
      this.icvBottom = reader.getColorImpl(bits.getUInt(7));
      this.icvDiag = reader.getColorImpl(bits.getUInt(7));
      this.dgDiag = BifHelpers.bif2BorderStyle(bits.getUInt(4));
      bits.skip(7);
   }

   public void write(BifWriter writer) throws Exception {
      BitWriter bits = new BitWriter();
      // A null style is written as code 0, so each 4-bit slot is always filled and the word layout
      // does not shift.
      bits.putInt(this.dgLeft == null ? 0 : BifHelpers.borderStyle2Bif(this.dgLeft), 4);
      bits.putInt(this.dgRight == null ? 0 : BifHelpers.borderStyle2Bif(this.dgRight), 4);
      bits.putInt(this.dgTop == null ? 0 : BifHelpers.borderStyle2Bif(this.dgTop), 4);
      bits.putInt(this.dgBottom == null ? 0 : BifHelpers.borderStyle2Bif(this.dgBottom), 4);
      bits.putInt(writer.getNearestPaletteIndex(this.icvLeft, null), 7);
      bits.putInt(writer.getNearestPaletteIndex(this.icvRight, null), 7);
      bits.putBoolean(this.bitDiagDown);
      bits.putBoolean(this.bitDiagUp);
      // Flushes the first 32-bit word before the top, bottom and diagonal fields are packed.
      writer.writeIntBits(bits);
      bits.putInt(writer.getNearestPaletteIndex(this.icvTop, null), 7);
      bits.putInt(writer.getNearestPaletteIndex(this.icvBottom, null), 7);
      bits.putInt(writer.getNearestPaletteIndex(this.icvDiag, null), 7);
      bits.putInt(this.dgDiag == null ? 0 : BifHelpers.borderStyle2Bif(this.dgDiag), 4);
      // Pads the second word to the 32 bits the reader expects.
      bits.skip(7);
      writer.writeIntBits(bits);
   }
}
