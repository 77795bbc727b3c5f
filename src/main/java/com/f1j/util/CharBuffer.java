/*
 * Holds text in a growable char array whose separate length marks how much of the array is
 * content, and edits it in place by appending, inserting, replacing, deleting and case-mapping.
 * Most growth goes through growSize, which reallocates to exactly the room asked for, while
 * growSizeOne, fastGrowSize and the minGrow append add extra slack. Numbers are written straight
 * into the array as decimal, hex, zero-padded, base-32 or locale-formatted doubles using a Group's
 * separators. Ordering goes through a StringComparator taken from a Group or the default locale,
 * while fastCompare, the equals methods and find compare raw chars. findWildcard matches patterns
 * whose special characters are classified by a WeightTable, and the array can also hold a bit set
 * through allocBits, setBit and getBit.
 */
package com.f1j.util;

// A CharBuffer is an auto-growing array of chars, which can be easily copied to another CharBuffer or
// converted to a byte array.  It also provides integer and double conversions.

public class CharBuffer extends Obj implements ParseConstants, Cloneable, CharSequence {

  /**
   * Backing storage whose length is the capacity; only the first m_nLength chars are content, and
   * slots beyond may hold stale chars or allocBits data.
   */
  private char[] m_chars;
  /**
   * Logical length; loops and bound checks use this rather than m_chars.length.
   */
  private int m_nLength;

  /**
   * A shared instance created with zero capacity and zero length.
   */
  public static final CharBuffer emptyCharBuffer = new CharBuffer();

  /**
   * Adds eight slots only when the array is full, so a run of single-char appends reallocates once
   * per eight chars instead of on every call.
   */
  private void growSizeOne() {
    if (m_nLength >= m_chars.length)
      growSize(8);
  }

  public final void append(char ch) {
    growSizeOne();
    m_chars[m_nLength++] = ch;
  }

  /**
   * Offsets aren't checked here; arraycopy throws if the source range falls outside chars.
   */
  public final void append(char[] chars, int srcOffset, int len) {
    growSize(len);
    System.arraycopy(chars, srcOffset, m_chars, m_nLength, len);
    m_nLength += len;
  }

  /**
   * Copies only the source's logical length, not its spare capacity.
   */
  public final void append(CharBuffer src) {
    append(src.m_chars, 0, src.m_nLength);
  }

  public final void append(CharBuffer src, int index, int len) {
    append(src.m_chars, index, len);
  }

  /**
   * When the chars don't fit, reserves max(len, minGrow) extra slots so the inner append finds
   * room. Example: length 10, capacity 12, len 5 and minGrow 64 give a capacity of 74.
   */
  public final void append(CharBuffer src, int index, int len, int minGrow) {
    if (len + m_nLength > m_chars.length) {
      int grow = Math.max(len, minGrow);
      growSize(grow);
    }
    append(src.m_chars, index, len);
  }

  public final void append(CharToken charToken) {
    growSizeOne();
    m_chars[m_nLength++] = charToken.m_ch;
  }

  /**
   * Takes len chars from the parser's current position and advances its m_nNext cursor by the same
   * amount, so the parser and this buffer move forward together.
   */
  public final void append(StringParser fromBuf, int len) {
    growSize(len);
    arraycopy(fromBuf.m_chars, fromBuf.m_nNext, m_chars, m_nLength, len);
    fromBuf.m_nNext += len;
    m_nLength += len;
  }

  /**
   * Masking with 0xff turns each byte into the char with the same unsigned value, 0 to 255,
   * instead of a sign-extended one.
   */
  public final void append(byte[] src, int index, int len) {
    growSize(len);
    for (int i = 0; i < len; i++)
      m_chars[m_nLength++] = (char) (src[index++] & 0xff);
  }

  public final void append(char[] src) {
    int len = src.length;
    growSize(len);
    arraycopy(src, 0, m_chars, m_nLength, len);
    m_nLength += len;
  }

  /**
   * Writes the sign, then the digits least significant first, then reverses only the digits.
   * Math.abs on the remainder keeps each digit positive while value stays negative, so no negation
   * is needed. Example: -120 appends '-', writes "021", then reverses it to "120".
   */
  public final void append(int value) {
    // assumes that the value will go on the end.

    growSize(11);

    if (value < 0) {
      append('-');
    }

    if (value == 0)
      append('0');
    else {
      int start = m_nLength;

      while (value != 0) {
        m_chars[m_nLength++] = (char) ('0' + Math.abs(value % 10));
        value /= 10;
      }

      reverse(start, m_nLength - start);
    }
  }

  /**
   * Values that fit in an int take the int path. Larger ones are printed as at most one digit for
   * 10^18, a middle group of nine digits and a low group of nine digits, each produced by dividing
   * by a falling power of ten.
   */
  public final void append(long value) {
    int valueInt = (int) value;
    if (valueInt == value)
      append(valueInt);
    else {
      growSize(20);
      if (value < 0) {
        value = -value;
        append('-');
      }

      int place = 100000000;
      // A long is below 10^19, so top is a single digit from 0 to 9.
      int top = (int) (value / 1000000000000000000L);

      int low;
      // After a top digit the middle group must print all nine digits, leading zeros included, so
      // place stays at 10^8.
      if (top > 0) {
        m_chars[m_nLength++] = (char) (top + '0');
        value %= 1000000000000000000L;
        low = (int) (value / 1000000000L);
      } else {
        low = (int) (value / 1000000000L);
        // Drops leading zeros of the middle group. low can't be zero here because the value is
        // outside the int range and so at least 2^31, which keeps the loop finite. Example:
        // 12345678901 gives low 12 and place 10, printing "12".
        while ((low / place) == 0)
          place /= 10;
      }

      while (place > 0) {
        m_chars[m_nLength++] = (char) (low / place + '0');
        low %= place;
        place /= 10;
      }

      // The low nine digits are always printed in full; for 12345678901 they are "345678901".
      low = (int) (value % 1000000000L);
      place = 100000000;
      while (place > 0) {
        m_chars[m_nLength++] = (char) (low / place + '0');
        low %= place;
        place /= 10;
      }
    }
  }

  public final void append(String str) {
    int l = str.length();
    growSize(l);
    str.getChars(0, l, m_chars, m_nLength);
    m_nLength += l;
  }

  public final void append(String str, int offset, int len) {
    growSize(len);
    str.getChars(offset, offset + len, m_chars, m_nLength);
    m_nLength += len;
  }

  public final void append(StringToken src, int srcOffset, int len) {
    growSize(len);
    System.arraycopy(src.m_chars, srcOffset, m_chars, m_nLength, len);
    m_nLength += len;
  }

  public final void append(StringToken src) {
    int len = src.m_chars.length;
    growSize(len);
    System.arraycopy(src.m_chars, 0, m_chars, m_nLength, len);
    m_nLength += len;
  }

  /**
   * Appends the group's text for true or false.
   */
  public final void append(boolean bValue, Group fmtGroup) {
    append(bValue ? fmtGroup.m_stTrue : fmtGroup.m_stFalse);
  }

  /**
   * Appends the sign, the integer digits from DoubleToDigits, optionally grouped in threes, then
   * the decimal separator and fraction padded with zeros to nLast places; both separators come
   * from the group's locale info.
   */
  public final void append(double dbl, boolean bSeparate, int nLast, Group fmtGroup) {
    if (dbl < 0.0) {
      append('-');
      dbl = -dbl;
    }

    final DoubleToDigits d2d = fmtGroup.formatD2D;

    d2d.doubleToDigits(dbl, nLast, -1, 14, false, 0);

    final BasicLocaleInfo bli = fmtGroup.getBasicLocaleInfo();

    // An empty integer part is still shown as a single 0.
    if (d2d.m_left.m_nLength == 0)
      append('0');
    else {
      if (bSeparate) {
        // The first group takes the digit count reduced into 1..3. Example: "1234567" gives mod 1,
        // so the output is "1", separator, "234", separator, "567".
        int mod = d2d.m_left.m_nLength;

        while (mod > 3)
          mod -= 3;

        append(d2d.m_left.m_chars, 0, mod);

        while (mod < d2d.m_left.m_nLength) {
          append(bli.m_ctThousandsSeparator);
          append(d2d.m_left.m_chars, mod, 3);
          mod += 3;
        }
      } else {
        append(d2d.m_left);
      }
    }

    // With nLast 0 neither the separator nor any fraction digits are written; otherwise nLast 2
    // with fraction digits "5" gives "50".
    if (nLast != 0) {
      append(bli.m_ctDecimalSeparator);

      append(d2d.m_right);
      //zero fill end of double.
      for (int i = d2d.m_right.m_nLength; i < nLast; ++i) {
        append('0');
      }
    }
  } // append(

  /**
   * Encodes the 64 raw bits of the double as 13 base-32 chars followed by '='. Chars are filled
   * from the right, each taking the low five bits, so the first char gets only the top four bits.
   * Values 0–25 become 'A'–'Z' and 26–31 become '2'–'7'.
   */
  public final void appendBase32Encoded(double fpvalue) {
    final int NUMLEN = 12;
    // Room for the 13 digits plus the trailing '='.
    growSize(NUMLEN + 2);
    long value = Double.doubleToLongBits(fpvalue);

    for (int i = m_nLength + NUMLEN; i >= m_nLength; i--) {
      int numValue = (int) value & 31;
      value >>>= 5;
      m_chars[i] = (numValue < 26) ? (char) (numValue + 'A') : (char) (numValue - 26 + '2');
    }

    // The loop filled indexes m_nLength through m_nLength + 12, which is 13 chars, hence NUMLEN +
    // 1.
    m_nLength += NUMLEN + 1;
    m_chars[m_nLength++] = '=';
  }

  /**
   * Growing first matters because growSize may replace m_chars; the copy then reads from the new
   * array, which already holds the old content.
   */
  public final void appendFromSelf(final int nFromOffset, final int len) {
    // assumes that the value will go on the end.
    growSize(len);
    arraycopy(m_chars, nFromOffset, m_chars, m_nLength, len);
    m_nLength += len;
  } // appendFromSelf

  /**
   * Writes the lowest hex digit, then inserts each higher digit at the front of the run while any
   * bits remain. The unsigned shift makes negative values print all eight digits. Example: 0x1F
   * writes 'F', then inserts '1' to give "1F"; zero gives "0".
   */
  public final void appendHex(final int value) {
    growSizeOne();

    int nFirstChar = m_nLength;

    m_chars[m_nLength++] = hexChar(value);

    int temp = value;

    while ((temp >>>= 4) != 0)
      insert(hexChar(temp), nFirstChar);
  } // appendHex

  /**
   * Maps the low four bits to '0'–'9' or upper-case 'A'–'F'.
   */
  private static char hexChar(final int value) {
    final int numValue = value & 0xF;

    return numValue < 10 ? (char) (numValue + '0') : (char) (numValue + ('A' - 10));
  } // hexChar

  /**
   * Extends the length first, then fills the nDigits slots from the right, one nibble each.
   * Example: 0xAB with nDigits 4 gives "00AB".
   */
  public final void appendHex(int value, final int nDigits) {
    growSize(nDigits);

    int nStartPos = m_nLength;

    // Already checked for grown size.
    m_nLength += nDigits;

    for (int i = m_nLength; i-- > nStartPos; value >>>= 4)
      m_chars[i] = hexChar(value);

    assert (value == 0);
  } // appendHex

  /**
   * Writes an optional '-', inserts the digits so the most significant ends up first, then pads
   * zeros between the sign and the digits up to nDigits. Example: -7 with nDigits 3 gives "-007";
   * a value with more digits than nDigits is not cut.
   */
  public final void appendZeroFill(int value, final int nDigits) {
    // Room for the sign and the first digit; the later insert and repeatChar calls grow as needed.
    growSize(2);

    if (value < 0) {
      value = -value;
      m_chars[m_nLength++] = '-';
    }

    int nFirstChar = m_nLength;

    m_chars[m_nLength++] = (char) ('0' + (value % 10));
    int nDigitsLeft = nDigits - 1;

    while ((value /= 10) != 0) {
      insert((char) ('0' + (value % 10)), nFirstChar);
      --nDigitsLeft;
    } // while

    if (nDigitsLeft > 0)
      repeatChar('0', nFirstChar, nDigitsLeft);
  } // appendZeroFill

  /**
   * charAt *
   */

  public final char charAt(int index) {
    // Unlike getChar, this rejects indexes in the spare capacity beyond the logical length.
    if (index >= 0 && index < m_nLength)
      return m_chars[index];
    else
      throw new IndexOutOfBoundsException();
  } // charAt

  public void setCharAt(int index, char ch) {
    if (index >= 0 && index < m_nLength)
      m_chars[index] = ch;
    else
      throw new IndexOutOfBoundsException();
  } // setCharAt

  public void decrementCharAt(int index) {
    if (index >= 0 && index < m_nLength)
      --m_chars[index];
    else
      throw new IndexOutOfBoundsException();
  } // decrementCharAt

  public void incrementCharAt(int index) {
    if (index >= 0 && index < m_nLength)
      ++m_chars[index];
    else
      throw new IndexOutOfBoundsException();
  } // incrementCharAt

  /**
   * subSequence *
   */

  @Override
  public CharSequence subSequence(int start, int end) {
    // Returns a new buffer holding a copy of the range rather than a view, so later edits to
    // either one don't affect the other.
    if (start >= 0 && end <= this.length() && start <= end)
      return new CharBuffer(m_chars, start, end - start);
    else
      throw new IndexOutOfBoundsException();
  } // subSequence

  /**
   * Constructor *
   */

  public CharBuffer(Character c) {
    // Unboxes and delegates to the one-char constructor, so a null Character throws on unboxing.
    this((char) c);
  }

  /**
   * A null string yields an empty buffer, since init(String) also treats null as length 0.
   */
  public CharBuffer(String str) {
    this((str != null) ? str.length() : 0);

    init(str);
  } // CharBuffer

  /**
   * Sizes the array to the source's length exactly, then copies.
   */
  public CharBuffer(CharBuffer value) {
    this(value.m_nLength);

    copy(value);
  } // CharBuffer

  /**
   * Constructor for converting bytes to charbuffer *
   */

  public CharBuffer(byte[] src, int len) {
    // Each byte becomes the char with the same unsigned value, as in append(byte[], int, int).
    this(len);

    init(src, 0, len);
  } // constructor

  public CharBuffer(StringToken src) {
    this(src.m_chars.length);

    init(src.m_chars, 0, src.m_chars.length);
  } // CharBuffer

  /**
   * CharBuffer *
   */

  public CharBuffer(byte[] src, int srcOffset, int len) {
    this(len);

    init(src, srcOffset, len);
  } // CharBuffer

  /**
   * CharBuffer *
   */

  public CharBuffer(char[] src, int srcOffset, int len) {
    this(len);

    init(src, srcOffset, len);
  } // CharBuffer

  /**
   * CharBuffer *
   */

  public CharBuffer(CharBuffer src, int srcOffset, int len) {
    this(len);

    init(src.m_chars, srcOffset, len);
  } // CharBuffer

  /**
   * CharBuffer *
   */

  public CharBuffer() {
    this(0);
  } // CharBuffer

  /**
   * CharBuffer *
   */

  public CharBuffer(int len) {
    // Sets only the capacity; the length starts at 0.
    m_chars = new char[len];
  } // CharBuffer

  public CharBuffer(char ch) {
    this(1);
    m_chars[0] = ch;
    m_nLength = 1;
  }

  protected CharBuffer(CharBuffer value, CopyInfo info) {
    super(value, info);
  } // CharBuffer

  /**
   * newInstance *
   */

  public Mutable newInstance(CopyInfo info) {
    return new CharBuffer(this, info);
  } // newInstance

  /**
   * Removes the C0 controls 0x00–0x1F and the codes 0x81, 0x8D, 0x8F, 0x90 and 0x9D, compacting
   * the rest toward the front. nNewLength never passes i, so reads always stay ahead of writes.
   */
  public final void clean() {
    int nNewLength = 0;

    for (int i = 0; i < m_nLength; i++) {
      char ch = m_chars[i];

      // Skip the C0 control characters...
      if (ch > '\u001F' || ch < 0) {
        // ...and a few of the C1 control characters.
        if (ch != 0x81 && ch != 0x8D && ch != 0x8F && ch != 0x90 && ch != 0x9D)
          m_chars[nNewLength++] = ch;
      }
    }

    m_nLength = nNewLength;
  } // clean

  public void clear() {
    m_nLength = 0;
  } // clear

  /**
   * Without collation info the default comparator is used with case ignored; otherwise the info's
   * group and case flag apply. obj must be a CharBuffer or the cast throws.
   */
  public int compare(Const obj, CollateInfo collateInfo) {
    if (collateInfo == null)
      return compareCharBuffer((CharBuffer) obj);
    else {
      return compare(collateInfo.m_group, (CharBuffer) obj, collateInfo.m_bIgnoreCase);
    }
  } // compare

  public int compare(Const obj) {
    CharBuffer charBuffer = (CharBuffer) obj;

    return compareCharBuffer(charBuffer);
  } // compare

  /**
   * Uses the default locale's comparator and always ignores case.
   */
  public int compareCharBuffer(CharBuffer value) {
    return Locale.getDefaultStringComparator().compare(m_chars, m_nLength, value.m_chars, value.m_nLength, true);
  }

  /**
   * A null group falls back to the default locale comparator, so every Group-taking method accepts
   * null.
   */
  private static StringComparator getStringComparator(Group fmtGroup) {
      return fmtGroup == null ? Locale.getDefaultStringComparator() : fmtGroup.getStringComparator();
  }

  public int compareCharBuffer(Group fmtGroup, CharBuffer value) {
    return getStringComparator(fmtGroup).compare(m_chars, m_nLength, value.m_chars, value.m_nLength, true);
  }

  /**
   * Compares arbitrary ranges of the two buffers through the group's comparator, unlike
   * fastCompare.
   */
  public int compare(Group fmtGroup, int nValue1, int nSize1,
                     CharBuffer dstValue, int nValue2, int nSize2, boolean bIgnoreCase) {

    return getStringComparator(fmtGroup)
        .compare(m_chars, nValue1, nSize1, dstValue.m_chars, nValue2, nSize2, bIgnoreCase);
  } // compare

  /**
   * Returns the first difference of raw char codes over the common prefix; if the prefix is equal,
   * the shorter range sorts first. Example: "ab" against "abc" returns -1, and "b" against "a"
   * returns 1.
   */
  public int fastCompare(int nValue1, int nSize1, CharBuffer dstValue, int nValue2, int nSize2) {
    // compares raw char values, without collation
    int nComp;
    int nSize = Math.min(nSize1, nSize2);

    while ((nSize--) > 0) {
      if ((nComp = m_chars[nValue1++] - dstValue.m_chars[nValue2++]) != 0) {
        return nComp;
      }
    }
    if (nSize1 == nSize2) {
      return 0;
    } else {
      return nSize1 - nSize2;
    }
  }

  public int compareCharBuffer(CharBuffer value, boolean bIgnoreCase) {
    return Locale.getDefaultStringComparator().compare(m_chars, m_nLength, value.m_chars, value.m_nLength, bIgnoreCase);
  }

  public int compare(Group fmtGroup, CharBuffer value, boolean bIgnoreCase) {
    return getStringComparator(fmtGroup)
        .compare(m_chars, m_nLength, value.m_chars, value.m_nLength, bIgnoreCase);
  } // compare

  /**
   * Compares against the whole of the token's char array.
   */
  public int compare(Group fmtGroup, StringToken value, boolean bIgnoreCase) {
    return getStringComparator(fmtGroup).compare(m_chars, m_nLength, value.m_chars, value.m_chars.length, bIgnoreCase);
  } // compare

  public int multiPassCompare(int passes, Group fmtGroup, CharBuffer value, boolean bIgnoreCase) {
    return getStringComparator(fmtGroup)
            .multiPassCompare(passes, m_chars, m_nLength, value.m_chars, value.m_nLength, bIgnoreCase);
  } // multiPassCompare

  /**
   * Shifts each char in '0'–'9' from nFrom onward by the distance from '0' to digit0, mapping it
   * onto the digit set starting at digit0; other chars stay as they are.
   */
  public void convertDigits(int nFrom, char digit0) {
    int difference = digit0 - '0';

    for (int i = nFrom; i < m_nLength; ++i) {
      char ch = m_chars[i];

      if (ch <= '9' && ch >= '0')
        m_chars[i] = (char) (ch + difference);
    }
  }

  /**
   * Replaces the array with Helpers.clone of the source's array and copies the length before the
   * superclass copies its own state.
   */
  public void copy(Const obj, CopyInfo info) {
    CharBuffer db = (CharBuffer) obj;

    m_chars = Helpers.clone(db.m_chars);
    m_nLength = db.m_nLength;

    super.copy(obj, info);
  } // copy

  /**
   * makeSize sets the length and reallocates only when the capacity is too small, and the chars
   * are then overwritten; a zero-length source leaves this buffer empty.
   */
  public void copy(CharBuffer db) {
    int length = db.m_nLength;

    makeSize(length);

    if (length != 0)
      arraycopy(db.m_chars, 0, m_chars, 0, length);
  } // copy

  /**
   * The insert reads src before the delete shifts its tail left.
   */
  public void cut(CharBuffer src, int nSrcFrom, int nDestInsertPos, int len) {
    insert(src.m_chars, nSrcFrom, nDestInsertPos, len);
    src.delete(nSrcFrom, len);
  } // cut

  /**
   * Shifts the tail left over the removed range when anything follows it; otherwise only the
   * length drops. iPos + len must not exceed the length, because nothing checks it.
   */
  public void delete(int iPos, int len) {
    if (m_nLength > iPos + len)
      arraycopy(m_chars, iPos + len, m_chars, iPos, m_nLength - iPos - len);

    m_nLength -= len;
  } // delete

  /**
   * The length drops without a check, so the buffer must not be empty.
   */
  public void deleteLastChar() {
    --this.m_nLength;
  } // deleteLastChar

  /**
   * Only the first m_nLength chars are compared, so spare capacity never affects equality.
   */
  public boolean equalsCharBuffer(CharBuffer value) {
    if (value == null
        || m_nLength != value.m_nLength)
      return false;

    for (int i = 0; i < m_nLength; ++i) {
      if (m_chars[i] != value.m_chars[i])
        return false;
    }

    return true;
  }

  /**
   * A String with the same chars also counts as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (obj instanceof CharBuffer) {
      return equalsCharBuffer((CharBuffer) obj);
    } else if (obj instanceof String) {
      return equalsString((String) obj);
    } else {
      return false;
    }
  }

  public boolean equalsString(String value) {
    if (value == null || m_nLength != value.length()) {
      return false;
    }

    for (int i = 0; i < m_nLength; i++) {
      if (m_chars[i] != value.charAt(i)) {
        return false;
      }
    }

    return true;
  } // equalsString

  /**
   * Upper-cases both chars of each pair before comparing them; obj must not be null.
   */
  public boolean equalsIgnoreCase(CharBuffer obj) {
    char[] val1 = m_chars;
    char[] val2 = obj.m_chars;
    int length = m_nLength;

    if (length != obj.m_nLength)
      return false;

    int i = 0;
    while (length-- != 0) {
      if (Character.toUpperCase(val1[i]) != Character.toUpperCase(val2[i]))
        return false;
      i++;
    }

    return true;
  } // equalsIgnoreCase

  public boolean equalsIgnoreCase(String obj) {
    if (obj == null || m_nLength != obj.length())
      return false;

    for (int i = 0; i < m_nLength; i++) {
      if (Character.toUpperCase(m_chars[i]) != Character.toUpperCase(obj.charAt(i))) {
        return false;
      }
    }

    return true;
  } // equalsIgnoreCase

  /**
   * Naive search from the given index, returning the first match's start or -1. An empty substring
   * matches at from as long as from is within the length.
   */
  public int find(int from, CharBuffer substring) {
    int len = substring.getLength();

    for (int i = from; i + len <= getLength(); ++i) {
      int j;

      for (j = 0; j < len; ++j) {
        if (m_chars[i + j] != substring.m_chars[j])
          break;
      } // for

      if (j == len)
        return i;
    } // for

    return -1;
  } // find

  public int findChar(int from, char ch) {
    for (int i = from; i < m_nLength; ++i) {
      if (m_chars[i] == ch)
        return i;
    }

    return -1;
  } // findChar

  /**
   * The ch <= '\r' test rejects most chars with one comparison before the two equality tests.
   */
  public int findCRLF(int from) {
    for (int i = from; i < m_nLength; ++i) {
      char ch = m_chars[i];

      if (ch <= '\r' && (ch == '\r' || ch == '\n'))
        return i;
    }

    return -1;
  } // findCRLF

  /**
   * Searching again from the same index works because delete shifts the next char into it.
   */
  public void removeCRLFs() {
    int from = 0;

    while ((from = findCRLF(from)) != -1) {
      delete(from, 1);
    }
  } // removeCRLFs

  /**
   * Returns the index after the line break at from, treating "\r\n" as one break. Example: in
   * "a\r\nb", skipCRLF(1) returns 3, while a lone '\n' at 1 gives 2.
   */
  public int skipCRLF(int from) {
    assert ( (from < m_nLength && m_chars[from] == '\r') || m_chars[from] == '\n');

    if (m_chars[from] == '\r') {
      // If a \r has a matching \n, then advance to the \n.
      if (from + 1 < m_nLength && m_chars[from + 1] == '\n')
        ++from; // Advance so that the \n will get skipped.
    }

    return from + 1;
  } // skipCRLF

  /**
   * Returns the first position at or after from where the pattern, read from patFrom, matches, or
   * -1; lenMatch[0] receives the match length. A pattern char whose parse weight is '?' matches
   * one char, '*' matches any run, and '~' makes the next pattern char literal. After a mismatch
   * the whole pattern restarts one position further on.
   */
  public int findWildcard(WeightTable wtTable, int from, CharBuffer pattern, int patFrom, boolean ignoreCase,
                          boolean ignoreWidth, int[] lenMatch) {
    int mask = WeightTableBase.getCompareMask(ignoreCase, ignoreWidth);
    int iString = from, sToMatch = from;
    int cString = this.getLength(), cToMatch = patFrom;
    int cPattern = pattern.getLength();
    int resultPos = -1;

    while (true) // works for both walking down string and compiled pattern.
    {
      // sToMatch is where the current attempt began, so it becomes the result once the pattern is
      // used up.
      if (cToMatch >= cPattern) {
        resultPos = sToMatch;
        break; // at end of pattern, so must be a match
      } else if (wtTable.getParseWeight(pattern.m_chars[cToMatch]) == '?') {
        // Matches any single character.
        if (iString < cString) {
          ++iString;
          ++cToMatch;
          continue;
        }
        break;
      } else if (wtTable.getParseWeight(pattern.m_chars[cToMatch]) == '*') {
        // Don't wait around for end of string.
        // A star at end of pattern is also a quick match.
        if (cToMatch >= cPattern - 1) {
          // A trailing star adds nothing to the reported length: "a*" on "abc" gives 0 with length
          // 1.
          resultPos = sToMatch;
          break; // At end of pattern, so must be a match
        } else {
          // Tries the rest of the pattern from the current position. If it matches, the match
          // started at sToMatch and ends where the inner match ends.
          int found = findWildcard(wtTable, iString, pattern, cToMatch + 1, ignoreCase, ignoreWidth, lenMatch);

          // Example: "a*c" on "xabc" fails at 0, matches 'a' at 1, and the recursive call finds
          // "c" at 3 with length 1, so the result is 1 and iString becomes 4, making the length 3.
          if (found >= 0) {
            // if it returns a match, then the current comparison is also a match.
            resultPos = sToMatch;

            if (lenMatch != null)
              iString = found + lenMatch[0];

            break;
          } else if (iString >= cString)
            break;
          else {
            sToMatch = ++from; // Try next from position.

            cToMatch = patFrom; // iterate pattern while advancing the "from" parm

            iString = sToMatch;

            continue;
          }
        }
      } else if (wtTable.getParseWeight(pattern.m_chars[cToMatch]) == '~') {
        if (cToMatch >= cPattern - 1)
          break; // at end of pattern, so is not match.
        // Steps past the '~' so the next pattern char is compared by weight below, even if its own
        // parse weight is '?', '*' or '~'.
        ++cToMatch;
      }

      if (iString < cString) {
        // Weights are masked so that case and width differences count only when asked for.
        if ((wtTable.getCompareWeight(pattern.m_chars[cToMatch]) & mask) == (wtTable.getCompareWeight(m_chars[iString])
            & mask)) {
          ++iString;
          ++cToMatch;
        } else // it wasn't even close
        {
          sToMatch = ++from; // Try next from position.

          cToMatch = patFrom; // iterate pattern while advancing the "from" parm

          iString = sToMatch;
        }
      } else
        break;
    }

    // For a match this spans from its start to just past the last char consumed.
    if (lenMatch != null)
      lenMatch[0] = iString - resultPos;

    return resultPos;
  } // findWildcard

  /**
   * Keeps only the low eight bits of each char; bValue must hold at least getLength() bytes.
   */
  public void getBytes(byte[] bValue) {
    for (int i = 0; i < m_nLength; ++i) {
      bValue[i] = (byte) m_chars[i];
    }
  } // getBytes

  /**
   * Checks only the array bound, not the logical length.
   */
  public final char getChar(int index) {
    return m_chars[index];
  } // getChar

  /**
   * Returns a copy sized to the length, not the backing array.
   */
  public char[] getChars() {
    char[] value = new char[m_nLength];

    arraycopy(m_chars, 0, value, 0, m_nLength);

    return value;
  } // getChars

  /**
   * Returns the last char of the string, or 0 if it's empty. *
   */

  public char getLastChar() {
    if (m_nLength > 0)
      return m_chars[m_nLength - 1];
    else
      return 0;
  }

  /**
   * getLength *
   */

  public final int getLength() {
    return m_nLength;
  } // getLength

  /**
   * growSize treats its argument as room beyond the current length, so the new capacity is
   * m_nLength plus the larger of len + m_nLength and m_nLength * 1.5 + 256. Example: length 100,
   * capacity 100 and len 10 give iNewSize 406, so the array grows to 506.
   */
  public final void fastGrowSize(int len) {
    int iMinLength = len + m_nLength;

    if (iMinLength > m_chars.length) {
      int iNewSize = m_nLength + m_nLength / 2 + 256;

      // increase buffer size by at least 1.5
      growSize(iMinLength > iNewSize ? iMinLength : iNewSize);
    }
  }

  /**
   * Reallocates to exactly len + m_nLength and copies only the used chars, so repeated small
   * growSize calls each reallocate.
   */
  public final void growSize(int len) {
    if (len + m_nLength > m_chars.length) {
      char[] newChars = new char[len + m_nLength];

      if (m_nLength > 0)
        arraycopy(m_chars, 0, newChars, 0, m_nLength);

      m_chars = newChars;
    }
  } // growSize

  /**
   * A 16-entry table indexed by a four-bit value, read by hashCode.
   */
  protected static int[] s_CRCTable = {0x0000, 0xcc01, 0xd801, 0x1400, 0xf001, 0x3c00, 0x2800, 0xe401, 0xa001, 0x6c00,
      0x7800, 0xb401, 0x5000, 0x9c01, 0x8801, 0x4400,};

  /**
   * Feeds each char's high byte and then its low byte through the table one nibble at a time, then
   * ORs the length into the upper 16 bits. Only content chars are read, so equal contents give
   * equal hashes whatever the capacity.
   */
  public int hashCode() {
    int nHash = 0;

    for (int i = 0; i < m_nLength; ++i) {
      char nextChar = m_chars[i];
      int nextByte = (nextChar >> 8) & 0xFF;

      // Double crc table calculation here (for half-byte)
      for (int j = 0; j < 2; ++j) {
        // shift down 4 bits stepwise
        nHash = (((nHash >> 4) & 0x0FFF) ^ s_CRCTable[nHash & 0xF] ^ s_CRCTable[nextByte & 0xF]);

        // do rest of iteration
        nHash = (((nHash >> 4) & 0x0FFF) ^ s_CRCTable[nHash & 0xF] ^ s_CRCTable[(nextByte >> 4) & 0xF]);

        // Switches to the low byte for the second pass.
        nextByte = nextChar & 0xFF;
      }
    }

    return nHash | (m_nLength << 16);
  }

  /**
   * init *
   */

  public final void init(String str, int pos, int len) {
    // makeSize sets the length to len, and the chars from pos are copied to index 0.
    makeSize(len);
    if (len != 0)
      str.getChars(pos, pos + len, m_chars, 0);
  } // init

  /**
   * init *
   */

  public final void init(byte[] src, int len) {
    init(src, 0, len);
  }

  /**
   * init *
   */

  public final void init(byte[] src, int srcOffset, int len) {
    m_nLength = 0; // reset so that append starts at the beginning

    append(src, srcOffset, len);
  } // init

  /**
   * init *
   */

  public final void init(char ch) {
    // Leaves the buffer exactly one char long.
    makeSize(1);
    m_chars[0] = ch;
  }

  /**
   * init *
   */

  public final void init(char[] src, int srcOffset, int len) {
    // A zero len empties the buffer without reading src.
    makeSize(len);
    if (len != 0)
      arraycopy(src, srcOffset, m_chars, 0, len);
  } // init

  /**
   * init *
   */

  public final void init(CharBuffer src) {
    init(src.m_chars, 0, src.m_nLength);
  } // init

  /**
   * init *
   */

  public final void init(StringToken src) {
    init(src.m_chars, 0, src.m_chars.length);
  } // init

  /**
   * init *
   */

  public final CharBuffer init(String value) {
    // A null value empties the buffer; returns this for chaining.
    int len = (value != null ? value.length() : 0);

    makeSize(len);
    if (len != 0)
      value.getChars(0, len, m_chars, 0);

    return this;
  } // init

  public final CharBuffer init(int value) {
    // Ensures a capacity of at least value and empties the buffer; if the array is replaced, the
    // old chars are gone.
    makeSize(value);
    m_nLength = 0;

    return this;
  } // init

  /**
   * insert *
   */

  public final void insert(char ch, int pos, int len) {
    // inserts are typically small.
    growSize(len);

    // Shifts the tail right by len to open a gap at pos; at the end nothing moves. pos must not
    // exceed the length.
    if (pos < m_nLength)
      arraycopy(m_chars, pos, m_chars, pos + len, m_nLength - pos);

    while ((len--) > 0) {
      m_chars[pos++] = ch;
      ++m_nLength;
    }
  } // insert

  /**
   * insert *
   */

  public final void insert(char ch, int pos) {
    growSizeOne();
    if (pos < m_nLength)
      arraycopy(m_chars, pos, m_chars, pos + 1, m_nLength - pos);

    m_chars[pos] = ch;
    ++m_nLength;
  } // insert

  /**
   * insert *
   */

  public final void insert(String str, int pos) {
    // Opens a gap the size of the string at pos and copies the string into it.
    int len = str.length();

    growSize(len);
    if (pos < m_nLength)
      arraycopy(m_chars, pos, m_chars, pos + len, m_nLength - pos);

    str.getChars(0, len, m_chars, pos);

    m_nLength += len;
  } // insert

  public final void insert(char[] source, int nStartPos, int nInsertPos, int len) {
    growSize(len);
    if (nInsertPos < m_nLength)
      arraycopy(m_chars, nInsertPos, m_chars, nInsertPos + len, m_nLength - nInsertPos);

    arraycopy(source, nStartPos, m_chars, nInsertPos, len);

    m_nLength += len;
  } // insert

  public boolean isEmpty() {
    return length() == 0;
  }

  /**
   * True when the first or last char is a space or any char below it, such as a tab or newline; an
   * empty buffer gives false.
   */
  public boolean needsXMLSpacePreserve() {
    return m_nLength > 0 && (m_chars[0] <= ' ' || m_chars[m_nLength - 1] <= ' ');
  } // needsXMLSpacePreserve

  /**
   * Accepts tab through carriage return, 32–126 and 160–65533, rejecting 0–8, 14–31, 127–159,
   * 65534 and 65535.
   */
  public static boolean isPrint(char value) {
    return (value >= 9 && value <= 13) // tabs and line returns - across platform compat.
        || (value >= 32 && value <= 126) // normal ascii
        || (value >= 160 && value <= 65533); // Non-ASCII Characters (up the 0xffff boundary)
  } // isPrint

  /**
   * left *
   */

  public final void left(int len) {
    // A len at or beyond the length leaves the buffer unchanged.
    if (len < m_nLength)
      m_nLength = len;
  } // left

  /**
   * length *
   */

  public final int length() {
    // Same as getLength; required by CharSequence.
    return m_nLength;
  } // length

  /**
   * makeSize *
   */

  public final void makeSize(int len) {
    // The array is replaced only when it is too small, and then without copying, so callers must
    // fill the first len chars themselves.
    m_nLength = len;

    if (len > m_chars.length)
      m_chars = new char[len];
  } // makeSize

  /**
   * Both arguments are clamped to the content: for "abcdef", mid(2, 10) leaves "cdef" and mid(9,
   * 2) leaves an empty buffer.
   */
  public final void mid(int from, int len) {
    if (from > m_nLength)
      from = m_nLength;

    if (from + len > m_nLength)
      len = m_nLength - from;

    if (len > 0)
      arraycopy(m_chars, from, m_chars, 0, len);

    m_nLength = len;
  } // mid

  /**
   * Upper-cases each char that follows a non-letter and lower-cases each char that follows a
   * letter. Example: "hELLO wORLD" becomes "Hello World", and "3RD" becomes "3Rd" because a digit
   * isn't a letter.
   */
  public final void proper() {
    boolean bLeading = false;

    for (int i = 0; i < m_nLength; i++) {
      if (bLeading)
        m_chars[i] = Character.toLowerCase(m_chars[i]);
      else
        m_chars[i] = Character.toUpperCase(m_chars[i]);

      bLeading = Character.isLetter(m_chars[i]);
    }
  } // proper

  /**
   * repeatChar *
   */

  public final void repeatChar(char ch, int nCount) {
    // Zero or negative counts append nothing.
    growSize(nCount);

    while ((nCount--) > 0)
      m_chars[m_nLength++] = ch;
  } // repeatChar

  /**
   * repeatChar *
   */

  public final void repeatChar(char ch, int nPos, int nRepeat) {
    // Inserts nRepeat copies at nPos after shifting the tail right; appendZeroFill uses this to
    // put padding ahead of its digits.
    growSize(nRepeat);
    if (nPos < m_nLength)
      arraycopy(m_chars, nPos, m_chars, nPos + nRepeat, m_nLength - nPos);

    m_nLength += nRepeat;

    while ((nRepeat--) > 0) {
      m_chars[nPos++] = ch;
    } // while
  } // repeatChar

  /**
   * repeatChar *
   */

  public final void repeatChar(CharToken token, int nCount) {
    growSize(nCount);

    while ((nCount--) > 0)
      m_chars[m_nLength++] = token.m_ch;
  } // repeatChar

  /**
   * repeatChar *
   */

  public final void repeatChar(CharToken token, int nPos, int nRepeat) {
    growSize(nRepeat);
    if (nPos < m_nLength)
      arraycopy(m_chars, nPos, m_chars, nPos + nRepeat, m_nLength - nPos);

    m_nLength += nRepeat;

    while ((nRepeat--) > 0)
      m_chars[nPos++] = token.m_ch;
  } // repeatChar

  /**
   * Overwrites nReplace chars at nPos with nLen chars from source, first shifting the tail by the
   * difference. Example: replacing 2 chars at 1 of "abcdef" with "XYZ" gives cch 1, moves "def"
   * from 3 to 4, and yields "aXYZdef". When cch is negative, growSize does nothing and the tail
   * moves left.
   */
  public final void replace(char[] source, int nStart, int nLen, int nPos, int nReplace) {
    int cch = nLen - nReplace;

    if (cch != 0) {
      growSize(cch);
      arraycopy(m_chars, nPos + nReplace, m_chars, nPos + nLen, m_nLength - (nPos + nReplace));
      m_nLength += cch;
    }

    arraycopy(source, nStart, m_chars, nPos, nLen);
  } // replace

  /**
   * A start past the end appends, and a range running past the end is cut at the end.
   */
  public final void replace(int start, int len, CharBuffer pcb) {
    if (start > m_nLength)
      start = m_nLength;

    if (start + len > m_nLength)
      len = m_nLength - start;

    replace(pcb.m_chars, 0, pcb.getLength(), start, len);

  } // replace

  /**
   * Swaps inward from both ends; append(int) relies on it to put its digits in order.
   */
  public final void reverse(int nFrom, int len) {
    int nBack = nFrom + len;

    while ((nBack--) > nFrom) {
      char ch = m_chars[nFrom];
      m_chars[nFrom++] = m_chars[nBack];
      m_chars[nBack] = ch;
    }
  } // reverse

  /**
   * right *
   */

  public final void right(int len) {
    // A len at or beyond the length leaves the buffer unchanged.
    if (len < m_nLength) {
      arraycopy(m_chars, m_nLength - len, m_chars, 0, len);
      m_nLength = len;
    }
  } // right

  /**
   * shrink *
   */

  public void shrink() {
    // Cuts the capacity down to the length, which also drops any bits kept there by allocBits.
    if (m_nLength == m_chars.length)
      return;

    char[] chars = new char[m_nLength];

    System.arraycopy(m_chars, 0, chars, 0, m_nLength);

    m_chars = chars;
  } // shrink

  /**
   * nth 0 replaces every occurrence, and nth k above 0 replaces only the k-th; returns the count
   * replaced. Example: "a-b-c" with key "-", value "+" and nth 2 skips the '-' at 1, replaces the
   * one at 3, returns 1 and leaves "a-b+c".
   */
  public final int substitute(CharBuffer key, CharBuffer value, int nth) {
    int pos = 0;
    int count = 0;

    while ((pos = find(pos, key)) != -1) {
      if (nth > 1) {
        --nth;
        pos += key.getLength();
      } else {
        replace(pos, key.getLength(), value);
        // Searching resumes after the inserted value, so a value that contains the key is not
        // matched again.
        ++count;

        if (nth == 0) // Replace AllOccurrences
          pos += value.getLength();
        else
          break; // replace Nth only
      }
    } // while

    return count;
  } // substitute

  /**
   * substring *
   */

  public final CharBuffer substring(int beginIndex) {
    return substring(beginIndex, length());
  }

  /**
   * substring *
   */

  public final CharBuffer substring(int beginIndex, int endIndex) {
    // An out-of-range or empty range returns an empty buffer instead of throwing.
    CharBuffer result = new CharBuffer();

    if (beginIndex >= 0 && endIndex <= length() && beginIndex < endIndex)
      result.init(m_chars, beginIndex, endIndex - beginIndex);

    return result;
  } // substring

  /**
   * Exchanges arrays and lengths without copying any chars.
   */
  public final void swap(CharBuffer pcb) {
    char[] chars = m_chars;
    int len = m_nLength;
    m_chars = pcb.m_chars;
    m_nLength = pcb.m_nLength;
    pcb.m_chars = chars;
    pcb.m_nLength = len;
  } // swap

  /**
   * toCharArray *
   */

  public char[] toCharArray() {
    char[] result = new char[m_nLength];

    System.arraycopy(m_chars, 0, result, 0, m_nLength);

    return result;
  } // toCharArray

  /**
   * toLowerCase *
   */

  public final void toLowerCase() {
    for (int i = 0; i < m_nLength; i++) {
      m_chars[i] = Character.toLowerCase(m_chars[i]);
    }
  } // toLowerCase

  /**
   * toString *
   */

  public String toString() {
    // Uses only the first m_nLength chars.
    return new String(m_chars, 0, m_nLength);
  } // toString

  public String toString(int nFrom, int len) {
    if (nFrom >= 0 && nFrom + len <= m_nLength)
      return new String(m_chars, nFrom, len);
    else
      throw new IndexOutOfBoundsException();
  } // toString

  /**
   * toUpperCase *
   */

  public final void toUpperCase() {
    for (int i = 0; i < m_nLength; i++) {
      m_chars[i] = Character.toUpperCase(m_chars[i]);
    }
  } // toUpperCase

  /**
   * trim *
   */

  public final void trim() {
    // Drops leading and trailing spaces and keeps only the first char of each inner run, counting
    // U+0020 and U+3000 as spaces; tabs are kept. Example: "  a   b " becomes "a b".
    int nSrc;
    int nDest = 0;
    // Starting as though a space was just kept drops every leading space.
    boolean bLastSpace = true;

    for (nSrc = 0; nSrc < m_nLength; ++nSrc) {
      m_chars[nDest] = m_chars[nSrc];

      if (m_chars[nDest] != ' ' && m_chars[nDest] != 0x3000) {
        ++nDest;
        bLastSpace = false; // this is not space.
      } else if (bLastSpace == false) {
        ++nDest; // leave the first space.
        bLastSpace = true; // remember this space
      }
    }

    // A kept trailing space is the last char, so it goes; an all-space buffer already has nDest 0.
    if (bLastSpace == true && nDest > 0)
      --nDest;

    m_nLength = nDest;
  } // trim

  /**
   * getLastChar gives 0 for an empty buffer, and Character.isWhitespace(0) is false, so the loop
   * stops once the buffer is empty.
   */
  public final CharBuffer trimRight() {
    while (Character.isWhitespace(getLastChar()))
      this.deleteLastChar();
    return this;
  } // trimRight

  /**
   * Only ever shortens the buffer; a larger nNewSize leaves it as it is.
   */
  public CharBuffer truncate(int nNewSize) {
    if (m_nLength > nNewSize)
      m_nLength = nNewSize;
    return this;
  } // truncate

  /**
   * True if any char is above 0xFF and so would lose bits in getBytes.
   */
  public final boolean usesHiByte() {
    for (int i = 0; i < m_nLength; ++i) {
      if ((m_chars[i] & 0xff00) != 0)
        return true;
    }

    return false;
  } // usesHiByte

  /**
   * Writes each char whose parse weight is a single quote twice, so "O'Neil" becomes "O''Neil"
   * when the table classes the apostrophe that way.
   */
  public final void concat3dPart(WeightTable wti, String value, boolean isSingleByte) {
    final int nLength = value.length();

    for (int i = 0; i < nLength; ++i) {
      char ch = value.charAt(i);

      append(ch);

      // Handle quoted part.
      if (wti.getParseWeight(ch) == '\'') {
        assert isSingleByte; // there should have been a check for this before the 3D formula was created.

        // Output the quote again to not confused with the quoted part stuff.
        append(ch);
      }
    }
  } // concat3dPart

  /**
   * Same doubling as the String version, reading only the first m_nLength chars of value.
   */
  public final void concat3dPart(WeightTable wti, CharBuffer value, boolean isSingleByte) {
    final int nLength = value.m_nLength;

    for (int i = 0; i < nLength; ++i) {
      char ch = value.charAt(i);
      append(ch);
      // Handle quoted part.
      if (wti.getParseWeight(ch) == '\'') {
        assert isSingleByte; // there should have been a check for this before the 3D formula was created.
        // Output the quote again to not confused with the quoted part stuff.
        append(ch);
      }
    }
  }

  // Allocates a cleared bit set of nNumBits bits, stored 16 bits per char.
  public void allocBits(int nNumBits) {
    // Rounds up to whole chars, so 17 bits need 2 chars. The length stays 0, so the bits sit in
    // spare capacity, where an append would overwrite them.
    int len = (nNumBits + 0xF) / 16;
    m_nLength = 0;
    growSize(len);
    for (int i = 0; i < len; i++) {
      m_chars[i] = 0;
    }
  }

  /**
   * Bit nBit lives in char nBit / 16 at position nBit % 16; bit 18 uses mask 1 << 2 in char 1.
   * nBit must fall within the chars set up by allocBits.
   */
  public void setBit(int nBit, boolean bOnOff) {
    if (bOnOff) {
      m_chars[nBit / 16] |= (1 << (nBit % 16));
    } else {
      m_chars[nBit / 16] &= ~(1 << (nBit % 16));
    }
  }

  /**
   * Uses the same layout as setBit.
   */
  public boolean getBit(int nBit) {
    return ((m_chars[nBit / 16] & (1 << (nBit % 16))) != 0);
  }

}
