/*
 * Holds a cell fill pattern and its two colors, packed into one 32-bit bit field. The field is ten
 * unused bits, a 6-bit pattern code, a 7-bit foreground index, a 7-bit background index and two
 * trailing unused bits (10+6+7+7+2 = 32). The reading constructor and write() must walk the same
 * widths in the same order, or every later field shifts.
 */
package com.f1j.ss.biff;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.ss.BifHelpers;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.util.BitReader;
import com.f1j.util.BitWriter;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class DXFPat
{
  public PatternImpl fls;            // fill pattern
  public ColorImpl icvForeground;    // foreground color
  public ColorImpl icvBackground;    // background color

  /**
   * True when at least one of the pattern or the two colors is non-null.
   */
  public boolean mustWrite()
  {
    return( (fls != null) ||
            (icvForeground != null) ||
            (icvBackground != null)
          );
  }

  public DXFPat()
  {
  }

  public DXFPat(BifReader reader)
    throws InvalidFileException, IOException
  {
    BitReader br = reader.readIntBits();

    br.skip(10); // unused bits
    fls = BifHelpers.bif2PatternType(br.getUInt(6));
    icvForeground = reader.getColorImpl(br.getUInt(7));
    icvBackground = reader.getColorImpl(br.getUInt(7));
    br.skip(2); // unused
  }

  public void write(BifWriter writer)
    throws Exception
  {
    BitWriter bw = new BitWriter();
    
    bw.skip(10);
    bw.putInt(BifHelpers.patternType2Bif(fls), 6);
    // Each color is reduced to a nearest palette index and written in 7 bits, so the field holds 0
    // to 127.
    bw.putInt(writer.getNearestPaletteIndex(icvForeground, new PaletteColorImpl(64)), 7);
    bw.putInt(writer.getNearestPaletteIndex(icvBackground, new PaletteColorImpl(64)), 7);
    bw.skip(2);
    
    writer.writeIntBits(bw);
  }
}
