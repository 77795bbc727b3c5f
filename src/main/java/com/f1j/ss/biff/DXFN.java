/*
 * Reads and writes a whole differential format made of six optional blocks: number format, font,
 * alignment, border, pattern and protection. A 32-bit word of per-attribute null flags and
 * per-block presence flags comes first, then a 16-bit word of extra flags. The present blocks
 * follow in the fixed order number, font, alignment, border, pattern, protection. Reading builds
 * each present block and then nulls the attributes whose flags are set; an absent block becomes an
 * empty instance. Writing derives every flag from the current fields and chooses between a
 * standard and a user number format.
 */
package com.f1j.ss.biff;

import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.BitReader;
import com.f1j.util.BitWriter;

public class DXFN {
   public final DXFNum dxfnum;
   public final DXFFntD dxffntd;
   public final DXFALC dxfalc;
   public final DXFBdr dxfbdr;
   public final DXFPat dxfpat;
   public final DXFProt dxfprot;
   /**
    * These four flags default to true and are replaced by the stored bits when a format is read.
    */
   public boolean fNewBorder = true;
   public boolean fZeroInited = true;
   public boolean unused1 = true;
   public boolean unused2 = true;

   public DXFN() {
      this.dxfnum = new DXFNum();
      this.dxffntd = new DXFFntD();
      this.dxfalc = new DXFALC();
      this.dxfbdr = new DXFBdr();
      this.dxfpat = new DXFPat();
      this.dxfprot = new DXFProt();
   }

   /**
    * The bit order here must mirror write exactly, because both sides walk the same packed words.
    */
   public DXFN(BifReader reader) throws Exception {
      // "null" flags mark attributes that are not set; "has" flags mark blocks that follow
      BitReader bits = reader.readIntBits();
      boolean alcNull = bits.getBoolean();
      boolean alcvNull = bits.getBoolean();
      boolean wrapNull = bits.getBoolean();
      boolean trotNull = bits.getBoolean();
      // This bit is read and discarded; write always emits it as true.
      bits.skip(1);
      boolean indentNull = bits.getBoolean();
      boolean shrinkNull = bits.getBoolean();
      boolean mergeNull = bits.getBoolean();
      boolean lockedNull = bits.getBoolean();
      boolean hiddenNull = bits.getBoolean();
      boolean leftNull = bits.getBoolean();
      boolean rightNull = bits.getBoolean();
      boolean topNull = bits.getBoolean();
      boolean bottomNull = bits.getBoolean();
      boolean diagDownNull = bits.getBoolean();
      boolean diagUpNull = bits.getBoolean();
      boolean patternNull = bits.getBoolean();
      boolean foregroundNull = bits.getBoolean();
      boolean backgroundNull = bits.getBoolean();
      boolean numFormatNull = bits.getBoolean();
      boolean fontNameNull = bits.getBoolean();
      this.unused1 = bits.getBoolean();
      // 22 flags plus these 3 skipped bits plus the 7 that follow make the full 32-bit word.
      bits.skip(3);
      boolean hasNum = bits.getBoolean();
      boolean hasFont = bits.getBoolean();
      boolean hasAlign = bits.getBoolean();
      boolean hasBorder = bits.getBoolean();
      boolean hasPattern = bits.getBoolean();
      boolean hasProt = bits.getBoolean();
      boolean readingOrderNull = bits.getBoolean();
      // The second word has 3 flags, 12 skipped bits and 1 flag, which is 16 bits.
      BitReader shortBits = reader.readShortBits();
      boolean userFormat = shortBits.getBoolean();
      this.unused2 = shortBits.getBoolean();
      this.fNewBorder = shortBits.getBoolean();
      shortBits.skip(12);
      this.fZeroInited = shortBits.getBoolean();

      // The blocks must be read in this order because each one consumes its bytes from the reader
      // in sequence.
      if (hasNum) {
         // userFormat chooses between a format string and a one-byte index for the number block.
         this.dxfnum = new DXFNum(reader, userFormat);
         if (numFormatNull) {
            this.dxfnum.ifmt = null;
         }
      } else {
         this.dxfnum = new DXFNum();
      }

      if (hasFont) {
         this.dxffntd = new DXFFntD(reader);
         if (fontNameNull) {
            this.dxffntd.stFontName = null;
         }
      } else {
         this.dxffntd = new DXFFntD();
      }

      if (hasAlign) {
         this.dxfalc = new DXFALC(reader);
         if (alcNull) {
            this.dxfalc.alc = null;
         }

         if (alcvNull) {
            this.dxfalc.alcv = null;
         }

         if (wrapNull) {
            this.dxfalc.fWrap = null;
         }

         if (trotNull) {
            this.dxfalc.trot = null;
         }

         // A single indent flag covers both the 4-bit and the extended indent.
         if (indentNull) {
            this.dxfalc.cIndent = null;
            this.dxfalc.iIndent = null;
         }

         if (shrinkNull) {
            this.dxfalc.fShrinkToFit = null;
         }

         if (mergeNull) {
            this.dxfalc.fMergeCell = null;
         }

         if (readingOrderNull) {
            this.dxfalc.iReadingOrder = null;
         }
      } else {
         this.dxfalc = new DXFALC();
      }

      if (hasBorder) {
         this.dxfbdr = new DXFBdr(reader);
         if (leftNull) {
            this.dxfbdr.dgLeft = null;
            this.dxfbdr.icvLeft = null;
         }

         if (rightNull) {
            this.dxfbdr.dgRight = null;
            this.dxfbdr.icvRight = null;
         }

         if (topNull) {
            this.dxfbdr.dgTop = null;
            this.dxfbdr.icvTop = null;
         }

         if (bottomNull) {
            this.dxfbdr.dgBottom = null;
            this.dxfbdr.icvBottom = null;
         }

         if (diagDownNull) {
            this.dxfbdr.bitDiagDown = null;
         }

         if (diagUpNull) {
            this.dxfbdr.bitDiagUp = null;
         }

         // The diagonal style and colour are shared by both directions, so they are cleared only
         // when both direction flags are null.
         if (diagDownNull && diagUpNull) {
            this.dxfbdr.dgDiag = null;
            this.dxfbdr.icvDiag = null;
         }
      } else {
         this.dxfbdr = new DXFBdr();
      }

      if (hasPattern) {
         this.dxfpat = new DXFPat(reader);
         if (patternNull) {
            this.dxfpat.fls = null;
         }

         if (foregroundNull) {
            this.dxfpat.icvForeground = null;
         }

         if (backgroundNull) {
            this.dxfpat.icvBackground = null;
         }
      } else {
         this.dxfpat = new DXFPat();
      }

      if (hasProt) {
         this.dxfprot = new DXFProt(reader);
         if (lockedNull) {
            this.dxfprot.fLocked = null;
         }

         if (hiddenNull) {
            this.dxfprot.fHidden = null;
         }
      } else {
         this.dxfprot = new DXFProt();
      }
   }

   /**
    * Writes the two flag words and then the blocks that have content. Null flags come from null
    * fields; every null/has bit order matches the reader.
    */
   public void write(BifWriter writer) throws Exception {
      boolean alcNull = this.dxfalc.alc == null;
      boolean alcvNull = this.dxfalc.alcv == null;
      boolean wrapNull = this.dxfalc.fWrap == null;
      boolean trotNull = this.dxfalc.trot == null;
      // Indent counts as unset only when neither the 4-bit nor the extended form is present.
      boolean indentNull = this.dxfalc.cIndent == null && this.dxfalc.iIndent == null;
      boolean shrinkNull = this.dxfalc.fShrinkToFit == null;
      boolean mergeNull = this.dxfalc.fMergeCell == null;
      boolean lockedNull = this.dxfprot.fLocked == null;
      boolean hiddenNull = this.dxfprot.fHidden == null;
      boolean leftNull = this.dxfbdr.dgLeft == null;
      boolean rightNull = this.dxfbdr.dgRight == null;
      boolean topNull = this.dxfbdr.dgTop == null;
      boolean bottomNull = this.dxfbdr.dgBottom == null;
      boolean diagDownNull = this.dxfbdr.bitDiagDown == null;
      boolean diagUpNull = this.dxfbdr.bitDiagUp == null;
      boolean patternNull = this.dxfpat.fls == null;
      boolean foregroundNull = this.dxfpat.icvForeground == null;
      boolean backgroundNull = this.dxfpat.icvBackground == null;
      boolean numFormatNull = this.dxfnum.ifmt == null;
      boolean fontNameNull = this.dxffntd.stFontName == null;
      // A block is emitted when any of its attributes is set. Example: an alignment holding only a
      // reading order makes mustWrite true, so hasAlign is set.
      boolean hasNum = this.dxfnum.mustWrite() || !numFormatNull;
      boolean hasFont = this.dxffntd.mustWrite() || !fontNameNull;
      boolean hasAlign = this.dxfalc.mustWrite() || !alcNull || !alcvNull || !wrapNull || !trotNull || !indentNull || !shrinkNull || !mergeNull;
      boolean hasBorder = this.dxfbdr.mustWrite() || !leftNull || !rightNull || !topNull || !bottomNull || !diagDownNull || !diagUpNull;
      boolean hasPattern = this.dxfpat.mustWrite() || !patternNull || !foregroundNull || !backgroundNull;
      boolean hasProt = this.dxfprot.mustWrite() || !lockedNull || !hiddenNull;
      boolean readingOrderNull = this.dxfalc.iReadingOrder == null;
      // Custom formats are always written as strings; standard ones are first tried as an old
      // index.
      boolean userFormat = this.dxfnum.ifmt != null && this.dxfnum.ifmt.isCustom();
      int oldIndex = 0;
      // standard formats without an old index are written as user formats
      if (!userFormat && this.dxfnum.ifmt != null) {
         // Example: standard index 48 maps to old index 16 and is written as an index, while index
         // 5 has no mapping, returns -1 and is written as a format string.
         oldIndex = this.convertStandardIndexToOldIndex(this.dxfnum.ifmt.getStandardIndex());
         if (oldIndex < 0) {
            userFormat = true;
         }
      }

      // These assertions require the pairing that the reader's clearing produces: a side's style
      // and colour are null together.
      assert (this.dxfbdr.dgLeft == null) == (this.dxfbdr.icvLeft == null);

      assert (this.dxfbdr.dgRight == null) == (this.dxfbdr.icvRight == null);

      assert (this.dxfbdr.dgTop == null) == (this.dxfbdr.icvTop == null);

      assert (this.dxfbdr.dgBottom == null) == (this.dxfbdr.icvBottom == null);

      assert (this.dxfbdr.dgDiag == null) == (this.dxfbdr.icvDiag == null);

      // The diagonal style is null exactly when both direction flags are null, matching the
      // clearing at read time.
      assert (this.dxfbdr.bitDiagDown == null && this.dxfbdr.bitDiagUp == null) == (this.dxfbdr.dgDiag == null);

      BitWriter bits = new BitWriter();
      bits.putBoolean(alcNull);
      bits.putBoolean(alcvNull);
      bits.putBoolean(wrapNull);
      bits.putBoolean(trotNull);
      // Fills the bit that the reader skips.
      bits.putBoolean(true);
      bits.putBoolean(indentNull);
      bits.putBoolean(shrinkNull);
      bits.putBoolean(mergeNull);
      bits.putBoolean(lockedNull);
      bits.putBoolean(hiddenNull);
      bits.putBoolean(leftNull);
      bits.putBoolean(rightNull);
      bits.putBoolean(topNull);
      bits.putBoolean(bottomNull);
      bits.putBoolean(diagDownNull);
      bits.putBoolean(diagUpNull);
      bits.putBoolean(patternNull);
      bits.putBoolean(foregroundNull);
      bits.putBoolean(backgroundNull);
      bits.putBoolean(numFormatNull);
      bits.putBoolean(fontNameNull);
      bits.putBoolean(this.unused1);
      bits.skip(3);
      bits.putBoolean(hasNum);
      bits.putBoolean(hasFont);
      bits.putBoolean(hasAlign);
      bits.putBoolean(hasBorder);
      bits.putBoolean(hasPattern);
      bits.putBoolean(hasProt);
      bits.putBoolean(readingOrderNull);
      // The first 32-bit word is flushed before the 16-bit flag word is packed.
      writer.writeIntBits(bits);
      bits.putBoolean(userFormat);
      bits.putBoolean(this.unused2);
      bits.putBoolean(this.fNewBorder);
      bits.skip(12);
      bits.putBoolean(this.fZeroInited);
      writer.writeShortBits(bits);
      // Blocks are written in the same order the reader constructs them.
      if (hasNum) {
         if (userFormat) {
            this.dxfnum.writeUserFormat(writer);
         } else {
            this.dxfnum.writeStandardFormat(writer, oldIndex);
         }
      }

      if (hasFont) {
         this.dxffntd.write(writer);
      }

      if (hasAlign) {
         this.dxfalc.write(writer);
      }

      if (hasBorder) {
         this.dxfbdr.write(writer);
      }

      if (hasPattern) {
         this.dxfpat.write(writer);
      }

      if (hasProt) {
         this.dxfprot.write(writer);
      }
   }

   /**
    * Maps a standard format index to the old index stored in DXFNumIFmt, and returns -1 when no
    * old index exists. Each listed pair is the inverse of DXFNum.convertOldIndexToStandardIndex;
    * for example 46 gives 31, and 31 maps back to 46.
    */
   private int convertStandardIndexToOldIndex(int index) {
      switch(index) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 3;
         case 4:
            return 4;
         case 9:
            return 13;
         case 10:
            return 14;
         case 11:
            return 15;
         case 12:
            return 17;
         case 13:
            return 18;
         case 14:
            return 19;
         case 15:
            return 20;
         case 16:
            return 21;
         case 17:
            return 22;
         case 18:
            return 23;
         case 19:
            return 24;
         case 20:
            return 25;
         case 21:
            return 26;
         case 22:
            return 27;
         case 37:
            return 5;
         case 38:
            return 6;
         case 39:
            return 7;
         case 40:
            return 8;
         case 45:
            return 28;
         case 46:
            return 31;
         case 47:
            return 29;
         case 48:
            return 16;
         case 49:
            return 30;
         default:
            return -1;
      }
   }
}
