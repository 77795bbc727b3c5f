/*
 * Carries the locked and hidden protection flags in a 16-bit word: locked at bit 0, hidden at bit
 * 1, and 14 unused bits. A null flag means unset, and mustWrite() is false only when both are
 * null.
 */
package com.f1j.ss.biff;

import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.BitReader;
import com.f1j.util.BitWriter;
import com.f1j.util.InvalidFileException;

import java.io.IOException;

public class DXFProt
{
  public Boolean fLocked;    // cell is locked
  public Boolean fHidden;    // formula is hidden

  public DXFProt()
  {
  }

  public boolean mustWrite()
  {
    return fLocked != null || fHidden != null;
  }

  public DXFProt(BifReader reader)
    throws InvalidFileException, IOException
  {
    BitReader br = reader.readShortBits();

    fLocked = br.getBoolean(); // fLocked (boolean), bit 0
    fHidden = br.getBoolean(); // fHidden (boolean), 1
    br.skip(14); // (undefined)
  }

  public void write(BifWriter writer)
    throws Exception
  {
    BitWriter bw = new BitWriter();

    // A null flag is written as a 0 bit, the same as FALSE.
    bw.putBoolean(fLocked != null && fLocked);
    bw.putBoolean(fHidden != null && fHidden);
    bw.skip(14);
    
    writer.writeShortBits(bw);
  }
}
