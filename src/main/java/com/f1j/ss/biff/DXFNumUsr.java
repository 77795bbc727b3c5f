/*
 * Reads and writes a custom number-format string. On read the leading two-byte length is skipped;
 * on write it is worked out again from the string's character count and width.
 */
package com.f1j.ss.biff;

import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.util.CharBuffer;

public class DXFNumUsr
{
  public CharBuffer fmt;

  public DXFNumUsr()
  {
  }

  public DXFNumUsr(BifReader reader) throws Exception
  {
    reader.skip(2); // cch, ignore
    fmt = new MFCharBuffer();
    reader.readString((MFCharBuffer)fmt);
  }

  public void write(BifWriter writer) throws Exception
  {
    // The length word is 5 plus one byte per character, or two bytes per character when
    // usesHiByte() is true; "abc" gives 5 + 1×3 = 8.
    writer.putShort( (short)(5 + (fmt.usesHiByte()?2:1) * fmt.getLength()));
    writer.writeString(fmt);
  }
}
