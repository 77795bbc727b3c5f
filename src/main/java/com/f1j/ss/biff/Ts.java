/*
 * Holds the italic and strikeout font flags, packed in a 32-bit word. Bit 0 is skipped, italic
 * sits at bit 1, five bits are skipped, strikeout sits at bit 7, and 24 bits follow unused. Read
 * and write must keep these same offsets; a null flag is written as 0.
 */
package com.f1j.ss.biff;

import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.BitReader;
import com.f1j.util.BitWriter;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class Ts 
{
  public Boolean ftsItalic; // italic font
  public Boolean ftsStrikeout; // strikeout font

  public Ts()
  {
  }

  public boolean mustWrite()
  {
    return (ftsItalic != null) || (ftsStrikeout != null);
  }

  public Ts(BifReader reader)
    throws InvalidFileException, IOException
  {
    BitReader br = reader.readIntBits();
    br.skip(1); // fCharExt (boolean) , 0
    ftsItalic = br.getBoolean(); // italic font
    br.skip(5);
    ftsStrikeout = br.getBoolean(); // strikeout font
    br.skip(24);
  }

  public void write(BifWriter writer)
    throws Exception
  {
    BitWriter bw = new BitWriter();
    // Bit 0 is always written as 0, whatever it held when read.
    bw.skip(1);
    bw.putBoolean(ftsItalic != null && ftsItalic);
    bw.skip(5);
    bw.putBoolean(ftsStrikeout != null && ftsStrikeout);
    bw.skip(24);
    
    writer.writeIntBits(bw);
  }
}
