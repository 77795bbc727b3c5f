/*
 * Converts an amount between currencies in the code table, passing through the entry at index 0,
 * whose rate is 1. Codes not in the table, and entries with a zero rate, give error code 3. The
 * optional fourth argument skips the final rounding. The optional fifth sets the digits to which
 * the intermediate value is rounded, clamped to 3..15.
 */
package com.f1j.calc;

import com.f1j.util.CharBuffer;

public class EuroconvertFunc
  extends Func
{
  byte m_nID;
  /**
   * The null entry ends both lookup loops, so a code that is not found stops at that entry.
   */
  private static final CharBuffer[] countries = { new CharBuffer("EUR"), new CharBuffer("BEF"), new CharBuffer("LUF"), new CharBuffer("DEM"), new CharBuffer("ESP"), new CharBuffer("FRF"), new CharBuffer("IEP"), new CharBuffer("ITL"), new CharBuffer("NLG"), new CharBuffer("ATS"), new CharBuffer("PTE"), new CharBuffer("FIM"), new CharBuffer("DKK"), new CharBuffer("GRD"), new CharBuffer("SEK"), new CharBuffer("GBP"), null };
  /**
   * Units of each currency per unit of the index 0 entry; a zero marks an entry that cannot be
   * converted.
   */
  private static final double[] conversions = { 1.0D, 40.3399D, 40.3399D, 1.95583D, 166.386D, 6.55957D, 0.787564D, 1936.27D, 2.20371D, 13.7603D, 200.482D, 5.94573D, 0.0D, 0.0D, 0.0D, 0.0D };
  /**
   * Decimal places for the final rounding when full precision is off.
   */
  private static final int[] calcPrec = { 2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0 };
  static final byte eEuroconvert = 0;
  
  EuroconvertFunc()
  {
    EuroconvertFunc func = new EuroconvertFunc((byte)0, "Euroconvert", 0x40000156, 3, 5);
    func.setAllRefArgs();
    func.m_eWriteFlags = 12320;
  }
  
  public EuroconvertFunc(byte id, String name, int code, int minArgs, int maxArgs)
  {
    super(name, code, true, 255, minArgs, maxArgs, (short)-1);
    this.m_nID = id;
  }
  
  /**
   * Arguments are chained values that start at the evaluator's current value; the result
   * overwrites the amount.
   */
  public void evaluate(Evaluator evaluator, int argCount)
  {
    Value amount = evaluator.getCurVal();
    Value source = amount.getNext();
    Value target = source.getNext();
    Value fullPrecisionArg = argCount >= 4 ? target.getNext() : null;
    Value precisionArg = argCount == 5 ? fullPrecisionArg.getNext() : null;
    if ((amount.checkNumber(evaluator)) && (source.checkText(evaluator)) && (target.checkText(evaluator)) && ((argCount < 4) || (fullPrecisionArg.checkLogical(evaluator))) && ((argCount != 5) || (precisionArg.checkInt(evaluator))))
    {
      double number = amount.getNumber();
      CharBuffer sourceCode = source.m_text;
      CharBuffer targetCode = target.m_text;
      boolean fullPrecision = fullPrecisionArg == null ? false : fullPrecisionArg.getLogical();
      // The default of 15 means the intermediate value is not rounded.
      int precision = precisionArg == null ? 15 : (int)Math.rint(precisionArg.getNumber());
      if (precision < 3) {
        precision = 3;
      } else if (precision > 15) {
        precision = 15;
      }
      int sourceIndex = 0;
      while ((countries[sourceIndex] != null) && (!countries[sourceIndex].equalsIgnoreCase(sourceCode))) {
        sourceIndex++;
      }
      int targetIndex = 0;
      while ((countries[targetIndex] != null) && (!countries[targetIndex].equalsIgnoreCase(targetCode))) {
        targetIndex++;
      }
      if ((countries[sourceIndex] == null) || (countries[targetIndex] == null) || (conversions[sourceIndex] == 0.0D) || (conversions[targetIndex] == 0.0D))
      {
        amount.setError((short)3);
        return;
      }
      double result;
      // The same currency on both sides returns the amount unrounded.
      if (sourceIndex == targetIndex)
      {
        result = number;
      }
      else
      {
        // For example, 100 from index 3 to index 5 gives 100/1.95583 ≈ 51.129, then ×6.55957 ≈
        // 335.386, which rounds to 335.39 at 2 places.
        result = number;
        if (sourceIndex != 0) {
          result = number / conversions[sourceIndex];
        }
        if (precision < 15) {
          result = com.f1j.math.Math.round(result, precision);
        }
        result *= conversions[targetIndex];
        if (!fullPrecision) {
          result = com.f1j.math.Math.round(result, calcPrec[targetIndex]);
        }
      }
      amount.setValue(result);
    }
    else
    {
      amount.setError((short)3);
    }
  }
}
