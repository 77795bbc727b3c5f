/*
 * Reads and writes a two-byte standard number-format reference: a leading byte that is skipped on
 * read and written as 0, then the format index byte.
 */
package com.f1j.ss.biff;

import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class DXFNumIFmt {
   public int ifmt;

   public DXFNumIFmt() {
   }

   public DXFNumIFmt(BifReader reader) throws InvalidFileException, IOException {
      reader.skip(1);
      this.ifmt = reader.get();
   }

   public void write(BifWriter writer) throws Exception {
      writer.putByte((byte)0);
      // Only the low 8 bits of ifmt are written.
      writer.putByte((byte)this.ifmt);
   }
}
