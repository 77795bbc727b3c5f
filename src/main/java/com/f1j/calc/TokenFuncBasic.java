/*
 * Evaluates built-in functions that take a fixed number of arguments, working directly on the
 * evaluator's value stack. evaluate finds the first argument's slot, dispatches on the function
 * number, and writes the result into that slot, so the arguments above it are dropped when the top
 * is reset at the end. Most cases check and read their arguments inline. Others hand the slot to
 * static helpers: math1 for one-number functions, text1 for text, rank for order statistics,
 * matrix1 and mmult for matrices, tTest for variance and t tests. Array and reference arguments
 * are read through getValues into a grid of values, which getNumbers or getMatrix turn into
 * numbers. Scratch objects kept on the evaluator or its engine are reset here before each use: the
 * book iterator, the value criteria, the number format and its buffer, the string parser and the
 * MIRR list function.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.DateTime;
import com.f1j.util.ValueArray;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Evaluates built-in functions with a fixed argument count by dispatching on the function number
 * of the Func, as TokenFuncVarBasic does for the ones with a variable count. The arguments are the
 * top slots of the evaluator's value stack; the result goes into the slot of the first one (a
 * function without arguments pushes a slot). An argument that fails its check leaves its error as
 * the result, and an unknown function number gives error 8.
 */
public class TokenFuncBasic extends TokenFunc {

   public TokenFuncBasic(Func func, short token, int attributes) {
      super(func, token, attributes);
   }

   public Token clone(CopyInfo info) {
      return new TokenFuncBasic(this.m_func, this.getToken(), this.getAttributes());
   }

   public void evaluate(Evaluator evaluator) {
      // The evaluator's current token is moved past this function before any case runs, so the
      // early break in DATE also leaves it pointing at the next token.
      evaluator.m_calcToken = this.m_next;
      Value[] aValue = evaluator.m_vals;
      // Only the minimum count is read, because each function dispatched here takes exactly that
      // many arguments.
      int nArgs = this.m_func.m_nMinArgs;
      // A function without arguments has no slot to hold its result, so one is pushed before the
      // index is worked out.
      if (nArgs == 0) {
         evaluator.incVal();
      }
      // The first argument sits nArgs - 1 slots below the top. With the top at 10 and three
      // arguments, nVal is 8, so v, v2 and v3 are slots 8, 9 and 10. With no arguments, nVal is
      // the freshly pushed top.
      int nVal = evaluator.m_val.m_nVal - (nArgs == 0 ? 0 : nArgs - 1);
      Value v = aValue[nVal];
      // The later argument slots stay null when the function has fewer arguments, so each case
      // reads only as many as its function takes.
      Value v2 = nArgs > 1 ? aValue[nVal + 1] : null;
      Value v3 = nArgs > 2 ? aValue[nVal + 2] : null;
      Value v4 = nArgs > 3 ? aValue[nVal + 3] : null;
      double x;
      String s;
      switch (this.m_func.m_eFuncNum) {
      case 2: // ISNA
         v.checkValue(evaluator);
         // Only error 7, the error NA sets, counts as true. Any other error, and every non-error
         // value, gives false.
         v.setValue(v.isError() && v.getError() == 7);
         break;
      case 3: // ISERROR
         v.checkValue(evaluator);
         v.setValue(v.isError());
         break;
      case 10: // NA
         v.setError((short)7);
         break;
      case 15: // SIN
      case 16: // COS
      case 17: // TAN
      case 18: // ATAN
      case 98: // ASIN
      case 99: // ACOS
      case 229: // SINH
      case 230: // COSH
      case 231: // TANH
      case 232: // ASINH
      case 233: // ACOSH
      case 234: // ATANH
      case 23: // LOG10
      case 22: // LN
      case 25: // INT
      case 184: // FACT
      case 279: // EVEN
      case 298: // ODD
      case 283: // FISHER
      case 284: // FISHERINV
      case 294: // NORMSDIST
      case 296: // NORMSINV
      case 271: // GAMMALN
         // If the check fails, v is left as checkNumber leaves it. math1 then puts either the
         // result or error 6 into v.
         if (v.checkNumber(evaluator)) {
            math1(v, this.m_func.m_eFuncNum, v.m_nNumber);
         }
         break;
      case 19: // PI
         v.setValue(Math.PI);
         break;
      case 20: // SQRT
         evaluator.sqrt();
         break;
      case 21: // EXP
         evaluator.exp();
         break;
      case 24: // ABS
         evaluator.abs();
         break;
      case 26: // SIGN
         evaluator.sign();
         break;
      case 63: // RAND
         evaluator.decVal();
         evaluator.rand();
         break;
      case 27: // ROUND
      case 212: // ROUNDUP
      case 213: // ROUNDDOWN
         // When either check fails, pop is given the argument count and the result slot. The other
         // two-argument cases below follow the same pattern.
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator)) {
            // ROUND rounds ties away from zero, ROUNDUP always rounds away from zero and ROUNDDOWN
            // toward it. The digits are floored first, so 1.9 counts as 1.
            RoundingMode mode = this.m_func.m_eFuncNum == 27 ? RoundingMode.HALF_UP
                  : (this.m_func.m_eFuncNum == 212 ? RoundingMode.UP : RoundingMode.DOWN);
            v.setValue(round(v.m_nNumber, (int)Math.floor(v2.m_nNumber), mode));
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 39: // MOD
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator)) {
            // A zero divisor gives error 2 rather than the NaN that the floor formula would
            // produce.
            if (v2.m_nNumber == 0.0) {
               v.setError((short)2);
            } else {
               // The remainder takes the divisor's sign. MOD(-7, 3) is -7 - 3 * floor(-2.33) = -7
               // + 9 = 2, and MOD(7, -3) is 7 - (-3) * (-3) = -2.
               v.setValue(v.m_nNumber - v2.m_nNumber * Math.floor(v.m_nNumber / v2.m_nNumber));
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 97: // ATAN2
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator)) {
            // Both coordinates zero gives error 2. Math.atan2 takes y first, so the second
            // argument is passed as y and the first as x.
            if (v.m_nNumber == 0.0 && v2.m_nNumber == 0.0) {
               v.setError((short)2);
            } else {
               v.setValue(Math.atan2(v2.m_nNumber, v.m_nNumber));
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 285: // FLOOR
      case 288: // CEILING
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator)) {
            double sig = v2.m_nNumber;
            // A significance of 0 gives 0 for any number. A number and significance of opposite
            // signs give error 6.
            if (sig == 0.0) {
               v.setValue(0.0);
            } else if (v.m_nNumber * sig < 0) {
               v.setError((short)6);
            } else {
               double q = v.m_nNumber / sig;
               // the quotient is rounded a little first so that 2.1/0.1 counts as 21
               double r = Math.rint(q);
               // The rounded quotient is kept when it lies within a relative 1e-12 of the exact
               // one. CEILING(2.1, 0.1) has q = 21.000000000000004, which stays 21 instead of
               // ceiling to 22. FLOOR(7, 2) has q = 3.5, far from 4, so it floors to 3 and gives
               // 6.
               if (Math.abs(q - r) > 1e-12 * Math.max(1.0, Math.abs(q))) {
                  r = this.m_func.m_eFuncNum == 285 ? Math.floor(q) : Math.ceil(q);
               }
               v.setValue(r * sig);
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 276: // COMBIN
      case 299: // PERMUT
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator)) {
            // Both arguments are floored before the range check, so COMBIN(5.9, 2.1) works as
            // COMBIN(5, 2).
            double n = Math.floor(v.m_nNumber);
            double k = Math.floor(v2.m_nNumber);
            if (n < 0 || k < 0 || k > n) {
               v.setError((short)6);
            } else {
               double r = 1.0;
               // COMBIN multiplies and divides in turn, so each partial product stays a whole
               // binomial. For COMBIN(5, 2), r goes 5 / 1 = 5, then 5 * 4 / 2 = 10. PERMUT skips
               // the division and gives 5 * 4 = 20. When k is 0, the loop never runs and the
               // result is 1.
               for (int i = 0; i < k; i++) {
                  r *= (n - i);
                  if (this.m_func.m_eFuncNum == 276) {
                     r /= (i + 1);
                  }
               }
               // rint removes the small drift that the repeated division can leave.
               v.setValue(Math.rint(r));
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 34: // TRUE
         v.setValue(true);
         break;
      case 35: // FALSE
         v.setValue(false);
         break;
      case 38: // NOT
         if (v.checkLogical(evaluator)) {
            v.setValue(!v.getLogical());
         }
         break;
      case 30: // REPT
         if (v.checkText(evaluator) && v2.checkNumber(evaluator)) {
            int n = (int)Math.floor(v2.m_nNumber);
            s = v.m_text.toString();
            // The product is taken in long so that a large count cannot wrap around int. Any
            // result longer than 32767 characters gives error 3. A count of 0 gives empty text.
            if (n < 0 || (long)n * s.length() > 32767) {
               v.setError((short)3);
            } else {
               StringBuffer sb = new StringBuffer();
               for (int i = 0; i < n; i++) {
                  sb.append(s);
               }
               v.setText(sb.toString());
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 31: // MID
         if (v.checkText(evaluator) && v2.checkNumber(evaluator) && v3.checkNumber(evaluator)) {
            // Start and length are floored, and start counts from 1.
            int start = (int)Math.floor(v2.m_nNumber);
            int len = (int)Math.floor(v3.m_nNumber);
            s = v.m_text.toString();
            if (start < 1 || len < 0) {
               v.setError((short)3);
            } else if (start > s.length()) {
               v.setText("");
            } else {
               v.setText(s.substring(start - 1, Math.min(s.length(), start - 1 + len)));
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 32: // LEN
         if (v.checkText(evaluator)) {
            v.setValue(v.m_text.length());
         }
         break;
      case 33: // VALUE
         if (v.checkNumber(evaluator)) {
            v.setValue(v.m_nNumber);
         }
         break;
      case 111: // CHAR
         if (v.checkNumber(evaluator)) {
            int n = (int)Math.floor(v.m_nNumber);
            if (n < 1 || n > 255) {
               v.setError((short)3);
            } else {
               v.setText(decode(n));
            }
         }
         break;
      case 121: // CODE
         if (v.checkText(evaluator)) {
            s = v.m_text.toString();
            if (s.length() == 0) {
               v.setError((short)3);
            } else {
               // Only the first character is coded, through the code page in encode.
               v.setValue(encode(s.charAt(0)));
            }
         }
         break;
      case 112: // LOWER
      case 113: // UPPER
      case 114: // PROPER
      case 118: // TRIM
      case 162: // CLEAN
         if (v.checkText(evaluator)) {
            v.setText(text1(this.m_func.m_eFuncNum, v.m_text.toString()));
         }
         break;
      case 117: // EXACT
         if (v.checkText(evaluator) && v2.checkText(evaluator)) {
            // String.equals compares case and every character exactly.
            v.setValue(v.m_text.toString().equals(v2.m_text.toString()));
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 119: // REPLACE
         if (v.checkText(evaluator) && v2.checkNumber(evaluator) && v3.checkNumber(evaluator) && v4.checkText(evaluator)) {
            int start = (int)Math.floor(v2.m_nNumber);
            int len = (int)Math.floor(v3.m_nNumber);
            s = v.m_text.toString();
            if (start < 1 || len < 0) {
               v.setError((short)3);
            } else {
               // Both ends are clipped to the text, so a start past the end appends the new text.
               // REPLACE("abcdef", 3, 2, "XY") keeps "ab", inserts "XY" and resumes at "ef".
               // REPLACE("abc", 10, 1, "Z") gives "abcZ".
               int from = Math.min(start - 1, s.length());
               int to = Math.min(from + len, s.length());
               v.setText(s.substring(0, from) + v4.m_text.toString() + s.substring(to));
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 126: // ISERR
         v.checkValue(evaluator);
         // Every error except error 7 counts as true.
         v.setValue(v.isError() && v.getError() != 7);
         break;
      case 127: // ISTEXT
         v.checkValue(evaluator);
         v.setValue(v.isText());
         break;
      case 190: // ISNONTEXT
         v.checkValue(evaluator);
         v.setValue(!v.isText());
         break;
      case 128: // ISNUMBER
         v.checkValue(evaluator);
         v.setValue(v.isNumber());
         break;
      case 198: // ISLOGICAL
         v.checkValue(evaluator);
         v.setValue(v.isLogical());
         break;
      case 129: // ISBLANK
         v.checkValue(evaluator);
         v.setValue(v.isEmpty());
         break;
      case 105: // ISREF
         // This is tested before any checkValue call, so the argument is still seen as it was
         // pushed.
         v.setValue(v.isRef());
         break;
      case 86: // TYPE
         // Arrays are recognised before checkValue runs. Otherwise the codes are 16 for an error,
         // 2 for text, 4 for a logical and 1 for anything else.
         if (v.isEitherArray()) {
            v.setValue(64);
         } else {
            v.checkValue(evaluator);
            v.setValue(v.isError() ? 16 : (v.isText() ? 2 : (v.isLogical() ? 4 : 1)));
         }
         break;
      case 261: // ERROR.TYPE
         v.checkValue(evaluator);
         if (v.isError()) {
            // The error code itself becomes a number. A value that is not an error gives error 7.
            v.setValue(v.getError());
         } else {
            v.setError((short)7);
         }
         break;
      case 130: // T
         v.checkValue(evaluator);
         // Errors and text pass through unchanged. Every other value becomes empty text.
         if (!v.isError() && !v.isText()) {
            v.setText("");
         }
         break;
      case 131: // N
         v.checkValue(evaluator);
         // A logical becomes 1 or 0, and numbers and errors are kept. Anything else becomes 0.
         if (v.isLogical()) {
            v.setValue(v.getLogical() ? 1.0 : 0.0);
         } else if (!v.isError() && !v.isNumber()) {
            v.setValue(0.0);
         }
         break;
      case 76: // ROWS
      case 77: // COLUMNS
         // An array or range reports its own size. A single non-error value counts as one row and
         // one column. An error argument is left as the result unchanged.
         if (v.isEitherArray()) {
            ValueArray array = v.getEitherArray();
            v.setValue(this.m_func.m_eFuncNum == 76 ? array.getRowCount() : array.getColCount());
         } else if (v.isRange()) {
            v.setValue(this.m_func.m_eFuncNum == 76 ? v.getRowCount() : v.getColCount());
         } else if (!v.isError()) {
            v.checkValue(evaluator);
            if (!v.isError()) {
               v.setValue(1);
            }
         }
         break;
      case 65: // DATE
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator) && v3.checkNumber(evaluator)) {
            DateTime dt = new DateTime();
            x = Math.floor(v.m_nNumber);
            double month = Math.floor(v2.m_nNumber);
            // Years outside 0 to 9999, or a month magnitude over 30000, are rejected before the
            // casts to short.
            if (x < 0 || x > 9999 || Math.abs(month) > 30000) {
               v.setError((short)6);
               break;
            }
            dt.m_nYear = (short)x;
            dt.m_nMonth = (short)month;
            dt.m_nDay = 1;
            // The date number is taken for the first of the month, and the floored day is then
            // added as an offset. Day 0 is therefore the day before the first, and day 32 runs
            // into the next month. isValidDate vets the final number.
            if (dt.dateToNumber() && DateTime.isValidDate(x = dt.m_nNumber + Math.floor(v3.m_nNumber) - 1)) {
               v.setValue(x);
            } else {
               v.setError((short)6);
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 66: // TIME
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator) && v3.checkNumber(evaluator)) {
            // Each part is floored before the total is formed, so TIME(0, -1, 90) is 30 seconds.
            double seconds = Math.floor(v.m_nNumber) * 3600 + Math.floor(v2.m_nNumber) * 60 + Math.floor(v3.m_nNumber);
            if (seconds < 0) {
               v.setError((short)6);
            } else {
               // A negative total gives error 6, and whole days wrap away. TIME(25, 0, 0) is 90000
               // seconds, which is 3600 after the modulo, or 3600 / 86400 of a day.
               v.setValue((seconds % 86400) / 86400);
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 67: // DAY
      case 68: // MONTH
      case 69: // YEAR
         if (v.checkNumber(evaluator)) {
            // The time of day is dropped before the date parts are read.
            DateTime dt = new DateTime(Math.floor(v.m_nNumber));
            if (dt.numberToDate(0)) {
               v.setValue(this.m_func.m_eFuncNum == 67 ? dt.m_nDay : (this.m_func.m_eFuncNum == 68 ? dt.m_nMonth : dt.m_nYear));
            } else {
               v.setError((short)6);
            }
         }
         break;
      case 71: // HOUR
      case 72: // MINUTE
      case 73: // SECOND
         if (v.checkNumber(evaluator)) {
            if (v.m_nNumber < 0) {
               v.setError((short)6);
            } else {
               // The fraction of the day is rounded to whole seconds. The modulo folds a fraction
               // that rounds up to 86400 back to 0. For 0.75 the seconds are 64800, which gives
               // hour 18, minute 0 and second 0 through long division.
               long seconds = Math.round((v.m_nNumber - Math.floor(v.m_nNumber)) * 86400) % 86400;
               v.setValue(this.m_func.m_eFuncNum == 71 ? seconds / 3600 : (this.m_func.m_eFuncNum == 72 ? seconds / 60 % 60 : seconds % 60));
            }
         }
         break;
      case 74: // NOW
         v.setValue(evaluator.getNow());
         break;
      case 221: // TODAY
         v.setValue(evaluator.getToday());
         break;
      case 142: // SLN
         // checkNumbers checks the three slots starting at nVal together. SLN(1000, 100, 9) is 900
         // / 9 = 100.
         if (evaluator.checkNumbers(3, nVal)) {
            if (v3.m_nNumber == 0) {
               v.setError((short)2);
            } else {
               v.setValue((v.m_nNumber - v2.m_nNumber) / v3.m_nNumber);
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 143: // SYD
         if (evaluator.checkNumbers(4, nVal)) {
            double life = v3.m_nNumber;
            double per = v4.m_nNumber;
            if (life <= 0 || per <= 0 || per > life) {
               v.setError((short)6);
            } else {
               // SYD(1000, 100, 4, 1) is 900 * 4 * 2 / 20 = 360. The period must lie between 1 and
               // the life.
               v.setValue((v.m_nNumber - v2.m_nNumber) * (life - per + 1) * 2 / (life * (life + 1)));
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 350: // ISPMT
         if (evaluator.checkNumbers(4, nVal)) {
            if (v3.m_nNumber == 0) {
               v.setError((short)2);
            } else {
               // The arguments are rate, period, number of periods and value. ISPMT(0.1, 1, 3,
               // 1000) is 1000 * 0.1 * (1/3 - 1), about -66.67.
               v.setValue(v4.m_nNumber * v.m_nNumber * (v2.m_nNumber / v3.m_nNumber - 1));
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 61: // MIRR
         if (v2.checkNumber(evaluator) && v3.checkNumber(evaluator)) {
            // The list function is shared on the engine, so both rates are set on every call
            // before the cash flows in the first argument are walked.
            MIRRListFunc mirr = evaluator.m_calcEngine.m_mirrFunc;
            mirr.m_nFinanceRate = v2.m_nNumber;
            mirr.m_nReinvestRate = v3.m_nNumber;
            evaluator.evaluateListArgsFunc(mirr, 1, nVal);
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 293: // NORMDIST
         if (evaluator.checkNumbers(3, nVal) && v4.checkLogical(evaluator)) {
            double sd = v3.m_nNumber;
            if (sd <= 0) {
               v.setError((short)6);
            } else {
               double z = (v.m_nNumber - v2.m_nNumber) / sd;
               // The cumulative form goes through normsdist at z. The density is exp(-z²/2) /
               // (sqrt(2π) sd). With x equal to the mean and sd 1, the density is 0.3989.
               v.setValue(v4.getLogical() ? DistributionFuncs.normsdist(z) : Math.exp(-z * z / 2) / (Math.sqrt(2 * Math.PI) * sd));
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 295: // NORMINV
      case 291: // LOGINV
         if (evaluator.checkNumbers(3, nVal)) {
            double p = v.m_nNumber;
            if (p <= 0 || p >= 1 || v3.m_nNumber <= 0) {
               v.setError((short)6);
            } else {
               // The normal quantile is scaled by sd and shifted by the mean. LOGINV raises e to
               // that value. If normsinv gives 1.0, NORMINV with mean 10 and sd 2 is 12.
               x = v2.m_nNumber + v3.m_nNumber * DistributionFuncs.normsinv(p);
               v.setValue(this.m_func.m_eFuncNum == 295 ? x : Math.exp(x));
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 290: // LOGNORMDIST
         if (evaluator.checkNumbers(3, nVal)) {
            if (v.m_nNumber <= 0 || v3.m_nNumber <= 0) {
               v.setError((short)6);
            } else {
               // The log of x is standardised with the given mean and sd, then passed through the
               // normal cumulative distribution.
               v.setValue(DistributionFuncs.normsdist((Math.log(v.m_nNumber) - v2.m_nNumber) / v3.m_nNumber));
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 297: // STANDARDIZE
         if (evaluator.checkNumbers(3, nVal)) {
            if (v3.m_nNumber <= 0) {
               v.setError((short)6);
            } else {
               // STANDARDIZE(12, 10, 2) is (12 - 10) / 2 = 1.
               v.setValue((v.m_nNumber - v2.m_nNumber) / v3.m_nNumber);
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 277: // CONFIDENCE
         if (evaluator.checkNumbers(3, nVal)) {
            double alpha = v.m_nNumber;
            double n = Math.floor(v3.m_nNumber);
            if (alpha <= 0 || alpha >= 1 || v2.m_nNumber <= 0 || n < 1) {
               v.setError((short)6);
            } else {
               // The size is floored and must be at least 1. The result is the two-sided normal
               // quantile at 1 - alpha/2, times sd, over the square root of the size.
               v.setValue(DistributionFuncs.normsinv(1 - alpha / 2) * v2.m_nNumber / Math.sqrt(n));
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 280: // EXPONDIST
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator) && v3.checkLogical(evaluator)) {
            double lambda = v2.m_nNumber;
            if (v.m_nNumber < 0 || lambda <= 0) {
               v.setError((short)6);
            } else {
               // Here x is reused for exp(-λ·value). With λ 1 and value 0, x is 1, so the
               // cumulative result is 0 and the density is 1.
               x = Math.exp(-lambda * v.m_nNumber);
               v.setValue(v3.getLogical() ? 1 - x : lambda * x);
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 300: // POISSON
         if (v.checkNumber(evaluator) && v2.checkNumber(evaluator) && v3.checkLogical(evaluator)) {
            double k = Math.floor(v.m_nNumber);
            double mean = v2.m_nNumber;
            if (k < 0 || mean < 0) {
               v.setError((short)6);
            } else {
               double sum = 0.0;
               // The cumulative form sums the terms from 0 to k, and the other form computes term
               // k alone. Each term is built in logs, as i·ln(mean) - mean - ln(i!).
               for (int i = v3.getLogical() ? 0 : (int)k; i <= k; i++) {
                  sum += Math.exp(i * Math.log(mean) - mean - DistributionFuncs.gammaln(i + 1));
               }
               // With a mean of 0 the log is -∞, and at i = 0 the product 0·(-∞) is NaN. The case
               // is therefore settled directly: 1 when k is 0 or the form is cumulative, 0
               // otherwise.
               v.setValue(mean == 0 ? (k == 0 || v3.getLogical() ? 1.0 : 0.0) : sum);
            }
         } else {
            evaluator.pop(3, nVal);
         }
         break;
      case 302: // WEIBULL
         if (evaluator.checkNumbers(3, nVal) && v4.checkLogical(evaluator)) {
            double alpha = v2.m_nNumber;
            double beta = v3.m_nNumber;
            if (v.m_nNumber < 0 || alpha <= 0 || beta <= 0) {
               v.setError((short)6);
            } else {
               // Here x is reused for exp(-(value/β)^α). The cumulative result is 1 - x. The
               // density multiplies x by α / β^α · value^(α-1).
               x = Math.exp(-Math.pow(v.m_nNumber / beta, alpha));
               v.setValue(v4.getLogical() ? 1 - x : alpha / Math.pow(beta, alpha) * Math.pow(v.m_nNumber, alpha - 1) * x);
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 273: // BINOMDIST
         if (evaluator.checkNumbers(3, nVal) && v4.checkLogical(evaluator)) {
            double k = Math.floor(v.m_nNumber);
            double n = Math.floor(v2.m_nNumber);
            double p = v3.m_nNumber;
            if (k < 0 || k > n || p < 0 || p > 1) {
               v.setError((short)6);
            } else {
               double sum = 0.0;
               // The cumulative form sums the terms from 0 to k, and the other form computes term
               // k alone. k and n are floored, and k must not exceed n.
               for (int i = v4.getLogical() ? 0 : (int)k; i <= k; i++) {
                  sum += binomial(n, i, p);
               }
               v.setValue(sum);
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 48: // TEXT
         v.checkValue(evaluator);
         if (!v.isError() && v2.checkText(evaluator)) {
            // The format text is parsed into the evaluator's shared number format. The shared
            // buffer is cleared before formatting so that nothing from an earlier call remains. A
            // format that fails to parse gives error 3.
            if (evaluator.m_valFormat.parse(evaluator.m_calcEngine.m_group, evaluator.m_stringParser.init(v2.m_text.toString()), null, evaluator.bli)) {
               evaluator.m_formatBuffer.clear();
               evaluator.m_valFormat.format(evaluator.m_calcEngine.m_group, v, evaluator.m_formatBuffer);
               v.setText(evaluator.m_formatBuffer.toString());
            } else {
               v.setError((short)3);
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 140: // DATEVALUE
      case 141: // TIMEVALUE
         if (v.checkText(evaluator)) {
            DateTime dt = new DateTime();
            if (dt.stringToDateTime(evaluator.m_calcEngine.m_group, evaluator.m_stringParser.init(v.m_text.toString()), new short[1])
                  && dt.dateTimeToNumber()) {
               x = Math.floor(dt.m_nNumber);
               // DATEVALUE keeps the whole days of the parsed date and time, and TIMEVALUE keeps
               // the fraction. A parsed 45000.75 gives 45000 and 0.75 respectively.
               v.setValue(this.m_func.m_eFuncNum == 140 ? x : dt.m_nNumber - x);
            } else {
               v.setError((short)3);
            }
         }
         break;
      case 346: // COUNTIF
         countIf(evaluator, v, v2);
         break;
      case 325: // LARGE
      case 327: // QUARTILE
      case 328: // PERCENTILE
         if (v2.checkNumber(evaluator)) {
            // A null result means getNumbers has already put the argument's error into v.
            // Otherwise the numbers are sorted ascending in place before rank reads them.
            double[] numbers = getNumbers(evaluator, v);
            if (numbers != null) {
               java.util.Arrays.sort(numbers);
               rank(v, numbers, this.m_func.m_eFuncNum, v2.m_nNumber);
            }
         } else {
            evaluator.pop(2, nVal);
         }
         break;
      case 83: // TRANSPOSE
         transpose(evaluator, v);
         break;
      case 163: // MDETERM
      case 164: // MINVERSE
         matrix1(evaluator, v, this.m_func.m_eFuncNum);
         break;
      case 165: // MMULT
         mmult(evaluator, v, v2);
         break;
      case 274: // CHIDIST
      case 275: // CHIINV
         if (evaluator.checkNumbers(2, nVal)) {
            double df = Math.floor(v2.m_nNumber);
            x = v.m_nNumber;
            // Degrees of freedom are floored and must lie between 1 and 1e10. The inverse also
            // needs a probability in (0, 1].
            if (df < 1 || df > 1e10 || x < 0 || (this.m_func.m_eFuncNum == 275 && (x <= 0 || x > 1))) {
               v.setError((short)6);
            } else if (this.m_func.m_eFuncNum == 274) {
               v.setValue(DistributionFuncs.chidist(x, df));
            } else {
               // The inverse is given the cumulative function, the target probability and the
               // start bounds 0 and df + 1.
               v.setValue(DistributionFuncs.inverse(t -> DistributionFuncs.chidist(t, df), x, 0, df + 1, true));
            }
         }
         break;
      case 281: // FDIST
      case 282: // FINV
         if (evaluator.checkNumbers(3, nVal)) {
            double df1 = Math.floor(v2.m_nNumber);
            double df2 = Math.floor(v3.m_nNumber);
            x = v.m_nNumber;
            if (df1 < 1 || df2 < 1 || df1 >= 1e10 || df2 >= 1e10 || x < 0 || (this.m_func.m_eFuncNum == 282 && (x <= 0 || x > 1))) {
               v.setError((short)6);
            } else if (this.m_func.m_eFuncNum == 281) {
               v.setValue(DistributionFuncs.fdist(x, df1, df2));
            } else {
               v.setValue(DistributionFuncs.inverse(t -> DistributionFuncs.fdist(t, df1, df2), x, 0, 1, true));
            }
         }
         break;
      case 301: // TDIST
         if (evaluator.checkNumbers(3, nVal)) {
            double df = Math.floor(v2.m_nNumber);
            double tails = Math.floor(v3.m_nNumber);
            if (v.m_nNumber < 0 || df < 1 || (tails != 1 && tails != 2)) {
               v.setError((short)6);
            } else {
               // Tails must be 1 or 2, and it scales the value that tdist returns.
               v.setValue(tails * DistributionFuncs.tdist(v.m_nNumber, df));
            }
         }
         break;
      case 332: // TINV
         if (evaluator.checkNumbers(2, nVal)) {
            double df = Math.floor(v2.m_nNumber);
            double p = v.m_nNumber;
            if (p <= 0 || p > 1 || df < 1) {
               v.setError((short)6);
            } else {
               // The function being inverted is twice tdist, so p is read as a two-tailed
               // probability.
               v.setValue(DistributionFuncs.inverse(t -> 2 * DistributionFuncs.tdist(t, df), p, 0, 1, true));
            }
         }
         break;
      case 286: // GAMMADIST
         if (evaluator.checkNumbers(3, nVal) && v4.checkLogical(evaluator)) {
            double alpha = v2.m_nNumber;
            double beta = v3.m_nNumber;
            x = v.m_nNumber;
            if (x < 0 || alpha <= 0 || beta <= 0) {
               v.setError((short)6);
            } else if (v4.getLogical()) {
               // The cumulative form passes gammai the value scaled by beta.
               v.setValue(DistributionFuncs.gammai(alpha, x / beta, false));
            } else {
               // At 0 the log form would need ln 0, so the density is given directly: 1/β when α
               // is 1, infinity when α is below 1, and 0 otherwise. For α 2, β 1 and x 1, the log
               // form gives exp(0 - 1 - 0 - ln 1!) = 0.3679.
               v.setValue(x == 0 ? (alpha == 1 ? 1 / beta : alpha < 1 ? Double.POSITIVE_INFINITY : 0)
                     : Math.exp((alpha - 1) * Math.log(x) - x / beta - alpha * Math.log(beta) - DistributionFuncs.gammaln(alpha)));
            }
         } else {
            evaluator.pop(4, nVal);
         }
         break;
      case 287: // GAMMAINV
         if (evaluator.checkNumbers(3, nVal)) {
            double alpha = v2.m_nNumber;
            double beta = v3.m_nNumber;
            double p = v.m_nNumber;
            if (p < 0 || p >= 1 || alpha <= 0 || beta <= 0) {
               v.setError((short)6);
            } else {
               // The standard gamma is inverted at p, and the result is scaled back by beta.
               v.setValue(beta * DistributionFuncs.inverse(t -> DistributionFuncs.gammai(alpha, t, false), p, 0, alpha + 1, false));
            }
         }
         break;
      case 278: // CRITBINOM
         if (evaluator.checkNumbers(3, nVal)) {
            double n = Math.floor(v.m_nNumber);
            double p = v2.m_nNumber;
            double alpha = v3.m_nNumber;
            if (n < 0 || p < 0 || p > 1 || alpha < 0 || alpha > 1) {
               v.setError((short)6);
            } else {
               double sum = 0.0;
               int k = 0;
               // The search stops at the first k whose cumulative sum reaches alpha, and it stops
               // at n if none does. For n 2, p 0.5 and alpha 0.5, the sum is 0.25 at k 0 and 0.75
               // at k 1, so the result is 1.
               for (; k < n; k++) {
                  sum += binomial(n, k, p);
                  if (sum >= alpha) {
                     break;
                  }
               }
               v.setValue(k);
            }
         }
         break;
      case 289: // HYPGEOMDIST
         if (evaluator.checkNumbers(4, nVal)) {
            double k = Math.floor(v.m_nNumber);
            double n = Math.floor(v2.m_nNumber);
            double m = Math.floor(v3.m_nNumber);
            double total = Math.floor(v4.m_nNumber);
            if (k < 0 || k > n || k > m || n <= 0 || n > total || m <= 0 || m > total || n - k > total - m) {
               v.setError((short)6);
            } else {
               // The arguments are sample successes k, sample size n, population successes m and
               // population size. The probability is C(m,k)·C(total-m,n-k)/C(total,n), formed in
               // logs. For 1, 2, 2 and 4, it is 2·2/6 = 0.667.
               v.setValue(Math.exp(DistributionFuncs.combinln(m, k) + DistributionFuncs.combinln(total - m, n - k)
                     - DistributionFuncs.combinln(total, n)));
            }
         }
         break;
      case 292: // NEGBINOMDIST
         if (evaluator.checkNumbers(3, nVal)) {
            double f = Math.floor(v.m_nNumber);
            double successes = Math.floor(v2.m_nNumber);
            double p = v3.m_nNumber;
            if (f < 0 || successes < 1 || p <= 0 || p >= 1) {
               v.setError((short)6);
            } else {
               // The result is C(f+s-1, s-1)·p^s·(1-p)^f, formed in logs. For 0 failures, 1
               // success and p 0.5, it is 0.5.
               v.setValue(Math.exp(DistributionFuncs.combinln(f + successes - 1, successes - 1)
                     + successes * Math.log(p) + f * Math.log(1 - p)));
            }
         }
         break;
      case 310: // FTEST
      case 316: // TTEST
         // FTEST passes null for tails, which selects the F branch in tTest. Its type argument is
         // then never read.
         tTest(evaluator, v, v2, this.m_func.m_eFuncNum == 316 ? v3 : null, v4);
         break;
      case 352: // DATESTRING
         if (v.checkNumber(evaluator)) {
            s = dateString(Math.floor(v.m_nNumber));
            if (s == null) {
               v.setError((short)3);
            } else {
               v.setText(s);
            }
         }
         break;
      case 353: // NUMBERSTRING
         if (evaluator.checkNumbers(2, nVal)) {
            int type = (int)Math.floor(v2.m_nNumber);
            // The magnitude is rounded half up to a whole number. A sign is written only when the
            // number rounds to -1 or below, so -0.4 gives the zero string.
            x = Math.floor(Math.abs(v.m_nNumber) + 0.5);
            // Staying below 1e16 keeps the number within 16 digits, so numberString's group index
            // pos / 4 - 1 never passes its three marks.
            if (type < 1 || type > 3 || x >= 1e16) {
               v.setError((short)3);
            } else {
               v.setText((v.m_nNumber <= -0.5 ? "-" : "") + numberString((long)x, type));
            }
         }
         break;
      case 360: // PHONETIC
         phonetic(evaluator, v);
         break;
      default:
         // A function number that no case handles gives error 8.
         v.setError((short)8);
      }

      // The result is in the first argument's slot, which becomes the top of the stack.
      evaluator.m_val = aValue[nVal];
   }

   /**
    * The one-number functions; the domain errors are error 6.
    */
   private static void math1(Value v, short eFuncNum, double x) {
      double r;
      // Each case turns input outside its domain into NaN. The check after the switch turns NaN
      // and infinity into error 6, so LN(0) gives error 6.
      switch (eFuncNum) {
      case 15: r = Math.sin(x); break;
      case 16: r = Math.cos(x); break;
      case 17: r = Math.tan(x); break;
      case 18: r = Math.atan(x); break;
      case 98: r = Math.abs(x) > 1 ? Double.NaN : Math.asin(x); break;
      case 99: r = Math.abs(x) > 1 ? Double.NaN : Math.acos(x); break;
      case 229: r = Math.sinh(x); break;
      case 230: r = Math.cosh(x); break;
      case 231: r = Math.tanh(x); break;
      // The hyperbolic inverses use their log forms. ACOSH needs x ≥ 1 and ATANH needs |x| < 1.
      case 232: r = Math.log(x + Math.sqrt(x * x + 1)); break;
      case 233: r = x < 1 ? Double.NaN : Math.log(x + Math.sqrt(x * x - 1)); break;
      case 234: r = Math.abs(x) >= 1 ? Double.NaN : 0.5 * Math.log((1 + x) / (1 - x)); break;
      case 22: r = x <= 0 ? Double.NaN : Math.log(x); break;
      case 23: r = x <= 0 ? Double.NaN : Math.log10(x); break;
      // INT floors toward minus infinity, so INT(-2.5) is -3.
      case 25: r = Math.floor(x); break;
      case 184:
         if (x < 0) {
            r = Double.NaN;
         } else {
            r = 1.0;
            // The loop runs up to the floor of x, so FACT(3.7) is 6 and FACT(0) is 1. From 171 up,
            // the product overflows to infinity and becomes error 6.
            for (int i = 2; i <= Math.floor(x); i++)
               r *= i;
         }
         break;
      case 279: // EVEN: away from zero to an even integer
         // EVEN(3) is ceil(1.5)·2 = 4, EVEN(-1) is -2, and EVEN(2) stays 2.
         r = Math.ceil(Math.abs(x) / 2) * 2;
         r = x < 0 ? -r : r;
         break;
      case 298: // ODD: away from zero to an odd integer
         // After rounding the magnitude up, an even value is moved up to the next odd one. ODD(2)
         // is 3, ODD(0) is 1, and ODD(-2.5) is -3.
         r = Math.ceil(Math.abs(x));
         if (r % 2 == 0)
            r += 1;
         r = x < 0 ? -r : r;
         break;
      // FISHER uses the same formula and domain as ATANH.
      case 283: r = Math.abs(x) >= 1 ? Double.NaN : 0.5 * Math.log((1 + x) / (1 - x)); break;
      case 284: r = (Math.exp(2 * x) - 1) / (Math.exp(2 * x) + 1); break;
      case 294: r = DistributionFuncs.normsdist(x); break;
      // NORMSINV accepts only the open interval from 0 to 1, and GAMMALN only positive x.
      case 296: r = x <= 0 || x >= 1 ? Double.NaN : DistributionFuncs.normsinv(x); break;
      case 271: r = x <= 0 ? Double.NaN : DistributionFuncs.gammaln(x); break;
      default: r = Double.NaN;
      }
      if (Double.isNaN(r) || Double.isInfinite(r)) {
         v.setError((short)6);
      } else {
         v.setValue(r);
      }
   }

   /**
    * Rounds to a number of decimals (negative ones round left of the point) in a BigDecimal
    * rounding mode, on the shortest decimal form of x so that 2.675 rounds up.
    */
   private static double round(double x, int digits, RoundingMode mode) {
      if (Double.isNaN(x) || Double.isInfinite(x))
         return x;
      // Double.toString gives the shortest decimal that reads back as x. So 2.675, stored just
      // below itself, rounds at scale 2 to 2.68. A negative scale rounds left of the point, so 125
      // at scale -1 under HALF_UP becomes 130.
      return new BigDecimal(Double.toString(x)).setScale(digits, mode).doubleValue();
   }

   private static double binomial(double n, int k, double p) {
      // The binomial coefficient is taken through gammaln of its factorials.
      double lnCoef = DistributionFuncs.gammaln(n + 1) - DistributionFuncs.gammaln(k + 1) - DistributionFuncs.gammaln(n - k + 1);
      // Probabilities of 0 and 1 are settled directly, since a log of 0 times a zero count would
      // give NaN. With p 0, only k 0 has probability 1.
      if (p == 0)
         return k == 0 ? 1.0 : 0.0;
      if (p == 1)
         return k == n ? 1.0 : 0.0;
      return Math.exp(lnCoef + k * Math.log(p) + (n - k) * Math.log(1 - p));
   }

   private static String text1(short eFuncNum, String s) {
      switch (eFuncNum) {
      case 112:
         return s.toLowerCase();
      case 113:
         return s.toUpperCase();
      case 114: {
         // a letter after a letter is lower case, any other letter upper case
         StringBuffer sb = new StringBuffer(s.length());
         boolean bAfterLetter = false;
         // "hello wORLD 2nd" becomes "Hello World 2Nd", because the digit is not a letter and the
         // "n" after it is raised.
         for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(bAfterLetter ? Character.toLowerCase(c) : Character.toUpperCase(c));
            bAfterLetter = Character.isLetter(c);
         }
         return sb.toString();
      }
      case 118: {
         // no leading or trailing spaces and single spaces between words
         StringBuffer sb = new StringBuffer(s.length());
         for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A space is kept only after a character that is not a space, so leading spaces and
            // runs collapse. The check after the loop drops one trailing space. "  a   b  "
            // becomes "a b". Only the space character is treated this way.
            if (c != ' ' || (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' '))
               sb.append(c);
         }
         if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ')
            sb.setLength(sb.length() - 1);
         return sb.toString();
      }
      case 162: {
         // without the control characters
         StringBuffer sb = new StringBuffer(s.length());
         // Characters below code 32 are removed, and everything else is kept in order.
         for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) >= 32)
               sb.append(s.charAt(i));
         return sb.toString();
      }
      }
      // Function numbers without a case get the text back unchanged.
      return s;
   }

   // CHAR and CODE use the Windows Latin 1 code page
   private static String decode(int n) {
      try {
         // The byte cast wraps values above 127 to negative, which is how Java represents bytes
         // 128 to 255. The charset decodes them as unsigned.
         return new String(new byte[] { (byte)n }, "windows-1252");
      } catch (java.io.UnsupportedEncodingException e) {
         return String.valueOf((char)n);
      }
   }

   private static int encode(char c) {
      try {
         byte[] b = String.valueOf(c).getBytes("windows-1252");
         // String.getBytes replaces a character the code page cannot hold with its replacement
         // byte. 63 is also used if no byte comes back.
         return b.length > 0 ? b[0] & 0xFF : 63;
      } catch (java.io.UnsupportedEncodingException e) {
         return c & 0xFF;
      }
   }

   /**
    * COUNTIF: the number of cells of the range that meet the criteria.
    */
   private static void countIf(Evaluator evaluator, Value range, Value criteria) {
      // The criteria are resolved before the tests. If the range is not a range, or the criteria
      // are not a number, text or logical, the result is error 3, unless the range slot already
      // holds an error.
      criteria.checkValue(evaluator);
      if (!range.checkRange() || !(criteria.isNumber() || criteria.isText() || criteria.isLogical())) {
         evaluator.pop(2, range.m_nVal);
         if (!range.isError()) {
            range.setError((short)3);
         }
         return;
      }
      int count = 0;
      // The evaluator's shared iterator and criteria are set up again for each call. An empty
      // range fails getFirst and counts 0. The count goes into the range slot, which is the first
      // argument.
      evaluator.m_bookIterator.init(range.m_sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
      if (evaluator.m_bookIterator.getFirst()) {
         evaluator.m_valueCriteria.init(criteria);
         do {
            if (evaluator.m_valueCriteria.meetsCriteria(evaluator.m_bookIterator.m_cell, evaluator.m_sheet.m_bLotusEvaluation)) {
               count++;
            }
         } while (evaluator.m_bookIterator.getNext());
      }
      range.setValue(count);
   }

   /**
    * LARGE (k-th largest), QUARTILE (quart 0 to 4) and PERCENTILE (k from 0 to 1, interpolated
    * between the sorted numbers).
    */
   private static void rank(Value v, double[] sorted, short eFuncNum, double k) {
      int n = sorted.length;
      if (eFuncNum == 325) {
         // k is rounded up, and the largest number sits at the end of the ascending array. For {1,
         // 5, 3}, the sorted order is 1, 3, 5, so k 1 gives 5 and k 1.2 acts as 2 and gives 3.
         int i = (int)Math.ceil(k);
         if (n == 0 || i < 1 || i > n) {
            v.setError((short)6);
         } else {
            v.setValue(sorted[n - i]);
         }
         return;
      }
      if (eFuncNum == 327) {
         // The quart is floored to 0 through 4 and divided by 4, so QUARTILE then runs as the
         // percentile below.
         k = Math.floor(k);
         if (k < 0 || k > 4) {
            v.setError((short)6);
            return;
         }
         k /= 4;
      }
      if (n == 0 || k < 0 || k > 1) {
         v.setError((short)6);
         return;
      }
      // The position is interpolated linearly between neighbours. For {1, 2, 3, 4} at k 0.5, pos
      // is 1.5, giving 2 + 0.5·(3 - 2) = 2.5. At k 1, pos is 3, which has no right neighbour, so
      // the result is 4.
      double pos = k * (n - 1);
      int i = (int)Math.floor(pos);
      v.setValue(i + 1 < n ? sorted[i] + (pos - i) * (sorted[i + 1] - sorted[i]) : sorted[i]);
   }

   /**
    * The numbers of an array or range argument, skipping anything else; an error in it sets the
    * argument to that error and gives null.
    */
   static double[] getNumbers(Evaluator evaluator, Value v) {
      com.f1j.util.Value[][] values = getValues(evaluator, v);
      if (values == null)
         return null;
      int n = 0;
      // The buffer starts with 16 slots and doubles when full. It is trimmed to the count at the
      // end. Empty cells and values that are not numbers are skipped, and the first error stops
      // the scan.
      double[] numbers = new double[16];
      for (int r = 0; r < values.length; r++) {
         for (int c = 0; c < values[r].length; c++) {
            com.f1j.util.Value e = values[r][c];
            if (e != null && e.isError()) {
               v.setError(e.getError());
               return null;
            }
            if (e != null && e.isNumber()) {
               if (n == numbers.length) {
                  double[] grown = new double[n * 2];
                  System.arraycopy(numbers, 0, grown, 0, n);
                  numbers = grown;
               }
               numbers[n++] = e.m_nNumber;
            }
         }
      }
      double[] result = new double[n];
      System.arraycopy(numbers, 0, result, 0, n);
      return result;
   }

   /**
    * The values of an array or range argument as rows of values (null for an empty cell), or
    * null with the argument set to its error.
    */
   private static com.f1j.util.Value[][] getValues(Evaluator evaluator, Value v) {
      if (v.isEitherArray()) {
         ValueArray array = v.getEitherArray();
         com.f1j.util.Value[][] rows = new com.f1j.util.Value[array.getRowCount()][];
         for (int r = 0; r < rows.length; r++) {
            rows[r] = new com.f1j.util.Value[array.getColCount()];
            for (int c = 0; c < rows[r].length; c++)
               rows[r][c] = array.getValue(r, c);
         }
         return rows;
      }
      if (v.isCell() || v.isArea()) {
         // A reference with no sheet gives error 4.
         if (v.m_sheet == null) {
            v.setError((short)4);
            return null;
         }
         // a cell reference keeps no second corner
         int nRows = v.isCell() ? 1 : v.getRow2() - v.getRow1() + 1;
         int nCols = v.isCell() ? 1 : v.getCol2() - v.getCol1() + 1;
         com.f1j.util.Value[][] rows = new com.f1j.util.Value[nRows][];
         for (int r = 0; r < rows.length; r++) {
            rows[r] = new com.f1j.util.Value[nCols];
            for (int c = 0; c < rows[r].length; c++)
               rows[r][c] = v.m_sheet.getCell(v.getRow1() + r, v.getCol1() + c);
         }
         return rows;
      }
      // A single value is checked and wrapped as a grid of one row and one column, so the list
      // functions also accept a plain number.
      v.checkValue(evaluator);
      if (v.isError())
         return null;
      return new com.f1j.util.Value[][] { { v } };
   }

   /**
    * The numbers of an array or range argument; anything but a number is error 3.
    */
   static double[][] getMatrix(Evaluator evaluator, Value v) {
      com.f1j.util.Value[][] values = getValues(evaluator, v);
      if (values == null)
         return null;
      double[][] m = new double[values.length][];
      for (int r = 0; r < values.length; r++) {
         m[r] = new double[values[r].length];
         for (int c = 0; c < m[r].length; c++) {
            com.f1j.util.Value e = values[r][c];
            // An empty cell, text or a logical gives error 3, while an error cell passes on its
            // own code. Scanning goes row by row, and the first bad cell wins.
            if (e == null || !e.isNumber()) {
               if (e != null && e.isError())
                  v.setError(e.getError());
               else
                  v.setError((short)3);
               return null;
            }
            m[r][c] = e.m_nNumber;
         }
      }
      return m;
   }

   static void setMatrix(Value v, double[][] m) {
      // The result array's size comes from the row count and the first row's length. Every row
      // built from a grid has the same length.
      ValueArray array = v.makeRWArray(m.length, m[0].length);
      for (int r = 0; r < m.length; r++)
         for (int c = 0; c < m[r].length; c++)
            array.getValue(r, c).setValue(m[r][c]);
   }

   private static void transpose(Evaluator evaluator, Value v) {
      com.f1j.util.Value[][] values = getValues(evaluator, v);
      if (values == null)
         return;
      int rows = values.length;
      // Element (r, c) is placed at (c, r), so a grid of 2 rows and 3 columns becomes one of 3
      // rows and 2 columns. Empty cells become 0.
      int cols = values[0].length;
      ValueArray array = new ValueArray();
      array.setSize(cols, rows);
      for (int r = 0; r < rows; r++)
         for (int c = 0; c < cols; c++) {
            com.f1j.util.Value e = values[r][c];
            if (e == null)
               array.getValue(c, r).setValue(0.0);
            else
               array.getValue(c, r).copy(e);
         }
      // v is turned into the result array only after every value has been placed in the separate
      // array built from the grid that was read from v.
      v.makeRWArray(cols, rows).copy(array);
   }

   private static void mmult(Evaluator evaluator, Value v, Value v2) {
      double[][] a = getMatrix(evaluator, v);
      // The second matrix is read only when the first succeeded, so the first argument's error
      // takes precedence.
      double[][] b = a == null ? null : getMatrix(evaluator, v2);
      if (a == null || b == null) {
         evaluator.pop(2, v.m_nVal);
         return;
      }
      // The first matrix's column count must equal the second's row count. A 2×3 matrix times a
      // 3×1 matrix gives 2×1.
      if (a[0].length != b.length) {
         v.setError((short)3);
         return;
      }
      double[][] m = new double[a.length][b[0].length];
      for (int i = 0; i < a.length; i++)
         for (int j = 0; j < b[0].length; j++) {
            double sum = 0;
            for (int k = 0; k < b.length; k++)
               sum += a[i][k] * b[k][j];
            m[i][j] = sum;
         }
      setMatrix(v, m);
   }

   /**
    * MDETERM and MINVERSE of a square matrix, by Gauss-Jordan elimination with partial pivoting.
    * A singular matrix has determinant 0 and no inverse (error 6).
    */
   private static void matrix1(Evaluator evaluator, Value v, short eFuncNum) {
      double[][] a = getMatrix(evaluator, v);
      if (a == null)
         return;
      int n = a.length;
      if (a[0].length != n) {
         v.setError((short)3);
         return;
      }
      // inv starts as the identity and receives every row operation applied to a, so it ends as
      // the inverse once a is reduced to the identity.
      double[][] inv = new double[n][n];
      for (int i = 0; i < n; i++)
         inv[i][i] = 1.0;
      double det = 1.0;
      for (int col = 0; col < n; col++) {
         // The row with the largest magnitude in the column becomes the pivot. If even that is 0,
         // the matrix is singular and the determinant is set to 0.
         int pivot = col;
         for (int r = col + 1; r < n; r++)
            if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
               pivot = r;
         if (a[pivot][col] == 0.0) {
            det = 0.0;
            break;
         }
         // Each row swap flips the determinant's sign. Each pivot is multiplied in before its row
         // is divided by it. For [[0,2],[3,4]], the swap gives -1, the pivot 3 gives -3 and the
         // pivot 2 gives -6, which matches 0·4 - 2·3.
         if (pivot != col) {
            double[] t = a[pivot]; a[pivot] = a[col]; a[col] = t;
            t = inv[pivot]; inv[pivot] = inv[col]; inv[col] = t;
            det = -det;
         }
         double p = a[col][col];
         det *= p;
         for (int c = 0; c < n; c++) {
            a[col][c] /= p;
            inv[col][c] /= p;
         }
         // The pivot column is cleared in every other row, above as well as below. Rows already 0
         // there are skipped.
         for (int r = 0; r < n; r++) {
            if (r != col && a[r][col] != 0.0) {
               double f = a[r][col];
               for (int c = 0; c < n; c++) {
                  a[r][c] -= f * a[col][c];
                  inv[r][c] -= f * inv[col][c];
               }
            }
         }
      }
      if (eFuncNum == 163)
         v.setValue(det);
      else if (det == 0.0)
         v.setError((short)6);
      else
         setMatrix(v, inv);
   }
   /**
    * FTEST (tails null): the two-tailed probability that the variances of the two arrays differ
    * no more than they do. TTEST: the probability of Student's t test on them, tails 1 or 2, type
    * 1 paired, 2 of equal variances, 3 of unequal variances.
    */
   private static void tTest(Evaluator evaluator, Value v, Value v2, Value tails, Value type) {
      int nTails = 0;
      int nType = 0;
      if (tails != null) {
         // TTEST's tails and type are checked and floored before either array is read.
         if (!tails.checkNumber(evaluator) || !type.checkNumber(evaluator)) {
            evaluator.pop(4, v.m_nVal);
            return;
         }
         nTails = (int)Math.floor(tails.m_nNumber);
         nType = (int)Math.floor(type.m_nNumber);
      }
      double[] a = getNumbers(evaluator, v);
      double[] b = a == null ? null : getNumbers(evaluator, v2);
      if (a == null || b == null) {
         evaluator.pop(2, v.m_nVal);
         return;
      }
      // The ranges are checked only after both arrays were read, so an error inside an array takes
      // precedence.
      if (tails != null && (nTails < 1 || nTails > 2 || nType < 1 || nType > 3)) {
         v.setError((short)6);
         return;
      }
      // For the paired type, the differences a - b overwrite a. From then on, n1 and mv1 describe
      // the differences, and b is used only through its own size and statistics.
      if (nType == 1) {
         if (a.length != b.length) {
            v.setError((short)7);
            return;
         }
         for (int i = 0; i < a.length; i++)
            a[i] -= b[i];
      }
      int n1 = a.length;
      int n2 = b.length;
      double[] mv1 = meanVar(a);
      double[] mv2 = meanVar(b);
      double t;
      double df;
      if (tails == null) {
         // Each array needs at least 2 numbers and a variance other than 0. The F probability of
         // the variance ratio is folded into two tails as 2·min(p, 1 - p).
         if (n1 < 2 || n2 < 2 || mv1[1] == 0 || mv2[1] == 0) {
            v.setError((short)2);
            return;
         }
         double p = DistributionFuncs.fdist(mv1[1] / mv2[1], n1 - 1, n2 - 1);
         v.setValue(2 * Math.min(p, 1 - p));
         return;
      } else if (nType == 1) {
         // The paired t is the mean difference over its standard error, with n1 - 1 degrees of
         // freedom. For differences {1, 2, 3}, the mean is 2 and the variance 1, so t is 2 /
         // sqrt(1/3) = 3.46 with 2 degrees of freedom.
         t = mv1[0] / Math.sqrt(mv1[1] / n1);
         df = n1 - 1;
      } else if (nType == 2) {
         // The equal-variance test pools both variances, weighted by their degrees of freedom.
         df = n1 + n2 - 2;
         t = (mv1[0] - mv2[0]) / Math.sqrt(((n1 - 1) * mv1[1] + (n2 - 1) * mv2[1]) / df * (1.0 / n1 + 1.0 / n2));
      } else {
         double s1 = mv1[1] / n1;
         double s2 = mv2[1] / n2;
         t = (mv1[0] - mv2[0]) / Math.sqrt(s1 + s2);
         // The unequal-variance degrees of freedom come from the Welch–Satterthwaite formula and
         // need not be whole.
         df = (s1 + s2) * (s1 + s2) / (s1 * s1 / (n1 - 1) + s2 * s2 / (n2 - 1));
      }
      // Too few values, a t that is NaN or infinite because of zero variance, or degrees of
      // freedom below 1 all give error 2. The negated comparison !(df >= 1) also catches a NaN df.
      if (n1 < 2 || (nType != 1 && n2 < 2) || Double.isNaN(t) || Double.isInfinite(t) || !(df >= 1)) {
         v.setError((short)2);
      } else {
         v.setValue(nTails * DistributionFuncs.tdist(Math.abs(t), df));
      }
   }

   /**
    * The mean and the sample variance of the numbers.
    */
   static double[] meanVar(double[] x) {
      double sum = 0;
      for (int i = 0; i < x.length; i++)
         sum += x[i];
      double mean = sum / x.length;
      double ss = 0;
      for (int i = 0; i < x.length; i++)
         ss += (x[i] - mean) * (x[i] - mean);
      // The sum of squares is divided by n - 1, so {1, 2, 3} gives mean 2 and variance 2 / 2 = 1.
      // With a single number, this is 0/0 and gives NaN, which is why the callers check the sizes.
      return new double[] { mean, ss / (x.length - 1) };
   }

   private static BasicLocaleInfo s_japaneseInfo;

   /**
    * DATESTRING: the date in the Japanese era calendar, as era, year, month and day, two digits
    * each.
    */
   private static String dateString(double date) {
      // The locale info is created on the first DATESTRING and kept for later calls. Its Java
      // locale, ja_JP_JP, is the one the Java library ties to the Japanese imperial calendar.
      if (s_japaneseInfo == null) {
         s_japaneseInfo = new BasicLocaleInfo(null, 1041, 1041, new java.util.Locale("ja", "JP", "JP"));
      }
      DateTime dt = new DateTime();
      dt.m_nNumber = date;
      // A negative date, or one the conversion rejects, gives null, which the caller turns into
      // error 3.
      if (date < 0 || !dt.numberToDateTime(s_japaneseInfo, 0)) {
         return null;
      }
      // Each of the era year, month and day is padded to two digits and followed by its own fixed
      // character.
      return dt.m_strLongEraName + twoDigits(dt.m_nEraYear) + "\u5E74" + twoDigits(dt.m_nMonth) + "\u6708"
            + twoDigits(dt.m_nDay) + "\u65E5";
   }

   private static String twoDigits(int n) {
      // 5 becomes "05", while 12 and 123 stay as they are.
      return n < 10 ? "0" + n : String.valueOf(n);
   }

   /**
    * NUMBERSTRING: the whole number n in Chinese characters, type 1 with units (one ten-thousand
    * two thousand ...), type 2 the same in the formal characters, type 3 digit by digit.
    */
   private static String numberString(long n, int type) {
      // Each table holds ten characters indexed by digit value. Type 2 uses the first table.
      String digits = type == 2 ? "\u3007\u58F1\u5F10\u53C2\u56DB\u4F0D\u516D\u4E03\u516B\u4E5D"
            : "\u3007\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D";
      String s = Long.toString(n);
      StringBuilder sb = new StringBuilder();
      // Type 3 and the number 0 write one character per decimal digit, so 0 gives the single zero
      // character.
      if (type == 3 || n == 0) {
         for (int i = 0; i < s.length(); i++)
            sb.append(digits.charAt(s.charAt(i) - '0'));
         return sb.toString();
      }
      // units holds the marks for positions 1 to 3 within each group of four digits. groups holds
      // the marks written after positions 4, 8 and 12.
      String units = type == 2 ? "\u62FE\u767E\u9621" : "\u5341\u767E\u5343";
      String groups = type == 2 ? "\u842C\u5104\u5146" : "\u4E07\u5104\u5146";
      for (int i = 0; i < s.length(); i++) {
         int d = s.charAt(i) - '0';
         // Positions count from the right, with 0 for the last digit.
         int pos = s.length() - 1 - i;
         if (d != 0) {
            // A zero digit writes nothing. In type 1, a digit 1 in front of a unit mark is left
            // out, but one at a group boundary is written. For 12, type 1 writes the tens mark and
            // then the digit 2.
            if (d != 1 || type == 2 || pos % 4 == 0)
               sb.append(digits.charAt(d));
            if (pos % 4 != 0)
               sb.append(units.charAt(pos % 4 - 1));
         }
         // A group mark is written only when the four digits ending here are not all zero. 10000
         // writes the digit 1 and the first group mark. For 100000000, the mark at position 8 is
         // written, but the all-zero group at position 4 adds none.
         if (pos % 4 == 0 && pos > 0 && !s.substring(Math.max(0, i - 3), i + 1).matches("0+"))
            sb.append(groups.charAt(pos / 4 - 1));
      }
      return sb.toString();
   }

   /**
    * PHONETIC: the text of the cells of the reference, joined. The cells keep no reading of their
    * own, so the reading is the text itself.
    */
   private static void phonetic(Evaluator evaluator, Value v) {
      // An argument that is not a cell or area reference gives error 7, unless it already holds an
      // error.
      if (!v.isCell() && !v.isArea()) {
         v.checkValue(evaluator);
         if (!v.isError())
            v.setError((short)7);
         return;
      }
      com.f1j.util.Value[][] values = getValues(evaluator, v);
      if (values == null)
         return;
      StringBuilder sb = new StringBuilder();
      // Text cells are joined row by row. Numbers, logicals and empty cells add nothing, so a
      // range without text gives empty text.
      for (int r = 0; r < values.length; r++)
         for (int c = 0; c < values[r].length; c++)
            if (values[r][c] != null && values[r][c].isText())
               sb.append(values[r][c].m_text.toString());
      v.setText(sb.toString());
   }
}
