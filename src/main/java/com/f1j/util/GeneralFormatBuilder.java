/*
 * Writes a number in the general format into a FormatBuffer, limiting it to about 11 characters.
 * init must run first: it writes any minus sign, stores the absolute value and records where the
 * digits start. buildIt then converts that stored value through DoubleToDigits, converting a
 * second time with tighter limits once the first result shows an exponent or a fractional part. It
 * records where the digits end.
 */
package com.f1j.util;

class GeneralFormatBuilder
{
  private static final int MAX_LENGTH= 11;
  private static final int MIN_EXPONENT= 11;
  private static final int MAX_EXPONENT= 14;

  private final FormatBuffer m_buf;
  private final DoubleToDigits m_doubleToDigits;

  
  GeneralFormatBuilder(FormatBuffer buf, DoubleToDigits doubleToDigits)
  {
    this.m_buf = buf;
    this.m_doubleToDigits = doubleToDigits;
  }

  
  /**
   * A negative value gets its '-' written here, except when nType is 3 and dOther is 0, in which
   * case only the absolute value is kept.
   */
  void init(double dValue, short nType, double dOther)
  {
    this.m_buf.m_nGeneralValue = dValue;
    if (this.m_buf.m_nGeneralValue < 0.0D) {
      this.m_buf.m_nGeneralValue = (-this.m_buf.m_nGeneralValue);
      if ((nType != 3) || (dOther != 0.0D))
        this.m_buf.append('-');
    }
    this.m_buf.m_bIsGeneral = true;
    this.m_buf.m_nGeneralPrecision = 11;
    this.m_buf.m_nGeneralStart = this.m_buf.length();
  }

  void buildIt(CharToken token, boolean bThaiDigits)
  {
    try
    {
      // The first pass only measures: its digits are thrown away unless no second conversion is
      // needed.
      this.m_doubleToDigits.doubleToDigits(this.m_buf.m_nGeneralValue, 11, 11, 14, true, 0);
      int i;
      if (this.m_doubleToDigits.m_exponent.length() != 0)
      {

        CharBuffer exponentBuffer = new CharBuffer();
        this.m_doubleToDigits.appendExponent(exponentBuffer);

        // The exponent text's length cuts the digit budget; for example an exponent of four
        // characters gives 11 - (2 + 4) = 5.
        i = 11 - (2 + exponentBuffer.length());


        this.m_doubleToDigits.doubleToDigits(this.m_buf.m_nGeneralValue, 11, i, i, true, 0);

        this.m_doubleToDigits.append(this.m_buf, token);
      } else {
        // An empty integer part still counts as one digit.
        i = this.m_doubleToDigits.m_left.length() == 0 ? 1 : this.m_doubleToDigits.m_left.length();


        boolean bool = (this.m_doubleToDigits.m_right.length() != 0) && (i < 10);


        if (bool)
        {

          // One position is held back, or two when the integer part is empty, before converting
          // again with the fractional digits.
          int j = this.m_doubleToDigits.m_left.length() == 0 ? 2 : 1;

          this.m_doubleToDigits.doubleToDigits(this.m_buf.m_nGeneralValue, 11 - j, 11, 14, true, 0);

        }
        else if (this.m_doubleToDigits.m_right.length() != 0) {
          this.m_doubleToDigits.doubleToDigits(this.m_buf.m_nGeneralValue, 10, 11, 14, true, 0);
        }

        this.m_doubleToDigits.append(this.m_buf, token);
      }
      // Reached only if conversion succeeds, while the finally block still runs after a failure.
      this.m_buf.m_nGeneralEnd = this.m_buf.length();
    } finally {
      // '\u0e50' is the Thai digit zero
      if (bThaiDigits)
        this.m_buf.convertDigits(0, '\u0e50');
    }
  }
}
