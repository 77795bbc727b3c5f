package com.f1j.ss.biff;

import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;

public class Stxp
{
  public Integer twpHeight;            // height in twips (1/20 of a point)
  /**
   * Final, so every constructor must assign it; the no-argument constructor gives a Ts with both
   * flags null.
   */
  public final Ts ts;                  // text style flags
  public Boolean bls;                // reg vs. bold (0x190 vs. 0x2BC)
  public UnderlineStyle uls;         // underline style
  public Integer bFamily;                // font family
  public Integer bCharSet;               // character set

  public Stxp()
  {
    this.ts = new Ts();
  }
  
  public boolean mustWrite()
  {
    return (twpHeight != null) ||
           (ts.mustWrite()) ||
           (bls != null) ||
           (uls != null) ||
           (bFamily != null) ||
           (bCharSet != null);
  }

  public Stxp(BifReader reader)
    throws Exception
  {
    // -1 in the file means no height, and write puts -1 back for null.
    this.twpHeight = reader.getIntOrNull( -1);
    this.ts = new Ts(reader);

    // Only weights 400 and 700 map to bls; any other weight reads as null and is written back as
    // -1.
    switch (reader.getShort())
    {
      case 0x190: // 400, standard
        this.bls = Boolean.FALSE;
        break;
      case 0x2BC: // 700, bold
        this.bls = Boolean.TRUE;
        break;
      default:
        this.bls = null;
        break;
    }

    reader.skip(2); // sss (superscript/subscript), ignored
    int uls = reader.get(); // bUls (underline style)
    // 255 means no underline; the low 4 bits give the stroke count and 0x20 the accounting flag.
    this.uls = (uls == 255)?null:UnderlineStyle.getValue(uls & 0xF, (uls & 0x20) != 0);
    
    // A zero byte reads as null, matching the 0 that write puts out for null.
    this.bFamily = reader.getUByteOrNull(0); // bFamily (font family)
    this.bCharSet = reader.getUByteOrNull(0); // bCharSet (character set)
    reader.skip(1); // reserved1
  }

  public void write(BifWriter writer)
    throws Exception
  {
    // Field order and widths must mirror the reading constructor: 4+4+2+2+1+1+1+1 = 16 bytes.
    writer.putInt((twpHeight == null)?-1:twpHeight);
    ts.write(writer);

    if (this.bls == null)
      writer.putShort((short)-1);
    else
      writer.putShort((short)(this.bls?0x2BC:0x190));


    // Super/subscript is never kept, so -1 is always written here.
    writer.putShort((short)-1); // sss (superscript/subscript)
    // For example, stroke count 2 with accounting writes 2 | 32 = 34.
    writer.putByte((byte)((this.uls == null) ? 255 : (this.uls.getStrokeCount() | (this.uls.isAccounting() ? 32 : 0)))); // bUls (underline style)
    writer.putByte((this.bFamily == null) ? (byte)0 : bFamily.byteValue()); // bFamily (font family)
    writer.putByte((this.bCharSet == null) ? (byte)0 : bCharSet.byteValue()); // bCharSet (character set)
    writer.putByte((byte)0);
  }
}
