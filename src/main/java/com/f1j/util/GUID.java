/*
 * Holds a 16-byte globally unique identifier and converts it between raw bytes, packed integers
 * and the hyphenated hex text form, where the first field and the next two 2-byte fields are
 * stored low byte first but printed high byte first. toString and the String constructor use the
 * same 8-4-4-16 digit layout, so text written by one parses back with the other. createRandom
 * draws new values by hashing a shared seed of user name, host text, current time and a call
 * counter. A static initializer fills that seed once when the class loads.
 */
package com.f1j.util;

import com.f1j.se.MD5;

import java.net.InetAddress;

final public class GUID
{
  /**
   * All zeros.
   */
  final public static GUID UNDEFINED=
    new GUID(0,0,0,0,0,0,0,0,0,0,0);

  public GUID(GUID source)
  {
    this(source.m_bytes);
  }

  public GUID(byte[] bytes)
  {
    this(bytes, 0);
  }

  /**
   * Copies exactly 16 bytes starting at nOffset, so the array needs at least nOffset plus 16 bytes
   * or arraycopy throws.
   */
  public GUID(byte[] bytes, int nOffset)
  {
    System.arraycopy(bytes, nOffset, m_bytes, 0, 16);
  }

  /**
   * b0 fills bytes 0 to 3 and b1 and b2 fill two bytes each, low byte first; for example b0
   * 0x12345678 stores 78 56 34 12, which toString prints as "12345678".
   */
  public GUID(int b0, int b1, int b2, int b3, int b4, int b5, int b6,
      int b7, int b8, int b9, int ba)
  {
    m_bytes[0]= (byte)b0;
    m_bytes[1]= (byte)(b0 >>> 8);
    m_bytes[2]= (byte)(b0 >>> 16);
    m_bytes[3]= (byte)(b0 >>> 24);
    m_bytes[4]= (byte)b1;
    m_bytes[5]= (byte)(b1 >>> 8);
    m_bytes[6]= (byte)b2;
    m_bytes[7]= (byte)(b2 >>> 8);
    m_bytes[8]= (byte)b3;
    m_bytes[9]= (byte)b4;
    m_bytes[10]= (byte)b5;
    m_bytes[11]= (byte)b6;
    m_bytes[12]= (byte)b7;
    m_bytes[13]= (byte)b8;
    m_bytes[14]= (byte)b9;
    m_bytes[15]= (byte)ba;
  }

  /**
   * Accepts an optional leading '{' and an optional trailing '}' independently of each other; a
   * wrong separator, a non-hex digit or trailing text throws, and a string too short makes charAt
   * throw StringIndexOutOfBoundsException.
   */
  public GUID(String str)
  throws Exception
  {
    int i= 0;
    if (str.charAt(0) == '{')
      i++;

    // Counting k down from 3 puts the first two printed digits into byte 3, undoing the
    // low-byte-first storage.
    for (int k= 4; k-- > 0; i+= 2)
      m_bytes[k]= parseHex(str, i);

    if (str.charAt(i++) != '-')
      throw new Exception();

    for (int k= 4; k < 8; k+= 2)
    {
      // Each 2-byte group is printed high byte first, so the first digit pair goes to k + 1.
      m_bytes[k + 1]= parseHex(str, i);
      i+= 2;
      m_bytes[k]= parseHex(str, i);
      i+= 2;
      if (str.charAt(i++) != '-')
        throw new Exception();
    }

    for (int k= 8; k < 16; k++, i+= 2)
      m_bytes[k]= parseHex(str, i);

    // Past the last digit only end of string or a single closing '}' is allowed.
    if (i < str.length() &&
        (i < str.length() - 1 || str.charAt(i) != '}'))
      throw new Exception();
  }

  /**
   * Returns a copy so callers can't change this object's bytes.
   */
  public byte[] getBytes()
  {
    return m_bytes.clone();
  }

  public String toString()
  {
    CharBuffer cb= new CharBuffer();

    // The layout has no hyphen inside the last eight bytes, matching what the String constructor
    // expects.
    for (int k= 4; k-- > 0; )
    {
      cb.appendHex(m_bytes[k] & 0x0ff, 2);
    }

    cb.append('-');

    for (int k= 4; k < 8; k+= 2)
    {
      cb.appendHex(m_bytes[k + 1] & 0x0ff, 2);
      cb.appendHex(m_bytes[k] & 0x0ff, 2);
      cb.append('-');
    }

    for (int k= 8; k < 16; ++k)
    {
      cb.appendHex(m_bytes[k] & 0x0ff, 2);
    }

    return cb.toString();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof GUID))
      return false;

    return Array.equals(m_bytes, ((GUID)obj).m_bytes);
  }

  public int hashCode()
  {
    int nHash= 0;
    for (int k= 0; k < 16; ++k)
      nHash= nHash * 31 + m_bytes[k];
    return nHash;
  }

  /**
   * Synchronized because every call rewrites the shared seed and counter.
   */
  public static synchronized GUID createRandom()
  {
    long lTime= System.currentTimeMillis();

    s_seed[32]= (byte)lTime;
    s_seed[33]= (byte)(lTime >> 8);
    s_seed[34]= (byte)(lTime >> 16);
    s_seed[35]= (byte)(lTime >> 24);
    s_seed[36]= (byte)(lTime >> 32);
    s_seed[37]= (byte)(lTime >> 40);
    s_seed[38]= (byte)(lTime >> 48);
    s_seed[39]= (byte)(lTime >> 56);

    // The counter keeps two calls within the same millisecond from hashing the same seed.
    s_seed[40]= (byte)s_nCounter;
    s_seed[41]= (byte)(s_nCounter >> 8);
    s_seed[42]= (byte)(s_nCounter >> 16);
    s_seed[43]= (byte)(s_nCounter >> 24);
    ++s_nCounter;

    byte[] result= s_md5.getMD5(null, s_seed, 32+4+8);

    // When a host address hash was found, it replaces the last four digest bytes.
    if (s_nAddrHash != 0)
    {
      result[12]= (byte)s_nAddrHash;
      result[13]= (byte)(s_nAddrHash >> 8);
      result[14]= (byte)(s_nAddrHash >> 16);
      result[15]= (byte)(s_nAddrHash >> 24);
    }

    return new GUID(result);
  }

  private static byte parseHex(String str, int i)

  throws Exception
  {
    // toUpperCase lets lowercase hex digits match the uppercase lookup string.
    int i1= s_strHexLookup.indexOf(Character.toUpperCase(str.charAt(i)));
    int i2= s_strHexLookup.indexOf(Character.toUpperCase(str.charAt(i + 1)));

    if (i1 < 0 || i2 < 0)
      throw new Exception();

    return (byte)(i1 * 16 + i2);
  }

  private byte[] m_bytes= new byte[16];

  /**
   * Bytes 0 to 15 take the user name and 16 to 31 the host text, both cut to 16 chars and to the
   * low 8 bits of each char; 32 to 39 take the time and 40 to 43 the counter.
   */
  private static byte[] s_seed= new byte[MD5.getArrayLen(32+4+8)];
  private static int s_nCounter= 0;
  private static int s_nAddrHash= 0;
  private static MD5 s_md5= new MD5();
  private final static String s_strHexLookup= "0123456789ABCDEF";

  /**
   * A failure in either block is ignored, leaving those seed bytes zero; if the host lookup fails,
   * s_nAddrHash stays zero and createRandom keeps the full digest.
   */
  static
  {
    try
    {
      String str= System.getProperty("user.name");
      int i= 0;
      for (; i < 16 && i < str.length(); ++i)
      {
        s_seed[i]= (byte)str.charAt(i);
      }
    }
    catch (Throwable t) {}

    try
    {
      InetAddress ia= InetAddress.getLocalHost();

      s_nAddrHash= ia.hashCode();

      String str= ia.toString();
      int i= 0;
      for (; i < 16 && i < str.length(); ++i)
      {
        s_seed[i + 16]= (byte)str.charAt(i);
      }
    }
    catch (Throwable t) {}
  }

}
