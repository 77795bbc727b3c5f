/*
 * Evaluates a family of spreadsheet functions that take a variable number of arguments, chosen by
 * the function number copied from the Func at construction. evaluate finds the arguments on the
 * evaluator's value stack from slot nVal upward, and the cases write their result into that first
 * slot, which the last line makes the new stack top. A case either delegates to a list-argument
 * function held by the calc engine, calls a static helper of this class (lookup, index, irr, vdb,
 * the annuity helpers, regression), or computes inline. Several cases share the evaluator's
 * m_formatBuffer, string and reference parsers and date fields, so each clears or reinitialises
 * them before use.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.ss.DefinedName;
import com.f1j.ss.Helpers;
import com.f1j.ss.ReferenceParser;
import com.f1j.ss.Region;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;
import com.f1j.util.StringParser;
import com.f1j.util.ValueArray;
import com.f1j.util.WeightTable;

public class TokenFuncVarBasic extends TokenFuncVar {

   public TokenFuncVarBasic(Func func, int argCount, short token, int attributes) {
      super(func, argCount, token, attributes);
      // Keeps the function number in a final field so evaluate can switch on it without going
      // through m_func.
      this.m_eFuncNum = func.m_eFuncNum;
   }

   /**
    * Builds a fresh token from the same function, argument count, token code and attributes; the
    * constructor takes the function number from the Func again.
    */
   public Token clone(CopyInfo info) {
      return new TokenFuncVarBasic(this.m_func, this.m_bArgCount, this.getToken(), this.getAttributes());
   }

   /**
    * Runs when this token is reached in a formula's token chain. A failed argument check is mostly
    * handed to evaluator.pop with the argument count and first slot; otherwise the case fills
    * aValue[nVal].
    */
   public void evaluate(Evaluator evaluator) throws InterruptedException {
      // Advances the token pointer before any work, so a case that starts another formula (the
      // defined-name branch of case 148) resumes after this token.
      evaluator.m_calcToken = this.m_next;
      Value[] aValue = evaluator.m_vals;
      int nArgs = this.m_bArgCount;
      // Index of the first argument: the top index minus nArgs-1. A top at slot 5 with three
      // arguments gives nVal 3 and arguments in slots 3, 4 and 5; with no arguments nVal is one
      // above the top, the slot the result goes into.
      int nVal = evaluator.m_val.m_nVal - (nArgs - 1);
      Value oVal1;
      switch(this.m_eFuncNum) {
      case 0:
         // Counts through the engine's count function; the boolean flag is true here and in case
         // 169, false in the and/or cases, and the other list cases use the overload without it.
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_countFunc, nArgs, nVal, true);
         break;
      case 1:
         oVal1 = aValue[nVal];
         // With three arguments the first must be logical; true copies the second argument into
         // the result slot and false the third, so a true test at nVal 3 copies slot 4.
         if(nArgs == 3) {
            if(!oVal1.checkLogical(evaluator, false)) {
               evaluator.pop(3, nVal);
            } else {
               aValue[nVal].copy(aValue[nVal + (aValue[nVal].getLogical()?1:2)]);
            }
         } else {
            assert nArgs == 2;

            aValue[nVal].setValue(false);
         }
         break;
      case 5:
         // The logic flag is set only for the duration of the list-function call and reset at
         // once, so later evaluations see 0 again; the same framing surrounds cases 6, 7, 12, 46,
         // 183, 193 and 194.
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_averageFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 6:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_minFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 7:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_maxFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 8:
         oVal1 = aValue[nVal];
         // Without an argument the result is the 1-based row of the calculating cell, or of the
         // relative row offset when there is no cell; an array formula instead gets a column
         // holding the number of each row it spans.
         if(nArgs == 0) {
            if(!evaluator.isArrayFormula()) {
               oVal1.setValue(1 + (evaluator.m_calcCell != null?evaluator.m_calcCell.m_iRow:evaluator.m_iRelativeRowOffset));
            } else {
               // The first token of an array formula is its TokenArrayStart, which carries the
               // block's bounds. For rows 4 to 6 (0-based) the column filled below holds 5, 6 and
               // 7.
               TokenArrayStart tas = (TokenArrayStart)evaluator.m_calcCell.m_formula.m_firstToken;
               int firstRow = tas.m_iRow1;
               int rowCnt = tas.m_iRow2 - firstRow + 1;
               ValueArray va = oVal1.makeRWArray(rowCnt, 1);

               int n;
               for(n = 0; n < rowCnt; ++n) {
                  va.getValue(n, 0).setValue(firstRow + n + 1);
               }
            }
         } else {
            Region region;
            // A region argument is reduced to its single area; a region of several areas gives
            // error 4.
            if(oVal1.isRegion()) {
               region = oVal1.m_region;
               if(region.getAreaCount() != 1) {
                  oVal1.setError((short)4);
                  break;
               }

               oVal1.setRange(region.m_sheet, region.getArea(0));
            }

            if(oVal1.isCell()) {
               // Rows are stored 0-based, hence the +1.
               oVal1.setValue(oVal1.getRow1() + 1);
            } else if(oVal1.isArea()) {
               int row1 = oVal1.getRow1();
               int nCount = oVal1.getRow2() - row1 + 1;
               // For an area the result becomes a column array with one row number per row; if the
               // array made does not have nCount rows, error 4 is set instead.
               oVal1.makeRWArray(nCount, 1);
               if(nCount != oVal1.getRowCount()) {
                  oVal1.setError((short)4);
                  break;
               }

               for(int n = 0; n < nCount; ++n) {
                  oVal1.m_rwArray.getValue(n, 0).setValue(row1 + n + 1);
               }
            } else {
               oVal1.setError((short)4);
            }
         }
         break;
      case 9:
         oVal1 = aValue[nVal];
         // Mirrors case 8 for columns: no argument gives the 1-based column of the calculating
         // cell or the relative column offset, and an array formula gets one row of column numbers
         // across its block.
         if(nArgs == 0) {
            if(!evaluator.isArrayFormula()) {
               oVal1.setValue(1 + (evaluator.m_calcCell != null?evaluator.m_calcCell.m_iCol:evaluator.m_iRelativeColOffset));
            } else {
               TokenArrayStart tas = (TokenArrayStart)evaluator.m_calcCell.m_formula.m_firstToken;
               short firstCol = tas.m_iCol1;
               int colCnt = tas.m_iCol2 - firstCol + 1;
               ValueArray va = oVal1.makeRWArray(1, colCnt);

               int n;
               for(n = 0; n < colCnt; ++n) {
                  va.getValue(0, n).setValue(firstCol + n + 1);
               }
            }
         } else {
            Region region;
            if(oVal1.isRegion()) {
               region = oVal1.m_region;
               if(region.getAreaCount() != 1) {
                  oVal1.setError((short)4);
                  break;
               }

               oVal1.setRange(region.m_sheet, region.getArea(0));
            }

            if(oVal1.isCell()) {
               oVal1.setValue(oVal1.getCol1() + 1);
            } else if(oVal1.isArea()) {
               int col1 = oVal1.getCol1();
               int nCount = oVal1.getCol2() - col1 + 1;
               // An area yields a one-row array of 1-based column numbers; an array of the wrong
               // width gives error 4. For columns 2 to 4 the row holds 3, 4 and 5.
               oVal1.makeRWArray(1, nCount);
               if(nCount != oVal1.getColCount()) {
                  oVal1.setError((short)4);
                  break;
               }

               // Fills the row through its element array rather than calling getValue per cell.
               com.f1j.util.Value[] va = oVal1.m_rwArray.getRow(0);

               for(int n = 0; n < nCount; ++n) {
                  va[n].setValue(col1 + n + 1);
               }
            } else {
               oVal1.setError((short)4);
            }
         }
         break;
      case 11:
         // npv sets the engine's rate before the list evaluation of the cash flows.
         npv(evaluator, aValue, nVal, nArgs);
         break;
      case 12:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_stdevFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 13:
         oVal1 = aValue[nVal];
         // All arguments must be numbers; an empty second argument takes the locale's currency
         // decimal places, while an omitted one means 2.
         if(evaluator.checkNumbers(nArgs, nVal) && (nArgs < 2 || aValue[nVal + 1].checkIntWithDefaultValue(evaluator, evaluator.bli.m_nCurrencyDecimalPlaces))) {
            int decimals = nArgs < 2?2:(int)aValue[nVal + 1].m_nNumber;
            // Decimal counts above 127 give error 3.
            if(decimals > 127) {
               oVal1.setError((short)3);
               break;
            }

            // A negative count rounds the number with that count first, then formats it with no
            // decimals.
            if(decimals < 0) {
               oVal1.m_nNumber = com.f1j.math.Math.round(oVal1.m_nNumber, decimals);
               decimals = 0;
            }

            // m_formatBuffer is shared by several cases, so it is cleared before each use.
            evaluator.m_formatBuffer.clear();
            // Negative numbers are written as their absolute value between the locale's negative
            // prefix and suffix, others between the currency prefix and suffix; the true argument
            // turns digit grouping on, as the noComma flag of case 14 shows.
            if(oVal1.m_nNumber < 0.0D) {
               evaluator.bli.appendNegPrefix(evaluator.m_formatBuffer, true);
               evaluator.m_formatBuffer.append(-oVal1.m_nNumber, true, decimals, evaluator.m_calcEngine.m_group);
               evaluator.bli.appendNegSuffix(evaluator.m_formatBuffer, true);
            } else {
               evaluator.bli.appendCurrencyPrefix(evaluator.m_formatBuffer, 0);
               evaluator.m_formatBuffer.append(oVal1.m_nNumber, true, decimals, evaluator.m_calcEngine.m_group);
               evaluator.bli.appendCurrencySuffix(evaluator.m_formatBuffer, 0);
            }

            // The text is cut to at most 32767 characters before it becomes the result.
            evaluator.m_formatBuffer.left(32767);
            oVal1.setValue(evaluator.m_formatBuffer);
            break;
         }

         // Reached only when a check failed; the outcome is left to evaluator.pop.
         evaluator.pop(nArgs, nVal);
         break;
      case 14:
         oVal1 = aValue[nVal];
         // The number must be numeric, the decimals an integer (default 2 when empty) and the
         // third argument a logical (default false); any failure goes to pop.
         if(!evaluator.checkNumbers(nArgs, nVal) || nArgs >= 2 && !aValue[nVal + 1].checkIntWithDefaultValue(evaluator, 2) || nArgs >= 3 && !aValue[nVal + 2].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         int decimals = 2;
         boolean noComma = false;
         if(nArgs >= 2) {
            decimals = (int)aValue[nVal + 1].m_nNumber;
         }

         if(nArgs >= 3) {
            noComma = aValue[nVal + 2].getLogical();
         }

         if(decimals > 127) {
            oVal1.setError((short)3);
            break;
         }

         if(decimals < 0) {
            oVal1.m_nNumber = com.f1j.math.Math.round(oVal1.m_nNumber, decimals);
            decimals = 0;
         }

         evaluator.m_formatBuffer.clear();
         // Grouping is on unless the third argument is true; decimals default to 2, above 127 give
         // error 3, and a negative count rounds first as in case 13.
         evaluator.m_formatBuffer.append(oVal1.m_nNumber, !noComma, decimals, evaluator.m_calcEngine.m_group);
         evaluator.m_formatBuffer.left(32767);
         oVal1.setValue(evaluator.m_formatBuffer);
         break;
      case 28:
         oVal1 = aValue[nVal];
         Value v1 = aValue[nVal + 1];
         // With two arguments the value is looked up in v1 and the result also comes from v1; with
         // three, v2 supplies the results.
         Value v2 = nArgs < 3?v1:aValue[nVal + 2];
         oVal1.checkValue(evaluator);
         // The lookup value must not be an error, and both the lookup and result arguments must be
         // arrays or ranges.
         if(!oVal1.isError() && (v1.isEitherArray() || v1.checkRange()) && (v2.isEitherArray() || v2.checkRange())) {
            int r1 = v1.getRow1();
            int r2 = v1.getRow2();
            int c1 = v1.getCol1();
            int c2 = v1.getCol2();
            int r3 = v2.getRow1();
            int r4 = v2.getRow2();
            int c3 = v2.getCol1();
            int c4 = v2.getCol2();
            // Arrays have no sheet position, so their bounds are replaced by 0-based indexes into
            // the array.
            if(v1.isEitherArray()) {
               ValueArray va = v1.getEitherArray();
               r1 = 0;
               r2 = va.getRowCount() - 1;
               c1 = 0;
               c2 = va.getColCount() - 1;
            }

            if(v2.isEitherArray()) {
               ValueArray va = v2.getEitherArray();
               r3 = 0;
               r4 = va.getRowCount() - 1;
               c3 = 0;
               c4 = va.getColCount() - 1;
            }

            // In the three-argument form, a lookup argument of more than one cell with a
            // two-dimensional result range gives error 7.
            if((r2 + 1 - r1) * (c2 + 1 - c1) > 1 && nArgs == 3 && r3 != r4 && c3 != c4) {
               oVal1.setError((short)7);
            } else {
               // Type 1 is the binary search for the largest value not above the lookup value,
               // orientation 2 picks the longer side of v1, and offset -1 makes lookup take the
               // matching position in the result range.
               lookup(evaluator, v1.m_sheet, oVal1, oVal1, v1, r1, c1, r2, c2, v2.m_sheet, v2, r3, c3, r4, c4, (short)1, (short)2, -1, false);
            }
         } else {
            evaluator.pop(nArgs, nVal);
         }
         break;
      case 29:
         this.index(evaluator, aValue, nVal, nArgs);
         break;
      case 36:
         // Combines all arguments through the engine's and function; case 37 does the same with
         // or.
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_andFunc, nArgs, nVal, false);
         break;
      case 37:
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_orFunc, nArgs, nVal, false);
         break;
      case 46:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_varFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 56:
         // The first four arguments are numbers and an optional fifth a logical for
         // start-of-period payments; the fourth goes to the helper as a Value, or null when
         // omitted, and the helpers test it for null. Cases 57 to 59 follow the same pattern.
         if(!evaluator.checkNumbers(nArgs == 5?4:nArgs, nVal) || nArgs >= 5 && !aValue[nVal + 4].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         // pv writes its result into the first argument's slot.
         pv(aValue[nVal], aValue[nVal].m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, nArgs >= 4?aValue[nVal + 3]:null, nArgs >= 5 && aValue[nVal + 4].getLogical());
         break;
      case 57:
         oVal1 = aValue[nVal];
         if(!evaluator.checkNumbers(nArgs == 5?4:nArgs, nVal) || nArgs >= 5 && !aValue[nVal + 4].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         fv(oVal1, oVal1.m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, nArgs >= 4?aValue[nVal + 3]:null, nArgs >= 5 && aValue[nVal + 4].getLogical());
         break;
      case 58:
         if(!evaluator.checkNumbers(nArgs == 5?4:nArgs, nVal) || nArgs >= 5 && !aValue[nVal + 4].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         nPer(aValue[nVal], aValue[nVal].m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, nArgs >= 4?aValue[nVal + 3]:null, nArgs >= 5 && aValue[nVal + 4].getLogical());
         break;
      case 59:
         if(!evaluator.checkNumbers(nArgs == 5?4:nArgs, nVal) || nArgs >= 5 && !aValue[nVal + 4].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         pmt(aValue[nVal], aValue[nVal].m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, nArgs >= 4?aValue[nVal + 3]:null, nArgs >= 5 && aValue[nVal + 4].getLogical());
         break;
      case 60:
         // Solves for the rate at which annuity reaches zero; the arguments are the period count,
         // payment, present value, optional future value, optional timing logical and optional
         // guess.
         oVal1 = aValue[nVal];
         Value oPmt = aValue[nVal + 1];
         Value oPv = aValue[nVal + 2];
         if(!evaluator.checkNumbers(nArgs > 4?4:nArgs, nVal) || nArgs >= 5 && !aValue[nVal + 4].checkLogicalWithDefaultValue(evaluator, false, false) || nArgs >= 6 && !aValue[nVal + 5].checkNumber(evaluator)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         try {
            boolean bType = nArgs >= 5 && aValue[nVal + 4].getLogical();
            Value oFv = nArgs >= 4?aValue[nVal + 3]:null;
            // The guess defaults to 0.1, a guess of exactly 0 becomes 0.001, and the second
            // starting point is 1% below it, for example 0.1 and 0.099.
            double rate = nArgs >= 6?(aValue[nVal + 5].m_nNumber == 0.0D?0.001D:aValue[nVal + 5].m_nNumber):0.1D;
            double rate0 = rate * 0.99D;
            double q1 = annuity(rate, oVal1.m_nNumber, oPmt.m_nNumber, oPv.m_nNumber, oFv, bType);
            double q0 = annuity(rate0, oVal1.m_nNumber, oPmt.m_nNumber, oPv.m_nNumber, oFv, bType);
            boolean bSameSign = true;
            double firstStep = 0.0D;
            // After the swap, rate0 and q0 hold the point with the smaller residual, which the
            // secant step moves from.
            if(com.f1j.math.Math.fabs(q1) < com.f1j.math.Math.fabs(q0)) {
               double tmpRate = rate;
               rate = rate0;
               rate0 = tmpRate;
               double q = q1;
               q1 = q0;
               q0 = q;
            }

            // secant iteration with the step clamped to +/-0.1
            int i;
            for(i = 0; i < 200; ++i) {
               // Secant step toward the root of the line through the two points; the new estimate
               // is rate0 + step.
               double step = (rate - rate0) * q0 / (q0 - q1);
               // The first step is remembered; any later step of the opposite sign clears
               // bSameSign.
               if(firstStep != 0.0D) {
                  if(step * firstStep < 0.0D) {
                     bSameSign = false;
                  }
               } else {
                  firstStep = step;
               }

               if(step > 0.1D) {
                  step = 0.1D;
               } else if(step < -0.1D) {
                  step = -0.1D;
               }

               // Shifts the pair so the newest point becomes the older one before the residual at
               // the new rate is computed.
               rate = rate0;
               q1 = q0;
               rate0 += step;
               q0 = annuity(rate0, oVal1.m_nNumber, oPmt.m_nNumber, oPv.m_nNumber, oFv, bType);
               // Stops once the step is below 1e-13, or when the residual is exactly zero or no
               // longer changes, which would make the next step divide by zero.
               if(com.f1j.math.Math.fabs(step) < 1.0E-13D) {
                  break;
               }

               if(q0 == 0.0D || q0 == q1) {
                  break;
               }
            }

            // After 200 unconverged steps the last estimate is still returned if every step went
            // the same way as the first, else error 6.
            if(i == 200) {
               if(bSameSign) {
                  oVal1.m_nNumber = rate0;
               } else {
                  oVal1.setError((short)6);
               }
            } else {
               oVal1.m_nNumber = rate0;
            }
         } catch (ArithmeticException ex) {
            oVal1.setError((short)6);
         }
         break;
      case 62:
         this.irr(evaluator, aValue, nVal, nArgs);
         break;
      case 64:
         oVal1 = aValue[nVal];
         v1 = aValue[nVal + 1];
         v2 = aValue[nVal + 2];
         oVal1.checkValue(evaluator);
         // The lookup value must be a non-error value, the second argument an array or range, and
         // the optional type an integer defaulting to 1.
         if(!oVal1.isError() && (v1.isEitherArray() || v1.checkRange()) && (nArgs < 3 || v2.checkIntWithDefaultValue(evaluator, 1))) {
            short nType = nArgs >= 3?(short)((int)v2.m_nNumber):(short)1;
            // Any positive type becomes 1 and any negative type -1, both binary searches; type 0
            // stays exact unless the lookup value is text, which switches to wildcard matching
            // (2). For example type 5 becomes 1.
            if(nType > 0) {
               nType = 1;
            } else if(nType < 0) {
               nType = -1;
            } else if(oVal1.isText()) {
               nType = 2;
            }

            int r1 = v1.getRow1();
            int r2 = v1.getRow2();
            int c1 = v1.getCol1();
            int c2 = v1.getCol2();
            if(v1.isEitherArray()) {
               ValueArray va = v1.getEitherArray();
               r1 = 0;
               r2 = va.getRowCount() - 1;
               c1 = 0;
               c2 = va.getColCount() - 1;
            }

            // The lookup argument must be a single row or a single column, else error 7.
            if(r1 != r2 && c1 != c2) {
               oVal1.setError((short)7);
            } else {
               // Searches and returns within the same range, and the final true asks lookup for
               // the 1-based position rather than a value.
               lookup(evaluator, v1.m_sheet, oVal1, oVal1, v1, r1, c1, r2, c2, v1.m_sheet, v1, r1, c1, r2, c2, nType, (short)2, 0, true);
            }
         } else {
            evaluator.pop(nArgs, nVal);
         }
         break;
      case 70:
         // getNumber fetches one numeric argument and get2Nums two, the second reached through
         // m_next; a null return leaves nothing more to do here.
         Value oDate = nArgs == 1?evaluator.getNumber():evaluator.get2Nums();
         if(oDate != null) {
            if(DateTime.isValidDate(oDate.m_nNumber)) {
               // The second number chooses the numbering; without it 1 is used.
               int nReturnType = nArgs == 1?1:(int)oDate.m_next.m_nNumber;
               switch(nReturnType) {
               case 1:
                  // The whole part of the serial is shifted and reduced mod 7. For serial 1, type
                  // 1 gives (1+6)%7+1 = 1, type 2 gives (1+5)%7+1 = 7 and type 3 gives (1+5)%7 =
                  // 6; other types give error 6.
                  oDate.setValue((Math.floor(oDate.m_nNumber) + 6.0D) % 7.0D + 1.0D);
                  break;
               case 2:
                  oDate.setValue((Math.floor(oDate.m_nNumber) + 5.0D) % 7.0D + 1.0D);
                  break;
               case 3:
                  oDate.setValue((Math.floor(oDate.m_nNumber) + 5.0D) % 7.0D);
                  break;
               default:
                  oDate.setError((short)6);
               }
            } else {
               oDate.setError((short)6);
            }
         }
         break;
      case 78:
         oVal1 = aValue[nVal];
         int nHeight = 1;
         int nWidth = 1;
         // The base must be a cell or an area, and its size is the default height and width;
         // anything else gives error 3.
         if(oVal1.isArea()) {
            nHeight = oVal1.getRowCount();
            nWidth = oVal1.getColCount();
         } else if(!oVal1.isCell()) {
            oVal1.setError((short)3);
            break;
         }

         SheetImpl refSheet = oVal1.m_sheet;
         int nRow = oVal1.getRow1();
         int nCol = oVal1.getCol1();
         // Row and column offsets must be integers; the optional height and width are word values
         // defaulting to the base size.
         if(aValue[nVal + 1].checkInt(evaluator) && aValue[nVal + 2].checkInt(evaluator) && (nArgs < 4 || aValue[nVal + 3].checkWordWithDefaultValue(evaluator, nHeight)) && (nArgs < 5 || aValue[nVal + 4].checkWordWithDefaultValue(evaluator, nWidth))) {
            int nRowOffs = (int)aValue[nVal + 1].m_nNumber;
            int nColOffs = (int)aValue[nVal + 2].m_nNumber;
            if(nArgs >= 4) {
               nHeight = (int)aValue[nVal + 3].m_nNumber;
               if(nArgs >= 5) {
                  nWidth = (int)aValue[nVal + 4].m_nNumber;
               }
            }

            // Height and width must be at least 1 and the moved block must stay within columns 0
            // to 32767 and rows 0 to 1073741823, else error 4. The offsets are added inside the
            // test: a base at row 1, column 1 with offsets 2 and 3 starts at row 3, column 4
            // (0-based).
            if(nWidth < 1 || nHeight < 1 || (nCol += nColOffs) < 0 || nCol + (nWidth - 1) > 32767 || (nRow += nRowOffs) < 0 || nRow + (nHeight - 1) > 1073741823) {
               oVal1.setError((short)4);
               break;
            }

            // Drops the stack back below the result slot so the pushed reference lands in slot
            // nVal.
            evaluator.m_val = oVal1.m_prev;
            // A 1x1 block is pushed as a cell reference, larger blocks as a range.
            if(nWidth == 1 && nHeight == 1) {
               evaluator.pushRef(refSheet, nRow, nCol);
            } else {
               evaluator.pushRange(refSheet, nRow, nCol, nRow + nHeight - 1, nCol + nWidth - 1);
            }
         } else {
            evaluator.pop(nArgs, nVal);
         }
         break;
      case 82:
         oVal1 = aValue[nVal];
         v1 = aValue[nVal + 1];
         v2 = aValue[nVal + 2];
         int nStart = 1;
         // An optional third argument is the 1-based start position, default 1.
         if(nArgs == 3) {
            if(!v2.checkIntWithDefaultValue(evaluator, 1)) {
               evaluator.pop(3, nVal);
               break;
            }

            nStart = (int)v2.m_nNumber;
         }

         // Both the pattern and the searched text must be text; a failed check ends the case with
         // no pop.
         if(!evaluator.checkTexts(2, nVal)) {
            break;
         }

         int nPos = -1;
         // Converts the start to 0-based; a start outside the searched text leaves nPos at -1 and
         // so gives error 3. Start 1 begins at index 0.
         --nStart;
         if(nStart >= 0 && nStart < v1.m_text.getLength()) {
            // Matches oVal1's text as a wildcard pattern within v1's text, comparing through the
            // engine group's weight table.
            nPos = v1.m_text.findWildcard(WeightTable.getWeightTable(evaluator.m_calcEngine.m_group), nStart, oVal1.m_text, 0, true, true, null);
         }

         if(nPos >= 0) {
            // A found 0-based position is returned 1-based.
            oVal1.setValue(nPos + 1);
         } else {
            oVal1.setError((short)3);
         }
         break;
      case 100:
         assert nVal + (nArgs - 1) >= -1 && nVal + (nArgs - 1) < 100;

         oVal1 = aValue[nVal];
         // The first argument must be an integer from 1 to nArgs-1 and selects that following
         // argument, which is copied into the result. With four arguments and index 2, slot nVal+2
         // is copied; 0 or 4 give error 3.
         if(oVal1.checkInt(evaluator) && oVal1.m_nNumber > 0.0D && oVal1.m_nNumber < (double)nArgs) {
            oVal1.copy(aValue[nVal + (int)oVal1.m_nNumber]);
            break;
         }

         oVal1.setError((short)3);
         break;
      case 101:
      case 102:
         oVal1 = aValue[nVal];
         v1 = aValue[nVal + 1];
         oVal1.checkValue(evaluator);
         // Requires a non-error lookup value, an array or range table, an integer index and an
         // optional logical that defaults to true.
         if(oVal1.isError() || !v1.isEitherArray() && !v1.checkRange() || !aValue[nVal + 2].checkInt(evaluator) || nArgs >= 4 && !aValue[nVal + 3].checkLogicalWithDefaultValue(evaluator, true, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         int nIndex = (int)aValue[nVal + 2].m_nNumber;
         int r1 = v1.getRow1();
         int r2 = v1.getRow2();
         int c1 = v1.getCol1();
         int c2 = v1.getCol2();
         if(v1.isEitherArray()) {
            ValueArray va = v1.getEitherArray();
            r1 = 0;
            r2 = va.getRowCount() - 1;
            c1 = 0;
            c2 = va.getColCount() - 1;
         }

         // The optional fourth argument chooses binary search (type 1, the default) or exact
         // matching (type 0).
         boolean sort = nArgs < 4 || aValue[nVal + 3].getLogical();
         // The index counts rows for case 101 and columns for case 102; below 1 gives error 3,
         // beyond the table error 4. Case 101 searches across the first row (orientation 1) and
         // case 102 down the first column (orientation 0).
         if(nIndex >= 1 && nIndex <= (this.m_eFuncNum == 101?r2 + 1 - r1:c2 + 1 - c1)) {
            // lookup receives the index as a 0-based offset; in Lotus evaluation an index of 1
            // with a text lookup value asks for the position instead of a value.
            lookup(evaluator, v1.m_sheet, oVal1, oVal1, v1, r1, c1, r2, c2, v1.m_sheet, v1, r1, c1, r2, c2, sort?(short)1:(short)0, this.m_eFuncNum == 101?(short)1:(short)0, nIndex - 1, nIndex == 1 && oVal1.isText() && evaluator.m_sheet.m_bLotusEvaluation);
         } else if(nIndex < 1) {
            oVal1.setError((short)3);
         } else {
            oVal1.setError((short)4);
         }
         break;
      case 109:
         if(evaluator.checkNumbers(nArgs, nVal)) {
            oVal1 = aValue[nVal];
            Value oBase = aValue[nVal + 1];
            // The number must be positive and an explicit base positive and not 1. One argument
            // takes the base-10 logarithm, otherwise ln x / ln base, so 8 with base 2 gives 3.
            // Base 1 gives error 2, other bad inputs error 6.
            if(oVal1.m_nNumber > 0.0D && (nArgs == 1 || oBase.m_nNumber > 0.0D && oBase.m_nNumber != 1.0D)) {
               oVal1.m_nNumber = nArgs == 1?com.f1j.math.Math.log10(oVal1.m_nNumber):Math.log(oVal1.m_nNumber) / Math.log(oBase.m_nNumber);
            } else {
               oVal1.setError(nArgs == 2 && oBase.m_nNumber == 1.0D?(short)2:(short)6);
            }
         }
         break;
      case 115:
         oVal1 = aValue[nVal];
         // The count is an optional word defaulting to 1; the text is cut in place to that many
         // characters from the start, and case 116 keeps them from the end.
         if(!oVal1.checkText(evaluator) || nArgs != 1 && !aValue[nVal + 1].checkWordWithDefaultValue(evaluator, 1)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         oVal1.m_text.left(nArgs >= 2?(int)aValue[nVal + 1].m_nNumber:1);
         break;
      case 116:
         oVal1 = aValue[nVal];
         if(!oVal1.checkText(evaluator) || nArgs != 1 && !aValue[nVal + 1].checkWordWithDefaultValue(evaluator, 1)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         oVal1.m_text.right(nArgs >= 2?(int)aValue[nVal + 1].m_nNumber:1);
         break;
      case 120:
         oVal1 = aValue[nVal];
         // Takes three texts and an optional word instance number; a failed text check ends the
         // case directly.
         if(!evaluator.checkTexts(3, nVal) || nArgs != 3 && !aValue[nVal + 3].checkWordWithDefaultValue(evaluator, 0)) {
            break;
         }

         int nInstance = nArgs == 4?(int)aValue[nVal + 3].m_nNumber:0;
         // An explicit instance of 0 gives error 3; without a fourth argument nInstance is 0 and
         // is passed on as such.
         if(nArgs == 4 && nInstance == 0) {
            evaluator.pop(4, nVal);
            oVal1.setError((short)3);
            break;
         }

         // An empty search text skips the substitution.
         if(aValue[nVal + 1].m_text.length() == 0) {
            evaluator.pop(4, nVal);
            break;
         }

         // Replaces occurrences of the second text with the third within the first, as selected by
         // nInstance, then caps the result at 32767 characters.
         oVal1.m_text.substitute(aValue[nVal + 1].m_text, aValue[nVal + 2].m_text, nInstance);
         oVal1.m_text.left(32767);
         break;
      case 124:
         oVal1 = aValue[nVal];
         nStart = 1;
         // Same start handling as case 82, but the search is a plain find of oVal1's text within
         // the second argument, with no wildcards or weight table.
         if(nArgs == 3) {
            if(!aValue[nVal + 2].checkIntWithDefaultValue(evaluator, 1)) {
               evaluator.pop(3, nVal);
               break;
            }

            nStart = (int)aValue[nVal + 2].m_nNumber;
         }

         if(evaluator.checkTexts(2, nVal)) {
            CharBuffer text = oVal1.m_text;
            CharBuffer within = aValue[nVal + 1].m_text;
            nPos = -1;
            --nStart;
            if(nStart >= 0 && nStart < within.getLength()) {
               nPos = within.find(nStart, text);
            }

            if(nPos >= 0) {
               oVal1.setValue(nPos + 1);
            } else {
               oVal1.setError((short)3);
            }
         }
         break;
      case 144:
         oVal1 = aValue[nVal];
         if(evaluator.checkNumbers(nArgs, nVal)) {
            // Depreciation for the single period given by the fourth argument: vdb runs from
            // period-1 to period with factor 2 unless a fifth argument gives one, and true skips
            // the switch to straight line.
            double nFactor = nArgs == 5?aValue[nVal + 4].m_nNumber:2.0D;
            vdb(oVal1, oVal1.m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, aValue[nVal + 3].m_nNumber - 1.0D, aValue[nVal + 3].m_nNumber, nFactor, true);
         }
         break;
      case 148:
         oVal1 = aValue[nVal];
         Value oA1 = aValue[nVal + 1];
         // The second argument, if given, must be a logical defaulting to true; the first is
         // parsed as a reference text.
         if(nArgs == 1 || oA1.checkLogicalWithDefaultValue(evaluator, true, false)) {
            if(!oVal1.checkText(evaluator)) {
               evaluator.pop(nArgs, nVal);
               break;
            }

            SheetImpl sheet = evaluator.m_sheet;
            // Without a current sheet there is nothing to resolve against, so error 4.
            if(sheet == null) {
               oVal1.setError((short)4);
               break;
            }

            StringParser parser = evaluator.m_stringParser;
            parser.init(oVal1.m_text);
            ReferenceParser refParser = evaluator.m_referenceParser;
            // The text must parse as a reference that stays on one sheet, with only white space
            // after it; otherwise error 4.
            if(!refParser.getReference(parser, sheet, false) || refParser.m_sheet1 != refParser.m_sheet2) {
               oVal1.setError((short)4);
               break;
            }

            parser.clipWhiteSpace();
            // A parsed sheet replaces the current one; a parsed book alone means its first sheet.
            if(refParser.m_sheet1 != null) {
               sheet = refParser.m_sheet1;
            } else if(refParser.m_book != null) {
               sheet = refParser.m_book.getSheetImpl(0);
            }

            if(!parser.atEnd()) {
               oVal1.setError((short)4);
               break;
            }

            DefinedName definedName = refParser.m_definedName;
            // Drops the stack below the result slot so what the name or reference pushes lands in
            // slot nVal.
            evaluator.m_val = oVal1.m_prev;
            if(definedName != null) {
               // A defined name without a formula, or one already being evaluated, goes to
               // evaluator.evaluate with code 5; otherwise its formula is started and this method
               // returns at once, skipping the final stack reset, since evaluation goes on in that
               // formula.
               if(definedName.getFormula() == null || evaluator.isBusy(definedName)) {
                  evaluator.evaluate((short)5);
                  break;
               } else {
                  evaluator.startFormula(definedName, sheet, false);
                  return;
               }
            } else {
               TArea range = refParser.m_range;
               int nRow1 = range.getRow1();
               int nCol1 = range.getCol1();
               int nRow2 = range.getRow2();
               int nCol2 = range.getCol2();
               // A parsed area pushes a range, anything else a single cell at the range's
               // top-left.
               if(refParser.m_rangeParser.isArea()) {
                  evaluator.pushRange(sheet, nRow1, nCol1, nRow2, nCol2);
               } else {
                  evaluator.pushRef(sheet, nRow1, nCol1);
               }
            }
         } else {
            evaluator.pop(nArgs, nVal);
         }
         break;
      case 150:
         // Drops the arguments and returns error 7 whatever they are.
         evaluator.pop(nArgs, nVal);
         aValue[nVal].setError((short)7);
         break;
      case 167:
         oVal1 = aValue[nVal];
         // Five numbers (rate, period, period count, present value, optional future value) and an
         // optional timing logical; iPmt computes the interest part of that period's payment.
         if(evaluator.checkNumbers(nArgs == 6?5:nArgs, nVal) && (nArgs < 6 || aValue[nVal + 5].checkLogicalWithDefaultValue(evaluator, false, false))) {
            iPmt(oVal1, oVal1.m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, aValue[nVal + 3].m_nNumber, nArgs >= 5?aValue[nVal + 4]:null, nArgs >= 6 && aValue[nVal + 5].getLogical());
         } else {
            evaluator.pop(nArgs, nVal);
         }
         break;
      case 168:
         if(!evaluator.checkNumbers(nArgs == 6?5:nArgs, nVal) || nArgs >= 6 && !aValue[nVal + 5].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         // The principal part, the full payment minus the interest part, via pPmt.
         pPmt(aValue[nVal], aValue[nVal].m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, aValue[nVal + 3].m_nNumber, nArgs >= 5?aValue[nVal + 4]:null, nArgs >= 6 && aValue[nVal + 5].getLogical());
         break;
      case 169:
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_countaFunc, nArgs, nVal, true);
         break;
      case 183:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_productFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 193:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_stdevpFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 194:
         evaluator.m_nEvaluatorLogicFlags = 1;
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_varpFunc, nArgs, nVal);
         evaluator.m_nEvaluatorLogicFlags = 0;
         break;
      case 197:
         oVal1 = aValue[nVal];
         Value oDigits = aValue[nVal + 1];
         // The number must be numeric and the optional digit count an integer defaulting to 0;
         // roundUpDown gets false as its third flag.
         if(oVal1.checkNumber(evaluator) && (nArgs == 1 || oDigits.checkIntWithDefaultValue(evaluator, 0))) {
            oVal1.m_nNumber = com.f1j.math.Math.roundUpDown(oVal1.m_nNumber, nArgs >= 2?(int)oDigits.m_nNumber:0, false);
         } else {
            evaluator.pop(nArgs, nVal);
         }
         break;
      case 204:
         oVal1 = aValue[nVal];
         if(!evaluator.checkNumbers(nArgs, nVal) || nArgs >= 2 && !aValue[nVal + 1].checkIntWithDefaultValue(evaluator, 2)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         // Like case 13 but with fixed symbols: negative numbers become "($" amount ")" with the
         // absolute value, others "$" amount, always grouped. Decimals default to 2, above 127
         // give error 3, and a negative count rounds first.
         decimals = nArgs < 2?2:(int)aValue[nVal + 1].m_nNumber;
         if(decimals > 127) {
            oVal1.setError((short)3);
            break;
         }

         if(decimals < 0) {
            oVal1.m_nNumber = com.f1j.math.Math.round(oVal1.m_nNumber, decimals);
            decimals = 0;
         }

         evaluator.m_formatBuffer.clear();
         if(oVal1.m_nNumber < 0.0D) {
            evaluator.m_formatBuffer.append("($");
            evaluator.m_formatBuffer.append(-oVal1.m_nNumber, true, decimals, evaluator.m_calcEngine.m_group);
            evaluator.m_formatBuffer.append(')');
         } else {
            evaluator.m_formatBuffer.append('$');
            evaluator.m_formatBuffer.append(oVal1.m_nNumber, true, decimals, evaluator.m_calcEngine.m_group);
         }

         evaluator.m_formatBuffer.left(32767);
         oVal1.setValue(evaluator.m_formatBuffer);
         break;
      case 219:
         // Row and column must be integers, the optional mode a word defaulting to 1, the optional
         // style a logical defaulting to true and the optional sheet a text defaulting to empty.
         if(!aValue[nVal].checkInt(evaluator) || !aValue[nVal + 1].checkInt(evaluator) || (nArgs >= 3 && !aValue[nVal + 2].checkWordWithDefaultValue(evaluator, 1)) || (nArgs >= 4 && !aValue[nVal + 3].checkLogicalWithDefaultValue(evaluator, true, false)) || (nArgs >= 5 && !aValue[nVal + 4].checkTextWithDefaultValue(evaluator, ""))) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         int nRowArg = (int)aValue[nVal].m_nNumber;
         int nColArg = (int)aValue[nVal + 1].m_nNumber;
         // The mode becomes 0 to 7 and its bits give formatRCNr's two flags: bit 1 set clears the
         // first and bit 0 set clears the second. Mode 1 gives nAbs 0 and both flags true; mode 4
         // gives 3 and both false.
         int nAbs = nArgs >= 3?(int)aValue[nVal + 2].m_nNumber - 1:0;
         boolean bA1 = nArgs < 4 || aValue[nVal + 3].getLogical();
         CharBuffer buf = evaluator.m_formatBuffer;
         buf.clear();
         // A sheet name is written first, wrapped in quotes when the weight table says it needs
         // them, and followed by '!'.
         if(nArgs >= 5) {
            boolean bNeedsQuotes = evaluator.m_stringParser.m_wt.needsQuotes(aValue[nVal + 4].m_text);
            if(bNeedsQuotes) {
               buf.append('\'');
            }

            buf.concat3dPart(WeightTable.getWeightTable(evaluator.m_calcEngine.m_group), aValue[nVal + 4].m_text, bNeedsQuotes);
            if(bNeedsQuotes) {
               buf.append('\'');
            }

            buf.append('!');
         }

         // Only style true is formatted; row 1 to 1073741824, column 1 to 32768 and mode 1 to 8
         // are required and passed 0-based, and anything else gives error 3.
         if(nRowArg >= 1 && nRowArg <= 1073741824 && nColArg >= 1 && nColArg <= 32768 && nAbs >= 0 && nAbs <= 7 && bA1) {
            Helpers.formatRCNr(nRowArg - 1, nColArg - 1, (nAbs & 2) == 0, (nAbs & 1) == 0, buf);
            aValue[nVal].setValue(buf);
            break;
         }

         aValue[nVal].setError((short)3);
         break;
      case 220:
         oVal1 = aValue[nVal];
         if(evaluator.checkNumbers(nArgs, nVal) && (nArgs < 3 || aValue[nVal + 2].checkLogicalWithDefaultValue(evaluator, false, false))) {
            // Both serials are split into the evaluator's two shared date fields; failure of
            // either gives error 6. The optional third logical picks the European rules in
            // days360.
            if(evaluator.m_date1.numberToDate(oVal1.m_nNumber, 0) && evaluator.m_date2.numberToDate(aValue[nVal + 1].m_nNumber, 0)) {
               oVal1.setValue(days360(evaluator.m_date1, evaluator.m_date2, nArgs >= 3 && aValue[nVal + 2].getLogical()));
            } else {
               oVal1.setError((short)6);
            }
         }
         break;
      case 222:
         // Five numbers plus an optional factor, then an optional logical that, when true, keeps
         // vdb from switching to straight line.
         if(!evaluator.checkNumbers(nArgs == 7?6:nArgs, nVal) || nArgs >= 7 && !aValue[nVal + 6].checkLogicalWithDefaultValue(evaluator, false, false)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         boolean bNoSwitch = nArgs == 7 && aValue[nVal + 6].getLogical();
         double nFactor = nArgs >= 6?aValue[nVal + 5].m_nNumber:2.0D;
         vdb(aValue[nVal], aValue[nVal].m_nNumber, aValue[nVal + 1].m_nNumber, aValue[nVal + 2].m_nNumber, aValue[nVal + 3].m_nNumber, aValue[nVal + 4].m_nNumber, nFactor, bNoSwitch);
         break;
      case 247:
         oVal1 = aValue[nVal];
         Value oSalvage = aValue[nVal + 1];
         Value oLife = aValue[nVal + 2];
         Value oPeriod = aValue[nVal + 3];
         Value oMonth = aValue[nVal + 4];
         // Cost, salvage and life are numbers, the period a word and the month count an optional
         // word defaulting to 12.
         if(!evaluator.checkNumbers(3, nVal) || !oPeriod.checkWord(evaluator) || nArgs != 4 && !oMonth.checkWordWithDefaultValue(evaluator, 12)) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         int nPeriod = (int)oPeriod.m_nNumber;
         int nMonth = nArgs > 4?(int)oMonth.m_nNumber:12;
         // Negative cost or salvage, a life not above 0, a month count outside 1 to 12, or a
         // period below 1 or past the life give error 6; with fewer than 12 months one extra
         // period past the life is allowed.
         if(oVal1.isNeg() || oSalvage.isNeg() || oLife.m_nNumber <= 0.0D || nPeriod < 1 || (double)nPeriod > oLife.m_nNumber + (nMonth < 12?1:0) || nMonth < 1 || nMonth > 12) {
            oVal1.setError((short)6);
            break;
         }

         // Zero cost, or cost equal to salvage, gives 0 and keeps the rate's ratio from dividing
         // by zero.
         if(oVal1.isZero() || oVal1.m_nNumber == oSalvage.m_nNumber) {
            oVal1.setZero();
            break;
         }

         // The rate is 1 - (salvage/cost)^(1/life) rounded to 3 decimals. For cost 1000, salvage
         // 100 and life 5 it is 0.369; the first period depreciates 1000 * 0.369 * 12/12 = 369 and
         // the second (1000 - 369) * 0.369 = 232.839.
         double rate = 1.0D - Math.pow(oSalvage.m_nNumber / oVal1.m_nNumber, 1.0D / oLife.m_nNumber);
         rate = com.f1j.math.Math.round(rate, 3);
         double dep = oVal1.m_nNumber * rate * (double)nMonth / 12.0D;
         double total = dep;

         for(int per = 2; per <= nPeriod; ++per) {
            // A period past the life covers only the months the first period left out, 12 -
            // nMonth.
            if((double)per > oLife.m_nNumber) {
               dep = (oVal1.m_nNumber - total) * rate * (double)(12 - nMonth) / 12.0D;
            } else {
               dep = (oVal1.m_nNumber - total) * rate;
            }

            total += dep;
         }

         // The result is the last period's depreciation, not the running total.
         oVal1.m_nNumber = dep;
         break;
      case 255:
         oVal1 = aValue[nVal];
         // Only a function value in the first argument is called; otherwise the case ends with the
         // value unchanged.
         if(!oVal1.isFunc()) {
            break;
         }

         Func func = oVal1.m_func;
         // The function itself does not count as an argument.
         --nArgs;
         if(nArgs >= func.m_nMinArgs && nArgs <= func.m_nMaxArgs) {
            // Points the stack at the first real argument, sets the argument count and lets the
            // function evaluate; the value in the slot after the function is then copied into slot
            // nVal. Too few arguments give error 7, too many error 3.
            evaluator.m_val = oVal1.m_next;
            evaluator.m_iArgumentCount = nArgs;
            func.evaluate(evaluator, nArgs);
            oVal1.copy(oVal1.m_next);
         } else {
            oVal1.setError((short)(nArgs < func.m_nMinArgs?7:3));
         }
         break;
      case 321:
         evaluator.evaluateListArgsFunc(evaluator.m_calcEngine.m_sumsqFunc, nArgs, nVal);
         break;
      case 336:
         // Appends each argument's text in order into the shared buffer; the first argument that
         // is not text stops the loop and sends the case to pop. The joined text is cut to 32767
         // characters.
         CharBuffer textBuf = evaluator.m_formatBuffer;
         textBuf.clear();

         int nArg;
         for(nArg = 0; nArg != nArgs; ++nArg) {
            if(!aValue[nVal + nArg].checkText(evaluator)) {
               break;
            }

            textBuf.append(aValue[nVal + nArg].m_text);
         }

         if(nArg != nArgs) {
            evaluator.pop(nArgs, nVal);
            break;
         }

         textBuf.left(32767);
         aValue[nVal].setValue(textBuf);
         break;
      case 345:
         oVal1 = aValue[nVal];
         Value critVal = aValue[nVal + 1];
         Value sumRange = aValue[nVal + 2];
         // The criteria may be an array of several criteria. A read-only array is first copied
         // into a writable array so each element can be overwritten with its sum; when the
         // writable array is missing or is the read-only array itself, a new one is made first.
         boolean isArr = critVal.isEitherArray();
         if(isArr && critVal.isROArray()) {
            if(critVal.m_roArray == critVal.m_rwArray || critVal.m_rwArray == null) {
               critVal.m_rwArray = new ValueArray();
            }

            critVal.m_rwArray.copy(critVal.m_roArray);
         }

         critVal.checkValue(evaluator);
         // The criteria must be an array, number, text or logical, the first argument a range, and
         // an optional sum range a range that ends within 1073741824 rows and 32768 columns.
         // Without a sum range the criteria range itself is summed.
         if((isArr || critVal.isNumber() || critVal.isText() || critVal.isLogical()) && oVal1.checkRange() && (nArgs < 3 || sumRange.checkRange() && sumRange.getRow1() + sumRange.getRowCount() <= 1073741824 && sumRange.getCol1() + sumRange.getColCount() <= 32768)) {
            if(nArgs < 3) {
               sumRange.copy(oVal1);
            }
         } else {
            // On failure the first slot keeps an error it already holds, else gets error 3.
            evaluator.pop(nArgs, nVal);
            if(!oVal1.isError()) {
               oVal1.setError((short)3);
            }
            break;
         }

         // One pass for a single criterion, otherwise one per array element.
         int nRows = isArr?critVal.m_rwArray.getRowCount():1;
         int nCols = isArr?critVal.m_rwArray.getColCount():1;

         for(int iRow = 0; iRow < nRows; ++iRow) {
            for(int iCol = 0; iCol < nCols; ++iCol) {
               com.f1j.util.Value criteria;
               // Each array element is copied into critVal to be matched and then reused to
               // collect its own sum; a single criterion sums straight into oVal1.
               if(isArr) {
                  criteria = critVal.m_rwArray.getValue(iRow, iCol);
                  critVal.copy(criteria);
               } else {
                  criteria = oVal1;
               }

               critVal.checkValue(evaluator);
               // The sum starts at 0, so a criterion with no matches, or one that is not a number,
               // text or logical after checkValue, yields 0.
               criteria.setValue(0.0D);
               if(critVal.isNumber() || critVal.isText() || critVal.isLogical()) {
                  // Walks the cells of the criteria range; for each cell meeting the criterion,
                  // the cell at the same offset in the sum range is read. With criteria from row 2
                  // and sums from row 10, a match in row 5 reads row 13.
                  evaluator.m_bookIterator.init(oVal1.m_sheet, oVal1.getRow1(), oVal1.getCol1(), oVal1.getRow2(), oVal1.getCol2());
                  if(evaluator.m_bookIterator.getFirst()) {
                     evaluator.m_valueCriteria.init(critVal);

                     do {
                        if(evaluator.m_valueCriteria.meetsCriteria(evaluator.m_bookIterator.m_cell, evaluator.m_sheet.m_bLotusEvaluation)) {
                           com.f1j.ss.Cell cell = sumRange.m_sheet.getCell(sumRange.getRow1() + (evaluator.m_bookIterator.m_nRow - oVal1.getRow1()), sumRange.getCol1() + (evaluator.m_bookIterator.m_nCol - oVal1.getCol1()));
                           if(cell != null) {
                              // Numbers are added and other cell kinds ignored; an error cell
                              // makes the sum that error and ends this criterion's scan.
                              if(cell.isNumber()) {
                                 criteria.m_nNumber += cell.m_nNumber;
                              } else if(cell.isError()) {
                                 criteria.setError(cell.getError());
                                 break;
                              }
                           }
                        }
                     } while(evaluator.m_bookIterator.getNext());
                  }
               }
            }
         }

         // The array of sums becomes the result, shaped like the criteria array.
         if(isArr) {
            oVal1.makeRWArray(critVal.m_rwArray.getRowCount(), critVal.m_rwArray.getColCount());
            oVal1.m_rwArray.copy(critVal.m_rwArray);
         }
         break;
      case 49: // LINEST
      case 50: // TREND
      case 51: // LOGEST
      case 52: // GROWTH
         // All four share regression, which reads the function number to choose log fitting and
         // fitted-value output.
         regression(evaluator, aValue, nVal, nArgs, this.m_eFuncNum);
         break;
      case 270: // BETADIST
      case 272: // BETAINV
         // Numbers in order: x, alpha, beta, then an optional lower and upper bound defaulting to
         // 0 and 1.
         if(evaluator.checkNumbers(nArgs, nVal)) {
            oVal1 = aValue[nVal];
            double alpha = aValue[nVal + 1].m_nNumber;
            double beta = aValue[nVal + 2].m_nNumber;
            double lower = nArgs > 3 ? aValue[nVal + 3].m_nNumber : 0.0D;
            double upper = nArgs > 4 ? aValue[nVal + 4].m_nNumber : 1.0D;
            double x = oVal1.m_nNumber;
            // Alpha and beta must be positive and lower below upper; for case 270 x must lie
            // within the bounds, for case 272 above 0 and at most 1. Anything else gives error 6.
            if(alpha <= 0.0D || beta <= 0.0D || lower >= upper || (this.m_eFuncNum == 270 ? x < lower || x > upper : x <= 0.0D || x > 1.0D)) {
               oVal1.setError((short)6);
            } else if(this.m_eFuncNum == 270) {
               // Rescales x to 0..1 before DistributionFuncs.betai; for lower 2, upper 4 and x 3
               // the scaled value is 0.5.
               oVal1.setValue(DistributionFuncs.betai(alpha, beta, (x - lower) / (upper - lower)));
            } else {
               // Inverts betai numerically over 0..1 at x, then maps the found point back into
               // lower..upper.
               oVal1.setValue(lower + (upper - lower) * DistributionFuncs.inverse(t -> DistributionFuncs.betai(alpha, beta, t), x, 0.0D, 1.0D, false));
            }
         }
         break;
      case 317: // PROB
         // Only the limits, from the third argument on, are checked as numbers; the first two
         // arguments are left to ProbListArgsFunc. With one limit the upper equals the lower.
         if(evaluator.checkNumbers(nArgs - 2, nVal + 2)) {
            double lower = aValue[nVal + 2].m_nNumber;
            double upper = nArgs > 3 ? aValue[nVal + 3].m_nNumber : lower;
            new ProbListArgsFunc(lower, upper).evaluate(evaluator, aValue, nVal);
         } else {
            // A failed limit check copies the third argument's value into the result slot.
            aValue[nVal].copy(aValue[nVal + 2]);
         }
         break;
      default:
         // Any function number without a case gets error 8.
         evaluator.m_vals[nVal].setError((short)8);
      }

      // Makes the result slot the top of the stack, dropping the argument slots above it.
      evaluator.m_val = evaluator.m_vals[nVal];
   }

   /**
    * LINEST and LOGEST: the least squares fit of y = b + m1 x1 + ... + mk xk (of ln y for
    * LOGEST, whose result is the exponentials of the coefficients), as a row mk .. m1 b, followed,
    * when asked, by rows of the standard errors, r squared and the standard error of y, F and the
    * degrees of freedom, and the regression and residual sums of squares. TREND and GROWTH: the
    * fitted y (e to the fitted ln y) at new x values. The y take a column, a row or any shape with
    * one x for each y; several x variables stand in the columns (of a y column) or in the rows (of
    * a y row) of the known x. Without known x, the x are 1, 2, 3 ...
    */
   private static void regression(Evaluator evaluator, Value[] aValue, int nVal, int nArgs, short eFuncNum) {
      // Cases 51 and 52 fit ln y; cases 50 and 52 return fitted values instead of coefficients.
      boolean bLog = eFuncNum == 51 || eFuncNum == 52;
      boolean bTrend = eFuncNum == 50 || eFuncNum == 52;
      // The constant flag is the third argument for the coefficient cases and the fourth for the
      // fitted-value cases, which take new x third.
      int iConst = bTrend ? 3 : 2;
      Value result = aValue[nVal];
      for(int i = iConst; i < nArgs; ++i) {
         // Each trailing argument must be logical; the constant flag defaults to true and the
         // statistics flag to false.
         if(!aValue[nVal + i].checkLogicalWithDefaultValue(evaluator, i == iConst, false)) {
            evaluator.pop(nArgs, nVal);
            return;
         }
      }
      boolean bConst = nArgs <= iConst || aValue[nVal + iConst].getLogical();
      // Only the coefficient cases produce statistics, from their fourth argument.
      boolean bStats = !bTrend && nArgs > 3 && aValue[nVal + 3].getLogical();
      // A null matrix ends the case with the result slot as getMatrix left it.
      double[][] ym = TokenFuncBasic.getMatrix(evaluator, result);
      if(ym == null) {
         return;
      }
      int rows = ym.length;
      int cols = ym[0].length;
      int n = rows * cols;
      double[] y = new double[n];
      // The known y are flattened row by row; for the log cases each must be positive (else error
      // 6) and is replaced by its natural logarithm.
      for(int i = 0; i < n; ++i) {
         y[i] = ym[i / cols][i % cols];
         if(bLog) {
            if(y[i] <= 0.0D) {
               result.setError((short)6);
               return;
            }
            y[i] = Math.log(y[i]);
         }
      }
      double[][] x = regressionX(evaluator, nArgs > 1 ? aValue[nVal + 1] : null, rows, cols, result);
      if(x == null) {
         return;
      }
      // k is the number of x variables and p the number of unknowns, one more when a constant is
      // fitted.
      int k = x[0].length;
      int p = k + (bConst ? 1 : 0);
      // the normal equations, the x in columns 0 .. k-1 and the constant in column k
      double[][] a = new double[p][p];
      double[] rhs = new double[p];
      // Accumulates X'X in a and X'y in rhs. For y = 1, 2, 3 at x = 1, 2, 3 with a constant, a is
      // [[14, 6], [6, 3]] and rhs is [14, 6].
      for(int i = 0; i < n; ++i) {
         for(int r = 0; r < p; ++r) {
            double xr = r < k ? x[i][r] : 1.0D;
            rhs[r] += xr * y[i];
            for(int c = 0; c < p; ++c) {
               a[r][c] += xr * (c < k ? x[i][c] : 1.0D);
            }
         }
      }
      // A singular system, such as all x equal with a constant, gives error 6.
      double[][] inv = invert(a);
      if(inv == null) {
         result.setError((short)6);
         return;
      }
      // coef is the inverse times rhs; the example gives slope 1 and constant 0.
      double[] coef = new double[p];
      for(int r = 0; r < p; ++r) {
         for(int c = 0; c < p; ++c) {
            coef[r] += inv[r][c] * rhs[c];
         }
      }
      if(bTrend) {
         Value newX = nArgs > 2 ? aValue[nVal + 2] : null;
         double[][] nx;
         int outRows = rows;
         int outCols = cols;
         // Without new x the fit is evaluated at the known x, in the shape of the known y.
         if(newX == null || newX.isEmpty()) {
            nx = x;
         } else {
            double[][] m = TokenFuncBasic.getMatrix(evaluator, newX);
            if(m == null) {
               result.copy(newX);
               return;
            }
            // One variable accepts new x of any shape and gives output in that shape. With
            // several, a y column takes new x with k columns, one output row each, and a y row
            // takes new x with k rows, transposed so each column is a point; other shapes give
            // error 4.
            if(k == 1) {
               outRows = m.length;
               outCols = m[0].length;
               nx = new double[outRows * outCols][1];
               for(int i = 0; i < nx.length; ++i) {
                  nx[i][0] = m[i / outCols][i % outCols];
               }
            } else if(cols == 1 && m[0].length == k) {
               outRows = m.length;
               outCols = 1;
               nx = m;
            } else if(rows == 1 && m.length == k) {
               outRows = 1;
               outCols = m[0].length;
               nx = new double[outCols][k];
               for(int i = 0; i < outCols; ++i) {
                  for(int j = 0; j < k; ++j) {
                     nx[i][j] = m[j][i];
                  }
               }
            } else {
               result.setError((short)4);
               return;
            }
         }
         ValueArray out = new ValueArray();
         out.setSize(outRows, outCols);
         for(int i = 0; i < nx.length; ++i) {
            // Fitted value at each point, with e raised to it for the log cases.
            double fit = bConst ? coef[k] : 0.0D;
            for(int j = 0; j < k; ++j) {
               fit += coef[j] * nx[i][j];
            }
            out.getValue(i / outCols, i % outCols).setValue(bLog ? Math.exp(fit) : fit);
         }
         // The result becomes a writable array of the output shape holding the fits.
         result.makeRWArray(outRows, outCols).copy(out);
         return;
      }
      ValueArray out = new ValueArray();
      // The first row lists the coefficients in reverse variable order, then the constant (0 when
      // none is fitted); statistics add four more rows.
      out.setSize(bStats ? 5 : 1, k + 1);
      for(int j = 0; j <= k; ++j) {
         // The example with k = 1 gives the row 1, 0; the log cases report e raised to each
         // coefficient.
         double c = j < k ? coef[k - 1 - j] : (bConst ? coef[k] : 0.0D);
         out.getValue(0, j).setValue(bLog ? Math.exp(c) : c);
      }
      if(bStats) {
         double mean = 0.0D;
         for(int i = 0; i < n; ++i) {
            mean += y[i] / n;
         }
         double ssresid = 0.0D;
         double sstotal = 0.0D;
         for(int i = 0; i < n; ++i) {
            double fit = bConst ? coef[k] : 0.0D;
            for(int j = 0; j < k; ++j) {
               fit += coef[j] * x[i][j];
            }
            ssresid += (y[i] - fit) * (y[i] - fit);
            // With a constant the total sum of squares is taken about the mean; without one, about
            // zero.
            double d = bConst ? y[i] - mean : y[i];
            sstotal += d * d;
         }
         // Degrees of freedom are n - p; with n = p the divisions below give non-finite values,
         // which setStat turns into error 2.
         double df = n - p;
         double ssreg = sstotal - ssresid;
         double s2 = ssresid / df;
         // Rows 1 to 4 start as error 7 in every column; only the cells set below are replaced.
         for(int r = 1; r < 5; ++r) {
            for(int j = 0; j <= k; ++j) {
               out.getValue(r, j).setError((short)7);
            }
         }
         // Row 1 holds each coefficient's standard error, the square root of s2 times the
         // inverse's diagonal, in the same reversed order; without a constant its last column
         // stays error 7.
         for(int j = 0; j <= k; ++j) {
            int iCoef = j < k ? k - 1 - j : k;
            if(j < k || bConst) {
               setStat(out, 1, j, Math.sqrt(s2 * inv[iCoef][iCoef]));
            }
         }
         // Rows 2 to 4 fill the first two columns: r squared and the standard error of y, F and
         // the degrees of freedom, then the regression and residual sums of squares.
         setStat(out, 2, 0, ssreg / sstotal);
         setStat(out, 2, 1, Math.sqrt(s2));
         setStat(out, 3, 0, ssreg / k / s2);
         setStat(out, 3, 1, df);
         setStat(out, 4, 0, ssreg);
         setStat(out, 4, 1, ssresid);
      }
      result.makeRWArray(out.getRowCount(), out.getColCount()).copy(out);
   }

   // a statistic of LINEST, error 2 where it can't be computed
   private static void setStat(ValueArray out, int row, int col, double value) {
      // Cells beyond the last column of out are skipped.
      if(col < out.getColCount()) {
         if(Double.isNaN(value) || Double.isInfinite(value)) {
            out.getValue(row, col).setError((short)2);
         } else {
            out.getValue(row, col).setValue(value);
         }
      }
   }

   /**
    * The known x of a regression as one row of k values for each of the rows * cols y, or null
    * with the error in result.
    */
   private static double[][] regressionX(Evaluator evaluator, Value vx, int rows, int cols, Value result) {
      int n = rows * cols;
      // No known x means x = 1, 2, ..., n as one variable.
      if(vx == null || vx.isEmpty()) {
         double[][] x = new double[n][1];
         for(int i = 0; i < n; ++i) {
            x[i][0] = i + 1;
         }
         return x;
      }
      double[][] m = TokenFuncBasic.getMatrix(evaluator, vx);
      // A null matrix copies vx's value into the result.
      if(m == null) {
         result.copy(vx);
         return null;
      }
      double[][] x;
      // Known x of the same shape as y give one variable, flattened in the same order. A y column
      // with as many x rows uses each x column as a variable; a y row with as many x columns uses
      // each x row, transposed. y 4x1 with x 4x2 gives k = 2; other shapes give error 4.
      if(m.length == rows && m[0].length == cols) {
         x = new double[n][1];
         for(int i = 0; i < n; ++i) {
            x[i][0] = m[i / cols][i % cols];
         }
      } else if(cols == 1 && m.length == rows) {
         x = m;
      } else if(rows == 1 && m[0].length == cols) {
         x = new double[n][m.length];
         for(int i = 0; i < n; ++i) {
            for(int j = 0; j < m.length; ++j) {
               x[i][j] = m[j][i];
            }
         }
      } else {
         result.setError((short)4);
         return null;
      }
      return x;
   }

   /**
    * The inverse of a square matrix by Gauss-Jordan elimination with partial pivoting, or null for
    * a singular one. The matrix is changed.
    */
   private static double[][] invert(double[][] a) {
      int n = a.length;
      // inv starts as the identity and receives the same row operations as a.
      double[][] inv = new double[n][n];
      // scale is the largest absolute entry, so the singularity test is relative to the matrix's
      // magnitude.
      double scale = 0.0D;
      for(int i = 0; i < n; ++i) {
         inv[i][i] = 1.0D;
         for(int c = 0; c < n; ++c) {
            scale = Math.max(scale, Math.abs(a[i][c]));
         }
      }
      for(int col = 0; col < n; ++col) {
         int pivot = col;
         // Partial pivoting: the row with the largest entry in this column, from the diagonal
         // down, is swapped up.
         for(int r = col + 1; r < n; ++r) {
            if(Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
               pivot = r;
            }
         }
         // A pivot at or below 1e-13 times scale counts as singular.
         if(Math.abs(a[pivot][col]) <= 1e-13 * scale) {
            return null;
         }
         double[] t = a[pivot];
         a[pivot] = a[col];
         a[col] = t;
         t = inv[pivot];
         inv[pivot] = inv[col];
         inv[col] = t;
         double d = a[col][col];
         // Normalises the pivot row, then removes this column from every other row, so a ends as
         // the identity and inv as the inverse.
         for(int c = 0; c < n; ++c) {
            a[col][c] /= d;
            inv[col][c] /= d;
         }
         for(int r = 0; r < n; ++r) {
            if(r != col && a[r][col] != 0.0D) {
               double f = a[r][col];
               for(int c = 0; c < n; ++c) {
                  a[r][c] -= f * a[col][c];
                  inv[r][c] -= f * inv[col][c];
               }
            }
         }
      }
      return inv;
   }

   /**
    * Stores 1 + rate in the engine's shared npv function before the list evaluation of the cash
    * flows from slot nVal+1, then copies that result into slot nVal. The rate lives in the shared
    * object, so it is set right before each evaluation.
    */
   private void npv(Evaluator eva, Value[] aValue, int nVal, int nArgs) {
      Value val = aValue[nVal];
      if(val.checkNumber(eva)) {
         eva.m_calcEngine.m_npvFunc.m_nRate = 1.0D + val.m_nNumber;
         eva.evaluateListArgsFunc(eva.m_calcEngine.m_npvFunc, nArgs - 1, nVal + 1);
         aValue[nVal].copy(aValue[nVal + 1]);
      } else {
         eva.pop(nArgs, nVal);
      }

   }

   /**
    * Payment per period; a period count of 0 gives error 2. At rate 0 it is -(pv + fv) / nPer.
    */
   static void pmt(Value val, double nRate, double nPer, double nPV, Value oFv, boolean bPmtType) {
      try {
         if(nPer == 0.0D) {
            val.setError((short)2);
         } else {
            double nSum = nPV;
            double nPmt;
            if(nRate == 0.0D) {
               if(oFv != null) {
                  nSum += oFv.m_nNumber;
               }

               nPmt = -nSum / nPer;
            } else {
               double temp = 1.0D + nRate;
               if(oFv != null) {
                  nSum += oFv.m_nNumber / Math.pow(temp, nPer);
               }

               // Otherwise (pv + fv/(1+r)^n) * -r / (1 - (1+r)^-n), divided by 1 + r for
               // start-of-period payments. For r = 0.1, n = 2 and pv = 1000 this is about -576.19.
               nPmt = nSum * (-nRate / (1.0D - Math.pow(temp, -nPer)));
               if(bPmtType) {
                  nPmt /= temp;
               }
            }

            val.setValue(nPmt);
         }
      } catch (ArithmeticException ex) {
         val.setError((short)6);
      }

   }

   /**
    * Counts days between two dates on a 360-day calendar of 30-day months; day fields are adjusted
    * before counting and restored after.
    */
   static double days360(DateTime date1, DateTime date2, boolean bEurope) {
      short day1 = date1.m_nDay;
      short day2 = date2.m_nDay;
      // European rule: a 31st becomes the 30th in either date.
      if(bEurope) {
         if(date2.m_nDay == 31) {
            date2.m_nDay = 30;
         }

         if(date1.m_nDay == 31) {
            date1.m_nDay = 30;
         }
      } else {
         // US rule: the first date's last day of month (the 31st, or the 28th or 29th in February)
         // becomes the 30th; a second date on the 31st moves to the 1st of the next month when the
         // first date is before the 30th, else becomes the 30th.
         int days = 31;
         if(date1.m_nMonth == 2) {
            if(DateTime.isLeapYear(date1.m_nYear)) {
               days = 29;
            } else {
               days = 28;
            }
         }

         if(date1.m_nDay == days) {
            date1.m_nDay = 30;
         }

         if(date2.m_nDay == 31) {
            if(date1.m_nDay < 30) {
               date2.m_nDay = 1;
               ++date2.m_nMonth;
               if(date2.m_nMonth > 12) {
                  date2.m_nMonth = 1;
                  ++date2.m_nYear;
               }
            } else {
               date2.m_nDay = 30;
            }
         }
      }

      // Each date becomes 360 per year, 30 per month plus the day. Under US rules Jan 31 to Mar 1
      // 2020 gives 43229 and 43260, so 31 days.
      int n1 = (date1.m_nYear - 1900) * 360 + (date1.m_nMonth - 1) * 30 + (date1.m_nDay - 1);
      int n2 = (date2.m_nYear - 1900) * 360 + (date2.m_nMonth - 1) * 30 + (date2.m_nDay - 1);
      date1.m_nDay = day1;
      date2.m_nDay = day2;
      return (double)(n2 - n1);
   }

   /**
    * The residual the rate solver drives to zero: pv*(1+r)^n + pmt*((1+r)^n - 1)/r + fv, with pmt
    * grown by 1+r for start-of-period payments, and n*pmt + pv + fv at r = 0. For r = 0.1, n = 2,
    * pmt = -100, pv = 0 and no fv it gives -210.
    */
   private static double annuity(double rate, double nper, double pmt, double pv, Value fv, boolean bAtBeginning) throws ArithmeticException {
      double temp;
      if(rate == 0.0D) {
         temp = nper * pmt + pv;
         if(fv != null) {
            temp += fv.m_nNumber;
         }

         return temp;
      } else {
         temp = 1.0D + rate;
         if(bAtBeginning) {
            pmt *= temp;
         }

         double rate2 = Math.pow(temp, nper);
         temp = pv * rate2 + pmt * ((rate2 - 1.0D) / rate);
         if(fv != null) {
            temp += fv.m_nNumber;
         }

         return temp;
      }
   }

   /**
    * Future value as the negated balance: -(pv*(1+r)^n + pmt'*((1+r)^n - 1)/r) with pmt' =
    * pmt*(1+r) for start-of-period payments, and -(n*pmt + pv) at r = 0. For r = 0.1, n = 2 and
    * pmt = -100 it is 210.
    */
   private static void fv(Value val, double rate, double nper, double pmt, Value oPV, boolean bPmtType) {
      try {
         if(rate == 0.0D) {
            double e1 = nper * pmt;
            if(oPV != null) {
               e1 += oPV.m_nNumber;
            }

            val.setValue(-e1);
         } else {
            double e2 = 1.0D + rate;
            double e3 = Math.pow(e2, nper);
            double e4 = oPV != null?oPV.m_nNumber * e3:0.0D;
            double e5 = pmt;
            if(bPmtType) {
               e5 = pmt * e2;
            }

            val.setValue(-(e4 + e5 * ((e3 - 1.0D) / rate)));
         }
      } catch (ArithmeticException ex) {
         val.setError((short)6);
      }

   }

   /**
    * Finds the rate at which the npv of the cash flows is zero: a search outward from the guess
    * for a sign change, then bisection when one was found or secant steps when not. The result or
    * error 6 goes into slot nVal.
    */
   private void irr(Evaluator eva, Value[] aValue, int nVal, int nArgs) {
      int iLast = nVal + nArgs - 1;
      boolean isEmpty = true;

      // the cash flows must contain at least one non-zero number
      for(int iArg = nVal; iArg <= iLast && isEmpty; ++iArg) {
         Value val = aValue[iArg];
         if(val.isNumber()) {
            if(val.getNumber() != 0.0D) {
               isEmpty = false;
            }
         } else if(val.isArea()) {
            for(int nRow = val.getRow1(); nRow <= val.getRow2() && isEmpty; ++nRow) {
               for(int nCol = val.getCol1(); nCol <= val.getCol2() && isEmpty; ++nCol) {
                  com.f1j.util.Value cell = val.getSheet().getCell(nRow, nCol);
                  if(cell != null && cell.isNumber() && !cell.isZero()) {
                     isEmpty = false;
                  }
               }
            }
         } else if(val.isROArray() || val.isRWArray()) {
            ValueArray arr = val.isROArray()?val.m_roArray:val.m_rwArray;
            int rows = arr.getRowCount();
            int cols = arr.getColCount();

            for(int r1 = 0; r1 < rows && isEmpty; ++r1) {
               com.f1j.util.Value[] row = arr.getRow(r1);

               for(int c1 = 0; c1 < cols && isEmpty; ++c1) {
                  com.f1j.util.Value cell = row[c1];
                  if(cell.isNumber() && !cell.isZero()) {
                     isEmpty = false;
                  }
               }
            }
         } else {
            // Any argument that is not a number, area or array counts as having a value.
            isEmpty = false;
         }
      }

      if(isEmpty) {
         aValue[nVal].setError((short)6);
      } else {
         int nFound = 0;
         Value oRet = aValue[nVal];
         Value oGuess = aValue[nVal + 1];
         double dRate = 0.1D;
         // A second argument is the guess; 0 becomes 0.1 and a guess at or below -1 gives error 6.
         if(nArgs == 2) {
            if(!oGuess.checkNumber(eva)) {
               eva.pop(2, nVal);
               return;
            }

            dRate = oGuess.m_nNumber;
         }

         if(dRate == 0.0D) {
            dRate = 0.1D;
         } else if(dRate <= -1.0D) {
            oRet.setError((short)6);
            return;
         }

         double rate1 = dRate;
         // npv evaluates the cash flows at a rate; an exact zero returns that rate at once.
         double npv1 = eva.m_calcEngine.m_npvFunc.npv(eva, aValue, nVal, 1, rate1);
         if(Math.abs(npv1) == 0.0D) {
            oRet.setValue(rate1);
         } else {
            double rate2 = 0.0D;
            double npv2 = 0.0D;
            double rateUp = dRate;
            double rateDown = dRate;
            // The search step starts at |guess|/100 + 0.001 (0.002 for guess 0.1) and grows by
            // 1.25 each round, for at most 25 rounds on both sides.
            double step = Math.abs(dRate) / 100.0D + 0.001D;
            int bClamped = 0;

            // search outwards from the guess for a rate with the opposite sign
            for(int n = 1; n <= 25; ++n) {
               rateUp += step;
               // Rates above 100 are not tried upward.
               if(rateUp <= 100.0D) {
                  npv2 = eva.m_calcEngine.m_npvFunc.npv(eva, aValue, nVal, 1, rateUp);
                  if(Math.abs(npv2) == 0.0D) {
                     oRet.setValue(rateUp);
                     return;
                  }

                  // The first npv on the other side of zero from npv1 gives a bracket between
                  // rate1 and rate2.
                  if((npv1 < 0.0D) == (npv2 > 0.0D)) {
                     nFound = 1;
                     rate2 = rateUp;
                     break;
                  }
               }

               rateDown -= step;
               // Downward, the first rate at or below -1 is clamped once to just above -1; later
               // rates at or below -1 are skipped.
               if(rateDown <= -1.0D && bClamped == 0) {
                  rateDown = -0.99999999999999D;
                  bClamped = 1;
               }

               if(rateDown > -1.0D) {
                  npv2 = eva.m_calcEngine.m_npvFunc.npv(eva, aValue, nVal, 1, rateDown);
                  if(Math.abs(npv2) == 0.0D) {
                     oRet.setValue(rateDown);
                     return;
                  }

                  if((npv1 < 0.0D) == (npv2 > 0.0D)) {
                     nFound = 1;
                     rate2 = rateDown;
                     break;
                  }
               }

               step *= 1.25D;
            }

            // Without a bracket the secant starts from the guess alone, with rate2 equal to rate1.
            if(nFound == 0) {
               rate2 = rate1;
               npv2 = npv1;
            }

            long nIter = 0L;

            // bisection once bracketed, secant steps otherwise
            while(true) {
               if(nFound != 0) {
                  // Bracketed: halve the interval until the midpoint is within 1e-14 of rate1.
                  dRate = (rate1 + rate2) / 2.0D;
                  if(Math.abs(dRate - rate1) <= 1.0E-14D) {
                     oRet.setValue(dRate);
                     return;
                  }
               } else {
                  // Unbracketed: while both npvs are equal, rate2 is nudged by 1e-14 so the secant
                  // has a nonzero denominator; an estimate outside -1..100 ends in error 6.
                  while(npv2 == npv1 && ++nIter <= 50L) {
                     rate2 += 1.0E-14D;
                     npv2 = eva.m_calcEngine.m_npvFunc.npv(eva, aValue, nVal, 1, rate2);
                  }

                  dRate = rate2 - (rate1 - rate2) * npv2 / (npv1 - npv2);
                  if(dRate <= -1.0D || dRate > 100.0D) {
                     break;
                  }
               }

               // At most 50 iterations, counted together with the nudges, before error 6.
               if(++nIter > 50L) {
                  break;
               }

               double npv3 = eva.m_calcEngine.m_npvFunc.npv(eva, aValue, nVal, 1, dRate);
               if(Math.abs(npv3) == 0.0D) {
                  oRet.setValue(dRate);
                  return;
               }

               // If the new npv has npv1's sign the older point is dropped by moving rate2 into
               // rate1; once npv1 and the new npv differ in sign the pair brackets a root and
               // bisection takes over. The new point always becomes rate2.
               if((npv3 < 0.0D) == (npv1 < 0.0D)) {
                  rate1 = rate2;
                  npv1 = npv2;
               }

               if((npv3 < 0.0D) == (npv1 > 0.0D)) {
                  nFound = 1;
               }

               rate2 = dRate;
               npv2 = npv3;
            }

            oRet.setError((short)6);
         }
      }
   }

   /**
    * Number of periods: ln((pmt'/r - fv) / (pmt'/r + pv)) / ln(1+r) with pmt' = pmt*(1+r) for
    * start-of-period payments; at r = 0 it is -(pv + fv)/pmt, a zero payment giving error 2. For r
    * = 0.1, pmt = -100 and pv = 500 it is ln 2 / ln 1.1, about 7.27.
    */
   private static void nPer(Value val, double rate, double pmt, double nPV, Value oFv, boolean bPmtType) {
      if(rate == 0.0D) {
         if(pmt == 0.0D) {
            val.setError((short)2);
            return;
         }

         double temp = nPV;
         if(oFv != null) {
            temp += oFv.m_nNumber;
         }

         val.setValue(-temp / pmt);
      } else {
         try {
            double arg = pmt;
            double e1 = 1.0D + rate;
            if(bPmtType) {
               arg = pmt * e1;
            }

            double e2 = arg / rate;
            double num = e2;
            if(oFv != null) {
               num -= oFv.m_nNumber;
            }

            double den = e2 + nPV;
            val.setValue(Math.log(num / den) / Math.log(e1));
         } catch (ArithmeticException ex) {
            val.setError((short)6);
         }
      }

   }

   /**
    * Interest part of a period's payment: the balance after period-1 payments, from fv with the
    * full payment, times the rate. The period must be 1 to nper and nper positive, else error 6; a
    * start-of-period first payment has no interest.
    */
   private static void iPmt(Value val, double rate, double period, double nper, double nPV, Value oFv, boolean bPmtType) {
      double e1 = period - 1.0D;
      if(!(period < 1.0D) && !(nper <= 0.0D) && !(period > nper)) {
         if(bPmtType && period < 2.0D) {
            val.setValue(0.0D);
         } else {
            pmt(val, rate, nper, nPV, oFv, bPmtType);
            if(val.isNumber()) {
               double e2 = val.m_nNumber;
               // val carries the present value into fv as its oPV argument; fv reads it before
               // writing its result into val.
               val.m_nNumber = nPV;
               fv(val, rate, e1, e2, val, bPmtType);
               if(val.isNumber()) {
                  // For start-of-period payments the interest is discounted one period. For r =
                  // 0.1, n = 2, pv = 1000 and period 1 the payment is -576.19, fv gives -1000 and
                  // the interest is -100.
                  if(bPmtType) {
                     val.m_nNumber /= 1.0D + rate;
                  }

                  val.m_nNumber *= rate;
               }
            }
         }
      } else {
         val.setError((short)6);
      }

   }

   /**
    * Present value: -((pmt'*((1+r)^n - 1)/r + fv) / (1+r)^n) with pmt' as in fv, and -(n*pmt + fv)
    * at r = 0; a growth factor of 0 gives error 2.
    */
   private static void pv(Value val, double rate, double nper, double pmt, Value oFv, boolean bPmtType) {
      try {
         if(rate == 0.0D) {
            double e2 = nper * pmt;
            if(oFv != null) {
               e2 += oFv.m_nNumber;
            }

            val.setValue(-e2);
         } else {
            double e2 = 1.0D + rate;
            double e3 = Math.pow(e2, nper);
            if(e3 != 0.0D) {
               double e4 = pmt;
               if(bPmtType) {
                  e4 = pmt * e2;
               }

               double ret = e4 * (e3 - 1.0D) / rate;
               if(oFv != null) {
                  ret += oFv.m_nNumber;
               }

               val.setValue(-(ret / e3));
            } else {
               val.setError((short)2);
            }
         }
      } catch (ArithmeticException ex) {
         val.setError((short)6);
      }

   }

   /**
    * Principal part as the full payment minus the interest part; in the iPmt example -576.19 -
    * (-100) = -476.19.
    */
   private static void pPmt(Value val, double rate, double Per, double nPer, double nPV, Value oFv, boolean bPmtType) {
      iPmt(val, rate, Per, nPer, nPV, oFv, bPmtType);
      if(val.isNumber()) {
         double val2 = val.m_nNumber;
         pmt(val, rate, nPer, nPV, oFv, bPmtType);
         if(val.isNumber()) {
            val.m_nNumber -= val2;
         }
      }

   }

   /**
    * Declining-balance depreciation between two possibly fractional periods at rate factor/life,
    * capped at cost minus salvage, with an optional switch to straight line. Negative cost or
    * salvage, a factor or life not above 0, or periods out of order or past the life give error 6.
    */
   private static void vdb(Value val, double cost, double salvage, double nLife, double startPeriod, double endPeriod, double nFactor, boolean bSLN) {
      if(!(cost < 0.0D) && !(salvage < 0.0D) && !(nFactor <= 0.0D) && !(nLife <= 0.0D) && !(startPeriod < 0.0D) && !(startPeriod > endPeriod) && !(endPeriod > nLife)) {
         try {
            double rate = nFactor / nLife;
            double switchPeriod = 0.0D;
            double origEnd = 0.0D;
            if(!bSLN) {
               // find the period where straight-line depreciation takes over
               if(nFactor <= 1.0D) {
                  switchPeriod = 0.0D;
               } else {
                  // The first switch candidate; for life 10 and factor 2 it is floor(10 - 5) + 1 =
                  // 6.
                  switchPeriod = com.f1j.math.Math.floor(nLife - nLife / nFactor) + 1.0D;
               }

               if(switchPeriod < endPeriod) {
                  if(salvage > 0.0D) {
                     double salvRatio = salvage / cost;
                     double growth = 1.0D + nFactor / (nLife - nFactor);

                     // With salvage, the switch moves on while the declining rate still exceeds
                     // the straight-line rate on the remaining value; reaching the end period
                     // means no switch.
                     for(double e3 = Math.pow(growth, switchPeriod); rate > 1.0D / (nLife - switchPeriod) * (1.0D - salvRatio * e3); e3 *= growth) {
                        ++switchPeriod;
                        if(switchPeriod >= endPeriod) {
                           bSLN = true;
                           break;
                        }
                     }
                  }

                  // Otherwise the declining part ends at the switch and the original end is kept
                  // for the straight-line part.
                  if(!bSLN) {
                     origEnd = endPeriod;
                     endPeriod = switchPeriod;
                     if(startPeriod > switchPeriod) {
                        switchPeriod = startPeriod;
                     }
                  }
               } else {
                  bSLN = true;
               }
            }

            double floorEnd = com.f1j.math.Math.floor(endPeriod);
            // Depreciation through t periods is cost*(1 - (1 - rate)^t), interpolated linearly
            // between whole periods. For cost 1000, rate 0.2 and t = 2.5 it is 360 at 2 and 488 at
            // 3, so 424.
            double depEnd = cost * (1.0D - Math.pow(1.0D - rate, floorEnd));
            if(floorEnd != endPeriod) {
               depEnd += (cost * (1.0D - Math.pow(1.0D - rate, floorEnd + 1.0D)) - depEnd) * (endPeriod - floorEnd);
            }

            if(endPeriod > startPeriod) {
               double floorStart = com.f1j.math.Math.floor(startPeriod);
               double depStart = cost * (1.0D - Math.pow(1.0D - rate, floorStart));
               if(floorStart != startPeriod) {
                  depStart += (cost * (1.0D - Math.pow(1.0D - rate, floorStart + 1.0D)) - depStart) * (startPeriod - floorStart);
               }

               // Both ends are capped at the depreciable amount, cost minus salvage, and their
               // difference is the declining-balance part.
               cost -= salvage;
               if(depStart > cost) {
                  depStart = cost;
               }

               if(depEnd > cost) {
                  depEnd = cost;
               }

               val.m_nNumber = depEnd - depStart;
            } else {
               val.m_nNumber = 0.0D;
            }

            if(!bSLN) {
               // The straight-line part spreads the remaining value over the rest of the life,
               // scaled by the periods from the switch to the original end, and is added only when
               // positive.
               double sln = (origEnd - switchPeriod) / (nLife - endPeriod) * (cost - depEnd - salvage);
               if(sln > 0.0D) {
                  val.m_nNumber += sln;
               }
            }
         } catch (ArithmeticException ex) {
            val.setError((short)6);
         }

      } else {
         val.setError((short)6);
      }
   }

   /**
    * Picks a cell, row or column from a reference or array by 1-based row and column, with an
    * optional area number for multi-area regions; the result or error 3 or 4 goes into slot nVal.
    */
   private void index(Evaluator eva, Value[] aValue, int nVal, int nArgs) {
      Value v = aValue[nVal];
      int nRows = -1;
      int nCols = -1;
      int nArea = 1;
      boolean bHasAreaParam = false;
      Region r;
      if(nArgs == 4) {
         if(!aValue[nVal + 3].checkIntWithDefaultValue(eva, 1)) {
            eva.pop(nArgs, nVal);
            return;
         }

         // An area number below 1 gives error 3 unless the slot already holds an error.
         nArea = (int)aValue[nVal + 3].m_nNumber;
         if(nArea < 1) {
            if(!v.isError()) {
               v.setError((short)3);
            }

            eva.pop(nArgs, nVal);
            return;
         }

         bHasAreaParam = true;
      }

      if(v.isRegion()) {
         r = v.m_region;
         SheetImpl sheet = r.m_sheet;
         if(nArea > r.getAreaCount()) {
            if(!v.isError()) {
               v.setError((short)4);
            }

            eva.pop(nArgs, nVal);
            return;
         }

         // A region is reduced to the chosen area; a plain reference accepts only area 1.
         v.setRange(sheet, r.getArea(nArea - 1));
      } else if(nArea > 1) {
         if(!v.isError()) {
            v.setError((short)4);
         }

         eva.pop(nArgs, nVal);
         return;
      }

      boolean bArea = v.isArea();
      // The first argument must be a reference, or an array when no area number is given; else
      // error 3.
      if(!v.isRef() && (bHasAreaParam || !v.isEitherArray())) {
         if(!v.isError()) {
            v.setError((short)3);
         }

         eva.pop(nArgs, nVal);
         return;
      }

      int nRow1 = 0;
      int nRow2 = 0;
      int nCol1 = 0;
      int nCol2 = 0;
      ValueArray arr = null;
      if(v.isEitherArray()) {
         // Array input is worked on as a writable array so rows and columns can be moved in place.
         v.checkRWArray();
         arr = v.getRWArray();
      }

      if(v.isRef()) {
         nRow1 = nRow2 = v.getRow1();
         nCol1 = nCol2 = v.getCol1();
         if(bArea) {
            nRow2 = v.getRow2();
            nCol2 = v.getCol2();
         }
      } else {
         nRow1 = 0;
         nCol1 = 0;
         nRow2 = arr.getRowCount() - 1;
         nCol2 = arr.getColCount() - 1;
      }

      if(nArgs >= 2) {
         Value vRow = aValue[nVal + 1];
         // a single row with one index argument treats it as the column index
         if(nArgs == 2 && nRow2 == nRow1) {
            // The index is copied into the slot after it and the row slot emptied, so the rest
            // sees no row index and a column index.
            vRow.m_next.copy(vRow);
            vRow.setEmpty();
            nArgs = 3;
         }

         if(!vRow.isEmpty()) {
            if(!vRow.checkInt(eva)) {
               eva.pop(nArgs, nVal);
               return;
            }

            nRows = (int)vRow.m_nNumber;
            // Negative indexes give error 3 and indexes past the size error 4; an empty index on a
            // dimension one wide means 1.
            if(nRows < 0) {
               v.setError((short)3);
               eva.pop(nArgs, nVal);
               return;
            }
         } else if(nRow2 == nRow1) {
            nRows = 1;
         }

         if(nArgs >= 3) {
            Value vCol = aValue[nVal + 2];
            if(!vCol.isEmpty()) {
               if(!vCol.checkInt(eva)) {
                  eva.pop(nArgs, nVal);
                  return;
               }

               nCols = (int)vCol.m_nNumber;
               if(nCols < 0) {
                  v.setError((short)3);
                  eva.pop(nArgs, nVal);
                  return;
               }

               if(nCols > nCol2 + 1 - nCol1) {
                  v.setError((short)4);
                  eva.pop(nArgs, nVal);
                  return;
               }
            } else if(nCol2 == nCol1) {
               nCols = 1;
            }

            if(nRows > nRow2 + 1 - nRow1) {
               v.setError((short)4);
               eva.pop(nArgs, nVal);
               return;
            }
         }

         if(nArgs == 2 && nRows > nRow2 + 1 - nRow1) {
            v.setError((short)4);
            eva.pop(nArgs, nVal);
            return;
         }

         // In an array formula used as a value, a zero index is taken as 1.
         if(eva.isArrayFormula() && this.isValueOperand(eva)) {
            if(nRows == 0) {
               nRows = 1;
            }

            if(nCols == 0) {
               nCols = 1;
            }
         }

         // For references both indexes give a cell, only a row index that whole row and only a
         // column index that whole column. A block from row 1, column 1 (0-based) with row 2 and
         // column 3 gives the cell at row 2, column 3.
         if(!v.isEitherArray()) {
            if(nRows > 0) {
               if(nCols > 0) {
                  v.setCell(v.m_sheet, nRow1 + nRows - 1, nCol1 + nCols - 1);
               } else {
                  v.setRange(v.m_sheet, nRow1 + nRows - 1, nCol1, nRow1 + nRows - 1, nCol2);
               }
            } else if(nCols > 0) {
               v.setRange(v.m_sheet, nRow1, nCol1 + nCols - 1, nRow2, nCol1 + nCols - 1);
            }
         } else if(nRows > 0) {
            if(nCols > 0) {
               v.copy(arr.getValue(nRows - 1, nCols - 1));
            } else {
               com.f1j.util.Value[] row0 = arr.m_rows[0];
               com.f1j.util.Value[] rowN = arr.m_rows[nRows - 1];
               int i = arr.getColCount();

               while(i-- > 0) {
                  com.f1j.util.Value tmp = row0[i];
                  row0[i] = rowN[i];
                  rowN[i] = tmp;
               }

               arr.setSize(1, arr.getColCount());
            }
         } else if(nCols > 0) {
            // A whole column is swapped into column 0 of each row and the array is cut to one
            // column as the loop proceeds.
            for(int iRow = arr.getRowCount(); iRow-- > 0; arr.setSize(arr.getRowCount(), 1)) {
               com.f1j.util.Value tmp = arr.m_rows[iRow][0];
               arr.m_rows[iRow][0] = arr.m_rows[iRow][nCols - 1];
               arr.m_rows[iRow][nCols - 1] = tmp;
            }
         }
      }

   }

   /**
    * Searches vLook's row or column for oVal and writes into oValret the matching cell of vRet,
    * its value for arrays, or the 1-based position when bRetIndex is set. nType -1 and 1 are
    * binary searches, 0 exact, 2 wildcard; nBool 0 searches down rows, 1 across columns, 2 the
    * longer side. No match gives error 7, or 3 in Lotus evaluation.
    */
   private static void lookup(Evaluator eva, SheetImpl lookSheet, Value oValret, Value oVal, Value vLook, int nLookRow1, int nLookCol1, int nLookRow2, int nLookCol2, SheetImpl retSheet, Value vRet, int nRetRow1, int nRetCol1, int nRetRow2, int nRetCol2, short nType, short nBool, int nColIndexOffs, boolean bRetIndex) {
      // The first column and row are kept because the binary search moves the bounds.
      int nParm3Col = nLookCol1;
      int nParm2Row = nLookRow1;
      boolean bLookIsArr = vLook.isEitherArray();
      // Automatic orientation searches rows when the width is not greater than the height, so a
      // 3x3 range searches rows.
      boolean bRows = nBool == 0?true:(nBool == 1?false:nLookCol2 - nLookCol1 <= nLookRow2 - nLookRow1);
      boolean bWildcard = nType == 2;
      boolean bLotus = eva.m_sheet.m_bLotusEvaluation;
      int nErr = bLotus?3:7;
      int iArrRow = nLookRow1;
      int iArrCol = nLookCol1;
      // sign -1 inverts each comparison, so the search records cells not below oVal instead of not
      // above it.
      byte sign = (byte)(nType == -1?-1:1);
      StringParser parEnd = null;
      StringParser clip = null;
      if(nType == 2) {
         // Two string parsers are borrowed from the group for wildcard matching and released at
         // the end.
         parEnd = eva.m_calcEngine.m_group.getStringParser();
         clip = eva.m_calcEngine.m_group.getStringParser();
      }

      Row row = null;
      ValueArray valueArr = null;
      com.f1j.util.Value[] arrVector = null;
      if(bLookIsArr) {
         valueArr = vLook.getEitherArray();
         // A search across columns reads only the first row, so it is fetched once.
         if(!bRows) {
            arrVector = valueArr.getRow(iArrRow);
         }
      } else {
         // For sheets the bounds are clipped to the rows present and, for a search across columns,
         // to that row's columns; a missing row leaves no columns to search.
         if(nLookRow2 >= lookSheet.getRowCount()) {
            nLookRow2 = lookSheet.getRowCount() - 1;
         }

         if(!bRows) {
            row = lookSheet.getRow(iArrRow);
            if(row == null) {
               nLookCol2 = -1;
            } else if(nLookCol2 >= row.getColCount()) {
               nLookCol2 = row.getColCount() - 1;
            }
         }
      }

      int colResult = -1;
      int retRow = -1;
      short bInType = (short)oVal.m_eType;
      // Exact matching holds for type 0, and in Lotus evaluation when the lookup value has type
      // code 2.
      boolean bExact = nType == 0 || bInType == 2 && bLotus;
      boolean bBinary = !bExact && (nType == -1 || nType == 1);
      // An empty lookup value, or a logical one in Lotus evaluation, is retyped to type code 1
      // before comparing.
      if(oVal.isEmpty() || bLotus && oVal.isLogical()) {
         bInType = 1;
         oVal.setType(bInType);
      }

      if(nLookRow1 <= nLookRow2 && nLookCol1 <= nLookCol2) {
         // Binary search starts from the middle of the range.
         if(bBinary) {
            if(bRows) {
               iArrRow = (nLookRow1 + nLookRow2) / 2;
            } else {
               iArrCol = (nLookCol1 + nLookCol2) / 2;
            }
         }

         while(true) {
            com.f1j.util.Value vTmp = null;
            if(bLookIsArr) {
               if(bRows) {
                  arrVector = valueArr.getRow(iArrRow);
               }

               vTmp = arrVector[iArrCol];
            } else if(bBinary) {
               // skip cells that are empty or of another type, first forwards then backwards
               int iStart;
               if(bRows) {
                  iStart = iArrRow;

                  while(iArrRow <= nLookRow2) {
                     if((row = lookSheet.getUncheckedRow(iArrRow)) != null && iArrCol < row.getColCount() && (vTmp = row.m_cells[iArrCol]) != null && !vTmp.isEmpty() && oVal.getType() == vTmp.getType()) {
                        break;
                     }

                     vTmp = null;
                     ++iArrRow;
                  }

                  // If nothing usable lies from the midpoint to the end, the scan goes back from
                  // the midpoint to the start; vTmp still null then ends the search.
                  if(iArrRow >= nLookRow2 && vTmp == null) {
                     for(iArrRow = iStart; iArrRow >= nLookRow1; --iArrRow) {
                        if((row = lookSheet.getUncheckedRow(iArrRow)) != null && iArrCol < row.getColCount() && (vTmp = row.m_cells[iArrCol]) != null && !vTmp.isEmpty() && oVal.getType() == vTmp.getType()) {
                           break;
                        }

                        vTmp = null;
                     }
                  }
               } else {
                  iStart = iArrCol;

                  while(iArrCol <= nLookCol2) {
                     if((vTmp = row.m_cells[iArrCol]) != null && !vTmp.isEmpty() && oVal.getType() == vTmp.getType()) {
                        break;
                     }

                     vTmp = null;
                     ++iArrCol;
                  }

                  if(iArrCol >= nLookCol2 && vTmp == null) {
                     for(iArrCol = iStart; iArrCol >= nLookCol1; --iArrCol) {
                        if((vTmp = row.m_cells[iArrCol]) != null && !vTmp.isEmpty() && oVal.getType() == vTmp.getType()) {
                           break;
                        }

                        vTmp = null;
                     }
                  }
               }
            } else {
               // Linear searches treat missing rows and cells as the evaluator's empty value.
               if(bRows) {
                  if((row = lookSheet.getUncheckedRow(iArrRow)) == null || iArrCol >= row.getColCount() || (vTmp = row.m_cells[iArrCol]) == null) {
                     vTmp = eva.m_empty;
                  }
               } else if((vTmp = row.m_cells[iArrCol]) == null) {
                  vTmp = eva.m_empty;
               }
            }

            if(vTmp == null) {
               break;
            }

            if(bWildcard) {
               // A wildcard search takes the first text cell that strMatch accepts.
               if(vTmp.isText() && strMatch(parEnd.init(oVal.m_text), clip.init(vTmp.m_text))) {
                  retRow = iArrRow;
                  colResult = iArrCol;
                  break;
               }
            } else {
               short vTmpType = vTmp.getType();
               int iCmp;
               if(!bExact) {
                  assert bBinary;

                  assert !vTmp.isEmpty();

                  // Compares oVal with the cell under the sign; in Lotus evaluation a type-1
                  // lookup value ranks above any type-2 cell.
                  iCmp = (bLotus && bInType == 1 && vTmpType == 2?1:oVal.compare(vTmp, eva)) * sign;
                  // When oVal is not below the cell, the cell may be recorded and the search moves
                  // right of it, otherwise left. On ascending 1, 2, 4, 5 looking for 3: index 1
                  // (value 2) is recorded, index 2 (value 4) is too large, and the search ends on
                  // index 1.
                  if(iCmp >= 0) {
                     boolean bMatch;
                     if(iCmp == 0) {
                        // Equal values count only when both or neither have type code 2; a smaller
                        // cell must share the type, or be type 2 for a type-1 lookup value.
                        bMatch = (bInType == 2) == (vTmpType == 2);
                     } else {
                        bMatch = bInType == vTmpType || bInType == 1 && vTmpType == 2;
                     }

                     if(bMatch) {
                        retRow = iArrRow;
                        colResult = iArrCol;
                     }

                     if(bRows) {
                        nLookRow1 = iArrRow + 1;
                     } else {
                        nLookCol1 = iArrCol + 1;
                     }
                  } else if(bRows) {
                     nLookRow2 = iArrRow - 1;
                  } else {
                     nLookCol2 = iArrCol - 1;
                  }

                  if(bRows) {
                     if(nLookRow1 > nLookRow2) {
                        break;
                     }

                     iArrRow = (nLookRow1 + nLookRow2) / 2;
                     continue;
                  }

                  if(nLookCol1 <= nLookCol2) {
                     iArrCol = (nLookCol1 + nLookCol2) / 2;
                     continue;
                  }
                  break;
               }

               // Exact match: same type and equal comparison, or for type code 2 in Lotus
               // evaluation identical characters.
               if(bInType == vTmpType && (!bLotus || bInType != 2?oVal.compare(vTmp, eva) == 0:oVal.m_text.equalsCharBuffer(vTmp.m_text))) {
                  retRow = iArrRow;
                  colResult = iArrCol;
                  break;
               }
            }

            assert !bBinary;

            // A linear search moves on until the end of the range.
            if(bRows) {
               if(++iArrRow > nLookRow2) {
                  break;
               }
            } else if(++iArrCol > nLookCol2) {
               break;
            }
         }
      }

      // Returns the borrowed parsers to the group.
      if(parEnd != null) {
         eva.m_calcEngine.m_group.release(clip);
         eva.m_calcEngine.m_group.release(parEnd);
      }

      if(retRow >= 0) {
         int nIndex;
         if(bRows) {
            // A range result without an offset takes the match's position in the result range, in
            // its last column for a row search or last row otherwise. An offset, or an array
            // result, selects that column or row of the result at the match's index; without an
            // offset the last one is used.
            if(nColIndexOffs < 0 && !vRet.isEitherArray()) {
               nIndex = retRow - nParm2Row;
               retRow = nRetRow1 + nIndex;
               colResult = nRetCol1 + (colResult - nParm3Col) + (nRetCol2 - nRetCol1);
            } else {
               if(nColIndexOffs < 0) {
                  nColIndexOffs = nRetCol2 - nRetCol1;
               }

               colResult = nRetCol1 + nColIndexOffs;
               nIndex = retRow - nRetRow1;
            }
         } else if(nColIndexOffs < 0 && !vRet.isEitherArray()) {
            nIndex = colResult - nParm3Col;
            retRow = nRetRow1 + (retRow - nParm2Row) + (nRetRow2 - nRetRow1);
            colResult = nRetCol1 + nIndex;
         } else {
            if(nColIndexOffs < 0) {
               nColIndexOffs = nRetRow2 - nRetRow1;
            }

            retRow = nRetRow1 + nColIndexOffs;
            nIndex = colResult - nRetCol1;
         }

         // The result position must lie within the column and row limits; only then is the error
         // cleared.
         if(colResult >= 0 && colResult <= 32767 && retRow >= 0 && retRow <= 1073741823) {
            if(bRetIndex) {
               oValret.setValue(nIndex + 1);
            } else if(vRet.isEitherArray()) {
               oValret.copy(vRet.getEitherArray().getValue(retRow, colResult));
            } else {
               oValret.setCell(retSheet, retRow, colResult);
            }

            nErr = 0;
         }
      }

      if(nErr != 0) {
         oValret.setError((short)nErr);
      }

   }

   /**
    * The function number evaluate switches on, copied from the Func.
    */
   private final short m_eFuncNum;
   /**
    * Names for the nType values lookup takes, -1 to 2, followed by names for its nBool orientation
    * values 0 to 2.
    */
   private static final short eLookupSmallest = -1;
   private static final short eLookupExact = 0;
   private static final short eLookupLargest = 1;
   private static final short eLookupWildcards = 2;
   private static final short eLookupVertical = 0;
   private static final short eLookupHorizontal = 1;
   private static final short eLookupAutomatic = 2;
}
