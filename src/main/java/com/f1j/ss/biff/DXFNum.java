/*
 * Holds the number-format part of a differential format as a ValueFormat, where null means unset.
 * For a user format the reader constructor reads a DXFNumUsr string and parses it with the book's
 * StringParser and locale info. If parsing fails, the raw text is kept as the bad-format buffer.
 * The result is then passed through the style sheet's addIfNew. For a standard format it reads a
 * one-byte old index, converts it, and looks the index up in the value-format builder. Writing is
 * split into writeUserFormat and writeStandardFormat, and DXFN chooses which one to call.
 */
package com.f1j.ss.biff;

import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

public class DXFNum {
   public ValueFormat ifmt;

   public DXFNum() {
   }

   public DXFNum(BifReader reader, boolean userFormat) throws Exception {
      if (userFormat) {
         DXFNumUsr usr = new DXFNumUsr(reader);
         StringParser parser = reader.getStringParser();
         parser.init(usr.fmt);
         this.ifmt = new ValueFormat();
         BasicLocaleInfo localeInfo = reader.getBasicLocaleInfo();
         // On failure the parser is restarted before its text is taken into m_cbBadFormat, so the
         // format text is preserved even though it could not be parsed.
         if (!this.ifmt.parse(reader.getBook().getGroup(), parser, null, localeInfo)) {
            parser.restart();

            assert Debug.actrace("ReadExcel: Couldn't parse custom value format (" + parser + ")");

            this.ifmt.m_cbBadFormat = new CharBuffer(parser.toString());
         }

         // The instance returned by addIfNew replaces the freshly parsed one.
         this.ifmt = reader.getBook().getStyleSheetImpl().addIfNew(this.ifmt);
      } else {
         DXFNumIFmt fmt = new DXFNumIFmt(reader);
         int standardIndex = this.convertOldIndexToStandardIndex(fmt.ifmt);
         // Old indexes without a mapping are used unchanged. Example: 9 converts to -1 and is
         // looked up as 9, while 16 converts to 48.
         int index = standardIndex < 0 ? fmt.ifmt : standardIndex;
         this.ifmt = ValueFormat.fromRWValueFormat(reader.getValueFormatBuilder().get(index));
      }
   }

   public boolean mustWrite() {
      return this.ifmt != null;
   }

   public void writeUserFormat(BifWriter writer) throws Exception {
      DXFNumUsr usr = new DXFNumUsr();
      usr.fmt = new CharBuffer();
      // The locale used for unparsing depends on isF1File.
      BasicLocaleInfo localeInfo = writer.getBook().getGroup()
         .getBasicLocaleInfo(writer.isF1File() ? 1073741824 : 1073741825);
      this.ifmt.unparse(writer.getBook().getGroup(), localeInfo, usr.fmt);
      usr.write(writer);
   }

   public void writeStandardFormat(BifWriter writer, int ifmt) throws Exception {
      DXFNumIFmt fmt = new DXFNumIFmt();
      fmt.ifmt = ifmt;
      fmt.write(writer);
   }

   /**
    * Inverse of DXFN.convertStandardIndexToOldIndex; the cases 9 to 12 fall through to the default
    * and return -1.
    */
   private int convertOldIndexToStandardIndex(int index) {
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
         case 5:
            return 37;
         case 6:
            return 38;
         case 7:
            return 39;
         case 8:
            return 40;
         case 9:
         case 10:
         case 11:
         case 12:
         default:
            return -1;
         case 13:
            return 9;
         case 14:
            return 10;
         case 15:
            return 11;
         case 16:
            return 48;
         case 17:
            return 12;
         case 18:
            return 13;
         case 19:
            return 14;
         case 20:
            return 15;
         case 21:
            return 16;
         case 22:
            return 17;
         case 23:
            return 18;
         case 24:
            return 19;
         case 25:
            return 20;
         case 26:
            return 21;
         case 27:
            return 22;
         case 28:
            return 45;
         case 29:
            return 47;
         case 30:
            return 49;
         case 31:
            return 46;
      }
   }
}
