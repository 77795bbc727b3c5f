/*
 * Gives helpers for toolbar images: a name lookup that always returns null, a name rewrite for
 * some locales, and a decoder that turns a packed string into image bytes for the AWT toolkit.
 */
package com.f1j.util;

import java.awt.Image;
import java.awt.Toolkit;

public class Gif
{
  public static Image memberName2Image(String strName) throws Throwable
  {
    return null;
  }

  public static String localizeName(String strName)
  throws Throwable
  {
    // Only these two names get rewritten, each under its own locale condition; any other name
    // comes back unchanged.
    if (strName.equals("currency") &&
        Locale.getCountry(Locale.getDefault()).equals("US"))
    {
      return "dollar";
    }

    if (strName.equals("fixed") &&
        Locale.getDefaultBasicLocaleInfo().m_ctDecimalSeparator.m_nWeight == ',')
    {
      return "fixedcomma";
    }

    return strName;
  }

  public static java.awt.Image img(String strInput)
  {
    byte[] bytes;
    // The first character alone picks the decoding for the whole string, and an empty string makes
    // charAt throw.
    if (strInput.charAt(0) < 256)
    {
      int count= strInput.length();
      bytes= new byte[count];
      for (int i= 0; i < count; ++i)
      {
        char c= strInput.charAt(i);

        // control characters stand in for byte values that can't be stored directly
        switch (c)
        {
          case 19: c= 0; break;
          case 20: c= (char)-128; break;
          case 21: c= (char)-64; break;
          case 22: c= (char)-7; break;
          case 23: c= (char)-1; break;
        }

        // The cast keeps only the low 8 bits of each char.
        bytes[i]= (byte)c;
      }
    }
    else
    {
      // Each char holds two bytes, low byte first.
      int count = strInput.length() << 1;
      bytes= new byte[count];
      for (int i= 0; i < count; i+= 2)
      {
        char c= strInput.charAt(i >> 1);
        bytes[i]= (byte)(c & 0xff);
        bytes[i + 1]= (byte)((c & 0xff00) >> 8);
      }
    }

    // The toolkit decodes the bytes into an Image.
    return Toolkit.getDefaultToolkit().createImage(bytes);
  }
} // class Gif
