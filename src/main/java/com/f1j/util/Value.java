package com.f1j.util;

import com.obvivio.util.IndirectValue;
import com.f1j.math.Math;

import java.io.Serializable;

/**
 * Holds one cell value. m_eType is the type, m_nNumber the number, logical (1 or 0) or error code,
 * and m_text the text for eText. m_text may outlive a change to another type so its buffer can be
 * reused.
 */
public class Value extends Obj implements ParseConstants, Serializable {

  /**
   * Represents a cell without a value.
   */
  public static final byte eEmpty = 0;

  /**
   * Represents a cell whose value is a double.
   */
  public static final byte eNumber = 1;

  /**
   * Represents a cell whose value is a string.
   */
  public static final byte eText = 2;

  /**
   * Represents a cell whose value is a Boolean.
   */
  public static final byte eLogical = 3;

  /**
   * Represents a cell whose value is an error token.
   */
  public static final byte eError = 4;

  /**No error. The value has no error code.*/
  public static final byte eNoError = 0;

  /**Null intersection. Indicates two argument ranges that have
   * only one cell in common.*/
  public static final byte eNull = 1;

  /**Division by zero. The first of two args in a division
   * evaluates to zero.*/
  public static final byte eDivideByZero = 2;

  /**Invalid value. The value of an argument is not valid for
   * the required operation.*/
  public static final byte eInvalidValue = 3;

  /**Invalid reference. The reference to a cell or a range of
   * cells is invalid.*/
  public static final byte eInvalidRef = 4;

  /**Invalid defined name. The name is not defined.*/
  public static final byte eInvalidDefinedName = 5;

  /**Invalid number. A number is outside the valid numeric
   * range for the function.*/
  public static final byte eInvalidNumber = 6;

  /**N/A. Indicates a data error or an unavailable value.*/
  public static final byte eNA = 7;

  /**Invalid formula. Indicates that a cell formula is invalid.*/
  public static final byte eInvalidFormula = 8;

  /**
   * Not an actual type; the number of value types.
   */
  public static final byte kNrValueTypes = 5;

  /**
   * Not an actual error; all error codes are below this value.
   */
  public static final int kNrErrors = 9;

  /**
   * Shared numeric zero; the default constructor leaves eEmpty, so the static block makes it a
   * number.
   */
  public static final Value m_zero = new Value();

  static {
    m_zero.setZero();
  }

  public byte m_eType;
  public double m_nNumber;
  public CharBuffer m_text;

  /**
   * Constructs a Value object that can be used to store any of the cell
   * value types: Empty, Text, Error, Numeric, or Logical.
   */
  public Value() {
    // nop
  }

  /**
   * Constructs a Value object that can be used to store any of the cell
   * value types: Empty, Text, Error, Numeric, or Logical.
   *
   * @param v the Value to be copied to the new Value object.
   */
  public Value(Value v) {
    copy(v);
  }

  /**
   * Constructs a Value object of the specified type and with the specified
   * number.
   *
   * @param nType     the type of the Value object, Value.eEmpty, Value.eNumber,
   *                  Value.eText, Value.eLogical, or Value.eError
   * @param nValue    the number to be assigned to the Value.
   */
  public Value(byte nType, double nValue) {
    setValueDirect(nType, null, nValue);
  }

  /**
   * Constructs a Value object of the specified type and with the specified
   * text.
   *
   * @param nType     the type of the Value object, Value.eText is probably
   *                  the most useful choice
   * @param text the text to be assigned to the Value.
   */
  public Value(byte nType, CharBuffer text) {
    setValueDirect(nType, text, 0);
  }

  /**
   * Append the Value of a cell expressed as a string to a CharBuffer.
   * Used to get the string representation of a Value for formatting.
   *
   * @param out    the CharBuffer to which to append the string.
   * @param grp    the Group that contains the workbook and it's properties,
   *               such as the decimal separator and the number of decimal
   *               places.
   * @param bi     information for a single basic locale
   *               (culture and language)
   *               For most applications you can just use
   *               <code>grp.getBasicLocaleInfo()</code>.
   */
  public void appendValue(CharBuffer out, Group grp, BasicLocaleInfo bi) {
    // An empty value appends nothing.
    switch (m_eType) {
      case eNumber:
        grp.append(m_nNumber, out, bi.m_ctDecimalSeparator);
        break;

      case eLogical: {
        boolean bLogicalValue = (m_nNumber != 0);
        if (isLogicalShownAsNumeric()) {
          out.append(bLogicalValue ? "1" : "0");
        } else {
          out.append(bLogicalValue, grp);
        }
      }
      break;

      case eText:
        out.append(m_text);
        break;

      case eError:
        out.append(
          getValueErrorToken((short) m_nNumber, grp, bi.m_lcidUI));
        break;

    }
  }

  /**
   * Return the string that can be used to represent the specified
   * BIFF error code.
   *
   * @param nBIFFValueError the BIFF error code that specifies the type of
   *                        error.
   * @param grp                   the Group in which the error occurred,
   *                              which is the source of the strings.
   * @param lcid the LCID for the error code string.
   * @return a StringToken for the error code string.
   */
  public static StringToken getValueErrorToken(short nBIFFValueError, Group grp, int lcid) {
    // eNoError and codes outside eNull..eInvalidFormula get the default token.
    WeightTable wt = WeightTable.getWeightTable(grp, lcid);
    switch (nBIFFValueError) {
      default:
        return
          Resources.getResources(grp, lcid).getStringToken(
            wt, 1073742046);
      case eNull:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741872);
      case eDivideByZero:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741873);
      case eInvalidValue:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741874);
      case eInvalidRef:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741875);
      case eInvalidDefinedName:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741876);
      case eInvalidNumber:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741877);
      case eNA:
        return
          com.f1j.util.pvt.Resources.getResources(grp, lcid).getStringToken(
            wt, 1073741878);
      case eInvalidFormula:
        return
          Resources.getResources(grp, lcid).getStringToken(
            wt, 1073742045);
    }
  }

  public static StringToken getValueErrorToken(short nBIFFValueError, Group grp) {
    return getValueErrorToken(nBIFFValueError, grp, grp.getUILocale());
  }

  /**
   * Converts this value to a number in place and returns true, or returns false leaving an error.
   * A logical keeps its 1 or 0. An empty value takes its current m_nNumber, which clear() and
   * setEmpty() leave at 0. Text goes through stringToNumber, which can also store a logical or an
   * error.
   */
  public boolean checkNumber(Group grp) {
    if (isNumber())
      return true;

    if (isLogical() || isEmpty()) {
      m_eType = eNumber;
      return true;
    }

    if (isText() && stringToNumber(grp, m_text, null) && !isError())
      return true;

    // Text that does not convert becomes eInvalidValue; an existing error keeps its code.
    if (!isError())
      setError(eInvalidValue);
    return false;
  }

  /**
   * Changes only the type; number and text stay as they were.
   */
  public void clear(short eType) {
    m_eType = (byte) eType;
  }

  /**
   * Clears the contents.
   */
  public void clear() {
    m_text = null;
    m_eType = eEmpty;
    m_nNumber = 0;
  }

  /**
   * Compares this Value object to another object contained in a Const object.
   *
   * @param gc the Const object containing the object to be compared to
   *           this object
   */
  @Override
  public int compare(Const gc) {
    // Uses no group, does not sort empty values last, and ignores case.
    return compare(null, (Value) gc);
  }

  /**
   * Compares this Value object to another object contained in a Const object.
   *
   * @param gc the Const object containing the object to be compared to
   *           this object
   * @param c  a structure containing comparison options
   */
  @Override
  public int compare(Const gc, CollateInfo c) {
    if (c == null)
      return compare(gc);
    // Sorts empty values last, unlike compare(Const).
    return compare(c.m_group, (Value) gc, true, c.m_bIgnoreCase);
  }

  /**
   * Compares this Value object to another Value object.
   *
   * @param key the Value object to be compared to this object
   */
  public int compare(Value key) {
    return compare(null, key, false, true);
  }

  /**
   * Compares this Value object to another Value object.
   *
   * @param key the Value object to be compared to this object
   * @param grp    the Group that contains the workbook and it's properties,
   *               such as the decimal separator and the number of decimal
   */
  public int compare(Group grp, Value key) {
    return compare(grp, key, false, true);
  }

  /**
   * Text pairs are compared pass by pass; every other pair is decided fully on pass 0 and counts
   * as equal on later passes.
   */
  public int multiPassCompare(int nPass, Group grp, Value key, boolean bEmptyNull, boolean bIgnoreCase) {
    if (isText() && key.isText()) {
      return m_text.multiPassCompare(nPass, grp, key.m_text, bIgnoreCase);
    }

    if (nPass == 0) {
      return compare(grp, key, bEmptyNull, bIgnoreCase);
    }

    return 0;
  }

  /**
   * Numbers compare by value, text through CharBuffer.compare, and logicals and errors by code
   * within their own type. Any other pair falls back to type order: empty < number < text <
   * logical < error. With bEmptyNull, an empty value sorts after every other value; without it,
   * empty compares as 0 against numbers and as "" against text.
   */
  public int compare(Group grp, Value key, boolean bEmptyNull, boolean bIgnoreCase) {
    // numbers against numbers or empty
    if (isNumber()) {
      if (key.isNumber()) {
        int nResult = Math.compare(m_nNumber, key.m_nNumber);
        return nResult;
      } else if (key.isEmpty()) {
        return bEmptyNull ? -1 : Math.compare(m_nNumber, 0.0);
      }
    } else if (key.isNumber()) {
      if (isEmpty()) {
        return bEmptyNull ? 1 : Math.compare(0.0, key.m_nNumber);
      }
    }

    // text against text or empty
    else if (isText()) {
      if (key.isText()) {
        return m_text.compare(grp, key.m_text, bIgnoreCase);
      } else if (key.isEmpty()) {
        return bEmptyNull ? -1 : m_text.length() > 0 ? 1 : 0;
      }
    } else if (key.isText()) {
      if (isEmpty()) {
        return bEmptyNull ? 1 : key.m_text.length() > 0 ? -1 : 0;
      }
    }

    // logicals and errors of the same type compare by their codes
    else if ((isLogical() && key.isLogical())
      || (isError() && key.isError())) {
      if (m_nNumber < key.m_nNumber) {
        return -1;
      }
      if (m_nNumber > key.m_nNumber) {
        return 1;
      }
      return 0;
    } else if (bEmptyNull) {
      if (isEmpty()) {
        return key.isEmpty() ? 0 : 1;
      }
      if (key.isEmpty()) {
        return -1;
      }
    }

    // Relies on the type codes ascending from eEmpty 0 to eError 4.
    if (m_eType < key.m_eType)
      return -1;
    if (m_eType > key.m_eType)
      return 1;

    return 0;
  }

  /**
   * Checks whether this Value object is the same as another Value object.
   *
   * @param key the Value object to be compared to this Value object.
   * @return    true if the Value objects have the same value; otherwise, false.
   */
  public boolean equals(Value key) {
    // Values of different types are never equal, even when, for example, 0 and FALSE share
    // m_nNumber.
    if (m_eType != key.m_eType)
      return false;

    return isText() ?
      m_text.equalsCharBuffer(key.m_text) :
      m_nNumber == key.m_nNumber;
  }

  /**
   * Text is copied into this value's own buffer, which is reused when present. For other types
   * only the number is copied, and any existing m_text is left in place.
   */
  public final void copy(Value key) {
    if ((m_eType = key.m_eType) != eText)
      m_nNumber = key.m_nNumber;
    else
      if (m_text != null)
        m_text.copy(key.m_text);
      else
        m_text = new CharBuffer(key.m_text);
  }

  /**
   * Copies the contents of a Value object to this Value object.
   *
   * @param key the Value object that is to be copied.
   */
  public void copy(Const key, CopyInfo info) {
    Value k = (Value) key;
    m_eType = k.m_eType;
    m_nNumber = k.m_nNumber;
    // Unlike copy(Value), this drops m_text for non-text types and clones it for text.
    m_text = (m_eType == eText) ? Helpers.clone(k.m_text, info) : null;
    super.copy(key, info);
  }
  
  public Mutable newInstance(CopyInfo info) {
    return new Value(this, info);
  }

  protected Value(Value key, CopyInfo info) {
    super(key, info);
  }

  /**
   * Maps Excel error codes to the error constants above; any code not listed, 0x2a included,
   * becomes eNA.
   */
  public static short cvtFromExcelError(int nError) {
    short nBIFFError;
    switch (nError) {
      default:
        nBIFFError = eNA;
        break;
      case 0x00:
        nBIFFError = eNull;
        break;
      case 0x07:
        nBIFFError = eDivideByZero;
        break;
      case 0x0f:
        nBIFFError = eInvalidValue;
        break;
      case 0x17:
        nBIFFError = eInvalidRef;
        break;
      case 0x1d:
        nBIFFError = eInvalidDefinedName;
        break;
      case 0x24:
        nBIFFError = eInvalidNumber;
        break;
    }
    return nBIFFError;
  }

  /**
   * The reverse map: eInvalidFormula and unknown codes become 0x2a, the code eNA maps to, so they
   * come back as eNA.
   */
  public static short cvtToExcelError(short nBIFFError) {
    int nExcelError;
    switch (nBIFFError) {
      default:
      case eNA:
        nExcelError = 0x2a;
        break;
      case eNull:
        nExcelError = 0x00;
        break;
      case eDivideByZero:
        nExcelError = 0x07;
        break;
      case eInvalidValue:
        nExcelError = 0x0f;
        break;
      case eInvalidRef:
        nExcelError = 0x17;
        break;
      case eInvalidDefinedName:
        nExcelError = 0x1d;
        break;
      case eInvalidNumber:
        nExcelError = 0x24;
        break;
    }
    return (short) nExcelError;
  }

  /**
   * Returns this value converted to a number, or 0 if it cannot be
   * converted.
   *
   * @param grp     the Group that contains the workbook and it's properties,
   *                such as the decimal separator and the number of decimal
   *                places.
   */
  public double cvtValueToNumber(Group grp) {
    // Works on the group's shared scratch value, so this value is left unchanged; returns 0 when
    // conversion fails.
    Value tmp = grp.tmpValue;
    tmp.copy(this);
    return tmp.checkNumber(grp) ? tmp.m_nNumber : 0.0;
  }

  public void getBytesFromDouble(byte[] b, int nOffset) {
    Math.doubleToBytes(m_nNumber, b, nOffset);
  }

  /**
   * Returns m_text itself when present. For non-text values its contents are overwritten with the
   * rendered value, so the caller shares this value's buffer.
   */
  public CharBuffer getCharBuffer(Group grp) {
    CharBuffer text = m_text;
    if (text == null)
      text = new CharBuffer();
    if (!isText())
      getText(text, grp);
    return text;
  }

  /**
   * Returns a short that contains the error value.
   */
  public short getError() {
    assert(isError());
    return (short) m_nNumber;
  }

  /**
   * Tries every code from eNull to eInvalidFormula with no group and sets the first whose token
   * the parser clips.
   */
  public boolean getErrorToken(StringParser parser) {
    for (short i = eNull; i < kNrErrors; i++)
      if (parser.clipToken(getValueErrorToken(i, null, parser.m_wt.m_lcidUI))) {
        setError(i);
        return true;
      }
    return false;
  }

  /**
   * Returns a short containing the Excel error value.
   */
  public short getExcelError() {
    // Does not check the type; m_nNumber is read as an error code whatever it holds.
    return cvtToExcelError((short) m_nNumber);
  }

  public boolean getFormattedText(FormatBuffer fb, Group grp) {
    ValueFormat valueFormat = getValueFormat();
    if (valueFormat != null)
      return valueFormat.format(grp, this, fb);
    getText(fb, grp);
    return true;
  }

  /**
   * Text is converted through cvtValueToNumber, so text that does not convert counts as false.
   */
  public boolean getLogical(Group grp) {
    return (m_eType == eLogical) || (m_eType == eNumber)
      ? m_nNumber != 0
      : (cvtValueToNumber(grp) != 0);
  }

  public final boolean getLogical() {
    assert(isLogical() || isNumber());
    return (m_nNumber != 0);
  }

  /**
   * Returns a double, the double representation of the numeric value.
   *
   * @param grp the value is converted to numeric if it is text
   */
  public double getNumber(Group grp) {
    return isNumber() ? m_nNumber : cvtValueToNumber(grp);
  }

  public final double getNumber() {
    assert(isNumber());
    return m_nNumber;
  }

  /**
   * Encodes the number as a 32-bit RK value in int1[0] and returns true, or returns false when it
   * fits neither form. The two low bits tell the forms apart: 0 for a truncated double and 2 for a
   * shifted integer.
   */
  public boolean getRK(int[] int1) {
    if (isNumber()) {
      long nTemp = Double.doubleToLongBits(m_nNumber);
      // The truncated form is used when the low 34 bits of the double are zero. The high word then
      // holds the whole number, and its own low two bits are already 0; 1.0 gives 0x3FF00000.
      if ((nTemp & 0x3ffffffffL) == 0) {
        int1[0] = (int) (nTemp >>> 32);
        return true;
      }
      // The integer form keeps 30 signed bits shifted left by two. The check below rejects
      // fractions and out-of-range values, since (int) truncates and the shift drops high bits.
      // 1000001 has too many mantissa bits for the first form and gives 1000001 << 2 | 2 =
      // 4000006.
      int nTemp2 = (int) m_nNumber;
      nTemp2 = (nTemp2 & 0x80000000) | (nTemp2 << 2) | 2;
      if ((nTemp2 >> 2) == m_nNumber) {
        int1[0] = nTemp2;
        return true;
      }
    }
    return false;
  }

  public void getText(CharBuffer text, Group grp) {
    text.clear();
    appendValue(text, grp, grp.getBasicLocaleInfo());
  }

  public final short getType() {
    return (short) m_eType;
  }

  public ValueFormat getValueFormat() {
    return null;
  }

  public boolean isLogicalShownAsNumeric() {
    return false;
  }

  /**
   * Checks whether the Value object contains no value.
   *
   * @return true if the Value object contains no value (an empty cell); otherwise,
   *         false
   */
  @Override
  public final boolean isEmpty() {
    return m_eType == eEmpty;
  }

  public final boolean isValue() {
    return m_eType != eEmpty;
  }

  /**
   * Checks whether the Value object contains an error value.
   *
   * @return true if the Value object contains an error value; otherwise, false
   */
  public final boolean isError() {
    return m_eType == eError;
  }

  /**
   * Checks whether the Value object contains a logical value.
   *
   * @return true if the Value object contains a logical value; otherwise, false
   */
  public final boolean isLogical() {
    return m_eType == eLogical;
  }

  /**
   * Checks whether the Value object contains a "NA" error value.
   *
   * @return true if the Value object contains a "NA" error value;
   *  otherwise, false
   */
  public final boolean isNA() {
    return isError() && (short) m_nNumber == eNA;
  }

  /**
   * Checks whether the Value object contains a numeric value which is
   * a negative number.
   *
   * @return true if the Value object contains a numeric value which is
   *  a negative number; otherwise, false.
   */
  public final boolean isNeg() {
    // Reads m_nNumber whatever the type, so an error or logical is tested by its code.
    return (m_nNumber < 0);
  }

  /**
   * Checks whether the Value object contains a numeric value.
   *
   * @return true if the Value object contains a numeric value;
   *  otherwise, false.
   */
  public final boolean isNumber() {
    return m_eType == eNumber;
  }

  /**
   * Checks whether the Value object contains a string.
   *
   * @return true if the Value object contains a string; otherwise, false.
   */
  public final boolean isText() {
    return m_eType == eText;
  }

  /**
   * Numbers and logicals are true when nonzero, and text only when it equals the group's TRUE
   * string ignoring case. Empty values and errors are false.
   */
  public final boolean isTrue(Group grp, boolean bStringArg) {
    return m_eType == eLogical || m_eType == eNumber
      ?  // treat numbers like logical
      m_nNumber != 0
      :
      m_eType == eText
        ? m_text.compare(grp, grp.m_stTrue, true) == 0
        : false;
  }

  /**
   * Checks whether the Value object contains 0 (zero).
   *
   * @return true if the Value object contains 0 (zero); otherwise, false.
   */
  public final boolean isZero() {
    return m_nNumber == 0;
  }

  /**
   * nBuffSize is used only when no buffer exists yet.
   */
  public CharBuffer makeEmptyText(int nBuffSize) {
    if (m_text == null)
      m_text = new CharBuffer(nBuffSize);
    else
      m_text.clear();
    m_eType = eText;
    return m_text;
  }

  /**
   * Keeps the caller's buffer without copying, so later text setters on this value write into it;
   * setValue(CharBuffer) copies instead.
   */
  public void setCharBuffer(CharBuffer text) {
    m_text = text;
    m_eType = eText;
  }

  /*
   * Sets the value to the raw bytes data of a double
   *
   * @param nArg the bytes of the double which the value represents
   */
  public void setDoubleFromBytes(byte[] nArg) {
    m_nNumber = Math.bytesToDouble(nArg, 0);
    m_eType = eNumber;
  }

  /**
   * m_text is kept so a later text setter can reuse it.
   */
  public void setEmpty() {
    m_eType = eEmpty;
    m_nNumber = 0;
  }

  /**
   *  Sets this to the error value in the BIFF code.
   *
   * @param nBIFFValueError the BIFF code for the error value
   * @return none
   */
  public void setError(short nBIFFValueError) {
    m_eType = eError;
    m_nNumber = nBIFFValueError;
  }

  public void setError(int n) {
    m_eType = eError;
    m_nNumber = n;
  }

  /**
   * Sets this to the specified error value in the Excel error code.
   *
   * @param nExcelValueError the Excel error code for the error value
   * @return none
   *
   */
  public void setExcelError(int nExcelValueError) {
    setError(cvtFromExcelError(nExcelValueError));
  }

  public void setText(String key) {
    if (m_text == null)
      m_text = new CharBuffer(key);
    else
      m_text.init(key);
    m_eType = eText;
  }

  public void setType(short eType) {
    m_eType = (byte) eType;
    // An empty type is caught only with assertions enabled, and only after it has been stored.
    assert(eType != eEmpty);
  }

  public void setValue(int int1) {
    m_eType = eNumber;
    m_nNumber = (double) int1;
  }

  /**
   * Sets the Value object to a string parsed from a StringParser object.
   */
  public void setValue(StringParser parser) {
    if (m_text == null)
      m_text =
        new CharBuffer(parser.m_chars, parser.m_nNext, parser.getNrCharsLeft());
    else
      m_text.init(parser.m_chars, parser.m_nNext, parser.getNrCharsLeft());
    m_eType = eText;
  }

  /**
   * Sets the Value object to a boolean.
   *
   */
  public void setValue(boolean bValue) {
    m_eType = eLogical;
    m_nNumber = bValue ? 1 : 0;
  }

  /**
   * Sets the Value object to a double.
   *
   * @param double1    the double.
   */
  public void setValue(double double1) {
    m_eType = eNumber;
    m_nNumber = double1;
  }

  public void setValue(byte[] nBuffer, int start, int nSize) {
    if (m_text == null)
      m_text = new CharBuffer(nBuffer, start, nSize);
    else
      m_text.init(nBuffer, start, nSize);
    m_eType = eText;
  }

  public void setValue(char char1) {
    if (m_text == null)
      m_text = new CharBuffer(char1);
    else
      m_text.init(char1);
    m_eType = eText;
  }

  public void setValue(byte[] nBuffer, int nSize) {
    if (m_text == null)
      m_text = new CharBuffer(nBuffer, nSize);
    else
      m_text.init(nBuffer, nSize);
    m_eType = eText;
  }

  /**
   * Sets the Value object to a CharBuffer.
   *
   * @param text     the CharBuffer.
   */
  public void setValue(CharBuffer text) {
    if (m_text == null)
      m_text = (CharBuffer) text.clone();
    else
      m_text.copy(text);
    m_eType = eText;
  }

  /**
   * Stores text by reference and does not check that the type matches the fields.
   */
  public void setValueDirect(byte eType, CharBuffer text, double double1) {
    m_eType = eType;
    m_text = text;
    m_nNumber = double1;
  }

  /**
   * A new buffer is made only when none exists or it is shorter than key; if making it throws, the
   * value becomes eNA instead.
   */
  public void setValueWithoutException(String key) {
    if (m_text == null || m_text.length() < key.length()) {
      try {
        setText(key);
        m_eType = eText;
      } catch (Throwable t) {
        // if cannot store the text, store an error
        setError(eNA);
      }
    } else {
      m_text.init(key);
      m_eType = eText;
    }
  }

  public void setZero() {
    m_eType = eNumber;
    m_nNumber = 0;
  }

  /*
   * Converts a text to a numeric value.
   *
   * @param grp      the group
   * @param key      the text to be converted
   * @return         true if converted properly, otherwise false
   */
  public boolean stringToNumber(Group grp, String key, short[] anHint) {
    // The parser comes from the group and is handed back after parsing.
    StringParser parser = grp.getStringParser(key);
    boolean bReturn = s2n(grp, parser, anHint);
    grp.release(parser);
    return bReturn;
  }

  public boolean stringToNumber(Group grp, StringParser key, short[] anHint) {
    StringParser parser = grp.getStringParser(key);
    boolean bReturn = s2n(grp, parser, anHint);
    grp.release(parser);
    return bReturn;
  }

  /*
   * Converts a text to a numeric value.
   *
   * @param grp      the group
   * @param key      the text to be converted
   * @return         true if converted properly, otherwise false
   */
  public boolean stringToNumber(Group grp, CharBuffer key, short[] anHint) {
    StringParser parser = grp.getStringParser(key);
    boolean bReturn = s2n(grp, parser, anHint);
    grp.release(parser);
    return bReturn;
  }

  /**
   * Tries, in order, a number with optional percent or currency, TRUE/FALSE, an error token, a
   * fraction, then a date/time, and stops at the first that matches the whole text. On success it
   * sets this value and, if anHint is non-null, may store a format hint in anHint[0]. A weight of
   * 0 marks the end of the text.
   */
  private boolean s2n(Group grp, StringParser parser, short[] anHint) {
    BasicLocaleInfo bi = grp.getBasicLocaleInfo();

    WeightTableBase wt = parser.m_wt;

    // format hint for the parsed number, 0 while none was recognized
    int nBIFFFormat = 0;
    short nDecimalSeparator = bi.m_ctDecimalSeparator.m_nWeight;
    short nThousandsSeparator = bi.m_ctThousandsSeparator.m_nWeight;

    short chP = 0;
    // nStart is the position before the leading spaces, and startNumber the position after an
    // optional sign or parenthesis; each later form rewinds to one of them.
    int nStart = parser.m_nNext;
    parser.clipSpaces();
    int startNumber = parser.m_nNext;
    short ch = parser.m_weights[parser.m_nNext++];
    if (ch == '+' || ch == '-' || ch == '(') {
      chP = ch;
      parser.clipSpaces();
      startNumber = parser.m_nNext;
      ch = parser.m_weights[parser.m_nNext++];
    }

    // A currency symbol is looked for only before the first digit, and a sign may follow it only
    // if none came before it.
    if (!(ch <= '9' && ch >= '0')) {
      if (parser.clipString(bi.m_stCurrencySymbol, -1)) {
        // have currency!
        nBIFFFormat = 6;
        parser.clipSpaces();
        ch = parser.m_weights[parser.m_nNext++];
        if (chP == 0 && (ch == '+' || ch == '-' || ch == '(')) {
          chP = ch;
          parser.clipSpaces();
          ch = parser.m_weights[parser.m_nNext++];
        }
      }
    }
    // Steps back over the character just read so clipDouble starts at it.
    parser.m_nNext--;

    // take care of the number portion
    if (parser.clipDouble(nThousandsSeparator, nDecimalSeparator, true)) {
      // A leading '(' negates like '-', but the text is rejected unless a ')' follows.
      if (chP == '-' || chP == '(')
        parser.m_nDouble = -parser.m_nDouble;
      if (parser.m_bFoundExponent)
        nBIFFFormat = 11; // scientific

      parser.clipSpaces();
      ch = parser.m_weights[parser.m_nNext++];
      if (ch != 0) {
        if (chP == '(') {
          if (ch == ')') {
            parser.clipSpaces();
            ch = parser.m_weights[parser.m_nNext++];
            chP = 0;
          }
        }

        // A percent sign divides by 100: "12.5%" gives 0.125 with hint 10, and "3%" gives 0.03
        // with hint 9. A percent or trailing currency symbol after another format, such as a
        // leading currency symbol or an exponent, makes the text fail.
        if (ch == '%') {
          if (nBIFFFormat != 0)
            return false;
          // percent with or without decimals
          nBIFFFormat = parser.m_bFoundDecimal ? 10 : 9;
          parser.clipSpaces();
          ch = parser.m_weights[parser.m_nNext++];
          parser.m_nDouble /= 100;
        } else if (parser.clipString(bi.m_stCurrencySymbol, -1)) {
          if (nBIFFFormat != 0)
            return false;
          nBIFFFormat = 6; // currency
          parser.clipSpaces();
          ch = parser.m_weights[parser.m_nNext++];
        }

        if (chP == '(') {
          if (ch != ')')
            return false;
          ch = parser.m_weights[parser.m_nNext++];
          chP = 0;
        }
        parser.backup();
        parser.clipSpaces();
      }
      // nothing may follow the number
      if (chP != '(' && (ch == 0 || parser.m_weights[parser.m_nNext++] == 0)) {
        if (parser.m_bFoundDecimal) {
          if (nBIFFFormat == 6)
            nBIFFFormat = 8;
        }
        if (parser.m_bFoundThousands) {
          if (nBIFFFormat == 0)
            nBIFFFormat =
              parser.m_bFoundDecimal ? 4 : 3;
        }
        if (nBIFFFormat != 0 && anHint != null)
          anHint[0] = (short) nBIFFFormat;
        setValue(parser.m_nDouble);
        return true;
      }
    }
    // Rewinds to before the leading spaces, so TRUE, FALSE and error tokens must match the whole
    // text.
    parser.m_nNext = nStart;

    // check for true or false
    if (parser.equalsToken(grp.m_stTrue)) {
      setValue(true);
      return true;
    }

    if (parser.equalsToken(grp.m_stFalse)) {
      setValue(false);
      return true;
    }

    // check for the error values
    if (parser.m_weights[parser.m_nNext] == '#') { // first char is pound
      // eInvalidFormula is never produced from text here, although getErrorToken does accept it.
      for (short i = 1; i < kNrErrors; i++) {
        if (i == eInvalidFormula)
          continue;  // skip the invalid formula error
        if (parser.equalsToken(getValueErrorToken(i, grp, wt.m_lcidUI))) {
          setError(i);
          return true;
        }
      }
    }
    parser.m_nNext = startNumber;

    // fractions
    if (chP != '(' && parser.clipDigits() &&
      StringParser.isSpace(parser.getNextChar())) {
      parser.clipSpaces();
      int fs1 = parser.m_nNext;
      if (parser.clipDigits()) {
        parser.clipSpaces();
        ch = parser.m_weights[parser.m_nNext++];
        // whole space numerator (fs1) / denominator (fs2)
        if (ch == '/') {
          parser.clipSpaces();
          int fs2 = parser.m_nNext;
          if (parser.clipDigits()) {
            parser.clipSpaces();
            ch = parser.m_weights[parser.m_nNext++];
            if (ch == 0) {
              parser.m_nNext = startNumber;
              if (parser.clipDouble(nDecimalSeparator)) {
                double flWhole = chP != '-' ?
                  parser.m_nDouble : -parser.m_nDouble;
                parser.m_nNext = fs1;
                if (parser.clipDouble(nDecimalSeparator)) {
                  double flNumerator = parser.m_nDouble;
                  parser.m_nNext = fs2;
                  if (parser.clipDouble(nDecimalSeparator) &&
                    parser.m_nDouble != 0) {
                    double flDenom = parser.m_nDouble;
                    flNumerator /= flDenom;
                    if (flWhole >= 0)
                      flWhole += flNumerator;
                    else
                      flWhole -= flNumerator;
                    setValue(flWhole);

                    if (anHint != null)
                      anHint[0] = parser.m_nDouble < 10 ?
                        (short) 12 :
                        (short) 13;
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    parser.m_nNext = nStart;

    // Date and time text is tried last, through the group's shared DateTime, and stored as the
    // number dateTimeToNumber yields.
    DateTime dt = grp.tmpDateTime;
    // date time
    if (dt.stringToDateTime(grp, parser, anHint)) {
      dt.dateTimeToNumber();
      setValue(dt.m_nNumber);
      return true;
    }

    return false;
  }

  public String toString() {
    // The type detail is appended only when assertions are enabled; otherwise this returns the
    // inherited string alone.
    final IndirectValue<String> result = new IndirectValue<String>(super.toString());
    assert new com.obvivio.util.Debug.AssertBlock() {
      @Override
      protected void run() {
        switch (m_eType) {
          default:
            result.set(result.get() + " ###eBOGUS###(" + m_eType + ")");
            break;
          case eEmpty:
            result.set(result.get() + " eEmpty");
            break;
          case eNumber:
            result.set(result.get() + " eNumber=" + Double.toString(m_nNumber));
            break;
          case eText:
            result.set(result.get() + " eText=" + m_text.toString());
            break;
          case eLogical:
            result.set(result.get() + (" eLogical=" + (m_nNumber != 0 ? "TRUE" : "FALSE")) );
            break;
          case eError:
            result.set(result.get() + " eError=" + m_nNumber);
            break;
        }
      }
    }.result();
    return result.get();
  }

} // Value
