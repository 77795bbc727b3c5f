/*
 * Runs the following token once per element when any of its arguments is a multi-cell range or an
 * array, and gathers the results into an array value. The arguments are the top m_iArgCount values
 * on the evaluator's value stack, and they are saved first. The result takes the largest row count
 * and the largest column count among them. The following token is then re-evaluated with the
 * evaluator's iterator indexes set to each position, and the evaluator's flags and indexes are put
 * back afterwards.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.ValueArray;

public class TokenArrayIterator extends Token {
   @Override
   public Token clone(CopyInfo ci) {
      // Only the argument count is carried over; the token code and attributes are always 0.
      return new TokenArrayIterator(m_iArgCount);
   }

   public TokenArrayIterator(int argCount) {
      super((short) 0, 0);
      m_iArgCount = argCount;
   }

   @Override
   public void evaluate(Evaluator evaluator) throws InterruptedException {
      Value[] vals = evaluator.m_vals;
      Value[] saveVals = evaluator.m_saveVals;
      int argCount = m_iArgCount;
      short nSaveVal = evaluator.m_val.m_nVal;
      // The arguments end at the stack top m_nVal: with m_nVal 5 and three arguments, firstArg is
      // 3 and they sit at 3, 4 and 5.
      int firstArg = evaluator.m_val.m_nVal - (argCount -1 );
      boolean hasAnArray = false;
      boolean evaluateAsArray;
      int curRows = 1, curCols = 1;
      int rowCount = 1, colCount = 1;

      // The next token leaves its result in the first argument's slot, which this reference keeps
      // hold of.
      Value arrayResultVal = vals[firstArg];

      for (int iarg = 0; iarg < argCount; iarg++) {
         // Saved copies are needed because evaluating the next token overwrites the argument
         // slots.
         Value savedArg = saveVals[iarg];
         savedArg.copy(vals[firstArg + iarg]);

         switch(savedArg.getType()) {
         case 6 : { // range
            // A one-cell range does not count as an array, so a lone single cell leaves the result
            // scalar.
            curRows = savedArg.m_nRow2-savedArg.m_nRow1+1;
            curCols = savedArg.m_nCol2-savedArg.m_nCol1+1;
            if (curRows > 1 || curCols > 1) {
               hasAnArray = true;
               // The two dimensions are maxima taken separately: a 3x1 range with a 1x2 array
               // gives a 3x2 result.
               if (curRows > rowCount) {
                  rowCount = curRows;
               }
               if (curCols > colCount) {
                  colCount = curCols;
               }
            }
            break;
         }
         case 9 :
         case 10 : { // arrays
            hasAnArray = true;
            ValueArray array = savedArg.getEitherArray();
            curRows = array.getRowCount();
            curCols = array.getColCount();
            if (curRows > rowCount) {
               rowCount = curRows;
            }
            if (curCols > colCount) {
               colCount = curCols;
            }
            break;
         }
         default:
            break;
         }
      }

      evaluateAsArray = hasAnArray;
      if (evaluateAsArray) {
         // this must be in a formula because all interesting arrays must be in a formula.
         assert evaluator.m_calcCell != null;
         assert evaluator.m_calcCell.m_formula != null;

         boolean bSaveUseArrayIndexes = evaluator.m_bUseArrayIteratorIndexes;
         // With iterator indexes on and look-ahead off, the argument fetches read the element at
         // the current row and column.
         evaluator.m_bUseArrayIteratorIndexes = true;

         boolean bSaveLookAheadWhenCalcing = evaluator.m_bLookAheadWhenCalcing;
         evaluator.m_bLookAheadWhenCalcing = false;

         int saveRowIndex = evaluator.m_iArrayIteratorRowIndex;
         int saveColIndex = evaluator.m_iArrayIteratorColIndex;
         evaluator.m_resultArray.setSize(rowCount, colCount);
         for (int irow = 0; irow < rowCount; irow++) {
            evaluator.m_iArrayIteratorRowIndex = irow;
            for (int icol = 0; icol < colCount; icol++) {
               evaluator.m_iArrayIteratorColIndex = icol;
               // make sure all the tokens are up-to-date for the current values...
               if (irow != 0 || icol != 0) { // can skip this when we haven't advanced a step...
                  // reset argument AND result value Values before re-evaluating the tokens.
                  for (int iarg = 0; iarg < argCount; iarg++) {
                     vals[firstArg + iarg].copy(saveVals[iarg]);
                  }
                  evaluator.m_val = vals[nSaveVal];
               }
               evaluator.m_calcToken = m_next;
               m_next.evaluate(evaluator);
               // The following token must advance the cursor by exactly one token.
               assert (evaluator.m_calcToken == m_next.m_next);
               arrayResultVal.checkValue(evaluator);

               // Each element's result is copied into evaluator.m_resultArray, which is why that
               // array's contents are copied out at the end.
               com.f1j.util.Value repVal = evaluator.m_resultArray.getValue(irow, icol);
               repVal.copy(arrayResultVal);
            }
         }
         evaluator.m_bLookAheadWhenCalcing = bSaveLookAheadWhenCalcing;
         evaluator.m_bUseArrayIteratorIndexes = bSaveUseArrayIndexes;
         evaluator.m_iArrayIteratorRowIndex = saveRowIndex;
         evaluator.m_iArrayIteratorColIndex = saveColIndex;

         assert (evaluator.m_val == evaluator.m_vals[firstArg]);

         // The first argument's slot becomes the array result: makeRWArray gives it an array that
         // then receives the collected values.
         ValueArray resultArray = arrayResultVal.makeRWArray();
         resultArray.copy(evaluator.m_resultArray);
      } else {
         // When no argument is an array, the next token runs once, as usual.
         evaluator.m_calcToken = m_next;
         m_next.evaluate(evaluator);
      }
   }

   @Override
   public void write(PostfixPtr ptr) {
      // this token writes nothing
   }

   /**
    * The number of operands consumed by the following token, counted back from the stack top.
    */
   int m_iArgCount;
}
