/*
 * Holds the font part of a differential format: the font name, the Stxp text properties, the
 * foreground colour, and the ich and cch values. The reader constructor reads a fixed 64-byte name
 * field and then the Stxp block and the colour. Next come a Ts block and two ints that serve as
 * "not set" flags, then ich, cch and a font-name flag. Afterwards it nulls the Stxp members and
 * the name whose flags say so. write produces the same layout and derives those flags from which
 * fields are null.
 */
package com.f1j.ss.biff;

import com.obvivio.util.IndirectValue;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.CharBuffer;

public class DXFFntD {
   public CharBuffer stFontName;
   public final Stxp stxp;
   public ColorImpl icvFore;
   public Integer ich;
   public Integer cch;

   public DXFFntD() {
      this.stxp = new Stxp();
   }

   /**
    * Also asks the Stxp, so a set text property alone is enough for DXFN to emit the font block.
    */
   public boolean mustWrite() {
      return this.stFontName != null
         || this.stxp.mustWrite()
         || this.icvFore != null
         || this.ich != null
         || this.cch != null;
   }

   public DXFFntD(BifReader reader) throws Exception {
      // Recording the remaining byte count lets the constructor measure how many bytes the length
      // byte and the name consumed.
      int startLeft = reader.bytesLeft();
      this.stFontName = new MFCharBuffer();
      // A one-byte length; zero leaves stFontName as an empty buffer rather than null.
      int nameLength = reader.get();
      if (nameLength > 0) {
         IndirectValue value = new IndirectValue();
         reader.readString((MFCharBuffer)this.stFontName, nameLength, value);
      }

      // the font name occupies a fixed 64-byte field
      reader.skip(64 - (startLeft - reader.bytesLeft()));
      this.stxp = new Stxp(reader);
      // The colour is stored as a full int index and resolved into a colour object by the reader.
      this.icvFore = reader.getColorImpl(reader.getInt());
      reader.skip(4);
      // This Ts is not used as text style: each true flag means that attribute is unset. Example:
      // a set ftsItalic nulls stxp.ts.ftsItalic below.
      Ts tsNull = new Ts(reader);
      reader.skip(4);

      boolean ulsNull = reader.getInt() != 0;
      boolean blsNull = reader.getInt() != 0;
      reader.skip(4);
      this.ich = reader.getInt();
      this.cch = reader.getInt();
      short fontNameFlag = reader.getShort();

      if (tsNull.ftsItalic) {
         this.stxp.ts.ftsItalic = null;
      }

      if (tsNull.ftsStrikeout) {
         this.stxp.ts.ftsStrikeout = null;
      }

      if (ulsNull) {
         this.stxp.uls = null;
      }

      if (blsNull) {
         this.stxp.bls = null;
      }

      // A flag of 0 marks the name as absent, even if a non-empty name was read above.
      if (fontNameFlag == 0) {
         this.stFontName = null;
      }
   }

   public void write(BifWriter writer) throws Exception {
      Ts tsNull = new Ts();
      tsNull.ftsItalic = this.stxp.ts.ftsItalic == null;
      tsNull.ftsStrikeout = this.stxp.ts.ftsStrikeout == null;
      boolean ulsNull = this.stxp.uls == null;
      boolean blsNull = this.stxp.bls == null;
      IndirectValue value = new IndirectValue();
      int start = writer.position();
      // An empty name is written like a missing one, as a single zero length byte.
      if (this.stFontName != null && this.stFontName.length() != 0) {
         writer.putByte((byte)writer.prepareString(this.stFontName));
         writer.writeString(value);
      } else {
         writer.putByte(0);
      }

      // Example: a length byte plus a name taking 10 bytes leaves 64 - 11 = 53 zero bytes of
      // padding.
      int padding = 64 - (writer.position() - start);

      for (int i = 0; i < padding; i++) {
         writer.putByte((byte)0);
      }

      this.stxp.write(writer);
      // A null colour is written as -1. Otherwise the nearest palette index is written, with
      // Font.automaticColor passed as the second argument.
      writer.putInt(this.icvFore == null ? -1 : writer.getNearestPaletteIndex(this.icvFore, Font.automaticColor));
      writer.putInt(0);
      tsNull.write(writer);
      // The reader skips this word and the zeros written here, so their values never come back on
      // a read.
      writer.putInt(1);
      writer.putInt(ulsNull ? 1 : 0);
      writer.putInt(blsNull ? 1 : 0);
      writer.putInt(0);
      writer.putInt(this.ich);
      writer.putInt(this.cch);
      // Always 1, so reading this block back never nulls the name here. The fontNameNull bit in
      // DXFN decides instead.
      writer.putShort(1);
   }
}
