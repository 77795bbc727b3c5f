/*
 * Acts as the unconditional jump of a compiled formula's linked token list, and as the marker that
 * ends each branch of an array IF or array CHOOSE. m_eSpecial selects the mode: zero is a plain
 * jump to m_goto. Other values below eSpecialIfArray carry a CHOOSE choice number as their
 * absolute value. The IfArrayAfter values end an array IF branch. In these modes evaluate first
 * merges the branch results on the value stack through finishSpecialIf or finishSpecialChoose,
 * unless it has to go on to another choice or to the false branch. TokenIf and TokenChoose extend
 * it and prepare the state those finishers read.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.ValueArray;

public class TokenGoto extends Token {
   Token m_goto;
   short m_eSpecial;
   /**
    * Values 32001..32004 are array IF states and 32005 is array CHOOSE; any other nonzero value is
    * a choice number.
    */
   static short eSpecialNormal = 0;
   static short eSpecialIfArray = 32001;
   static short eSpecialIfArrayAfterTrue = 32002;
   static short eSpecialIfArrayAfterTrueNoFalse = 32003;
   static short eSpecialIfArrayAfterFalse = 32004;
   static short eSpecialChooseArray = 32005;

   public Token clone(CopyInfo info) {
      TokenGoto tg = new TokenGoto();
      tg.m_goto = this.m_goto;
      tg.m_eSpecial = this.m_eSpecial;
      return tg;
   }

   public void evaluate(Evaluator evaluator) throws InterruptedException {
      if (this.m_eSpecial != eSpecialNormal) {
         if (this.m_eSpecial < eSpecialIfArray) {
            // after a choice of an array CHOOSE: go on with the next selected choice, or combine the results
            int choice = this.m_eSpecial;
            if (choice < 0) {
               choice = -choice;
            }

            // The choose value sits choice slots below the top, one slot for each placeholder or
            // result pushed since; after choice 2 it is at m_nVal - 2.
            Value chooseVal = evaluator.m_vals[evaluator.m_val.m_nVal - choice];
            TokenChoose choose = chooseVal.m_tokenChoose;

            assert chooseVal.isRWArray();

            assert chooseVal.m_text != null;

            assert choose != null;

            // The test compares the old choice before incrementing, so with three choices a stop
            // after choice 1 checks 2 and then 3. Unselected choices get a zero so each keeps its
            // slot, and once the last is passed the results are combined.
            while(choice++ != choose.m_tokens.length) {
               if (chooseVal.m_text.getBit(choice)) {
                  evaluator.m_calcToken = choose.m_tokens[choice - 1];
                  return;
               }

               evaluator.getPreIncVal().setZero();
            }

            this.finishSpecialChoose(evaluator, chooseVal);
         } else if (this.m_eSpecial <= eSpecialIfArrayAfterTrueNoFalse) {
            assert this.m_eSpecial == eSpecialIfArrayAfterTrueNoFalse || this.m_eSpecial == eSpecialIfArrayAfterTrue;

            // After the true branch, if any condition cell was false, control continues into the
            // false-branch tokens instead of finishing here. Without a false branch the merge gets
            // null for it.
            if (this.m_eSpecial == eSpecialIfArrayAfterTrue && evaluator.m_val.m_prev.specialIsAnyFalse()) {
               evaluator.m_calcToken = this.m_next;
               return;
            }

            this.finishSpecialIf(evaluator, evaluator.m_val.m_prev, evaluator.m_val, null);
         } else {
            assert this.m_eSpecial == eSpecialIfArrayAfterFalse;

            // The stack holds condition, true result and false result, linked from the top through
            // m_prev.
            Value falseVal = evaluator.m_val;
            Value trueVal = falseVal.m_prev;
            Value condVal = trueVal.m_prev;
            this.finishSpecialIf(evaluator, condVal, trueVal, falseVal);
         }
      }

      // Every mode that does not return early ends by jumping to m_goto.
      evaluator.m_calcToken = this.m_goto;
   }

   /**
    * Merges an array IF into condVal, which becomes the evaluator's current value. A single-cell
    * condition selects a whole branch and copies its array. A larger condition selects per cell: a
    * one-row or one-column branch is repeated along that side, error 7 is used where the branch is
    * smaller, and false where there is no false branch.
    */
   public void finishSpecialIf(Evaluator evaluator, Value condVal, Value trueVal, Value falseVal) {
      assert condVal.isROArray();

      ValueArray condArray = condVal.m_roArray;
      int rowCount = condArray.getRowCount();
      int colCount = condArray.getColCount();
      if (rowCount <= 1 && colCount <= 1) {
         Value source = null;
         com.f1j.util.Value cond = condArray.getValue(0, 0);
         // A condition that is neither logical nor numeric sets its own error, or error 3, on the
         // true-branch value, which is then copied as the result.
         if (!cond.isLogical() && !cond.isNumber()) {
            source = trueVal;
         } else if (cond.getLogical()) {
            source = trueVal;
         } else {
            source = falseVal;
         }

         if (!cond.isLogical() && !cond.isNumber()) {
            if (cond.isError()) {
               source.setError(cond.getError());
            } else {
               source.setError((short)3);
            }
         }

         if (source != null) {
            source.checkROArray();
            ValueArray sourceArray = source.m_roArray;
            rowCount = sourceArray.getRowCount();
            colCount = sourceArray.getColCount();
            condVal.makeRWArray(rowCount, colCount);
            ValueArray resultArray = condVal.m_rwArray;

            while(rowCount-- > 0) {
               com.f1j.util.Value[] resultRow = resultArray.getRow(rowCount);
               com.f1j.util.Value[] sourceRow = sourceArray.getRow(rowCount);

               for(int col = colCount; col-- > 0; resultRow[col].copy(sourceRow[col])) {
               }
            }
         } else {
            // Reached only when the condition is false and there is no false branch.
            condVal.setValue(false);
         }
      } else {
         // the true branch's array is reused for the result, each cell picking its branch
         trueVal.checkRWArray();
         ValueArray resultArray = trueVal.m_rwArray;
         int trueRows = resultArray.getRowCount();
         int trueCols = resultArray.getColCount();
         int falseRows = 0;
         int falseCols = 0;
         ValueArray falseArray = null;
         if (falseVal != null) {
            falseVal.checkROArray();
            falseArray = falseVal.m_roArray;
            falseRows = falseArray.getRowCount();
            falseCols = falseArray.getColCount();
         }

         resultArray.setSize(rowCount, colCount);

         // Rows and columns run downward, so row 0 and column 0, which a one-row or one-column
         // true branch is repeated from, are read before being overwritten. For example, a 3x1
         // condition with a 1x1 true branch copies cell (0,0) into rows 1 and 2 where the
         // condition is true. A 2-row true branch against a 3-row condition gives error 7 in row
         // 2.
         while(rowCount-- > 0) {
            com.f1j.util.Value[] condRow = condArray.getRow(rowCount);
            com.f1j.util.Value[] resultRow = resultArray.getRow(rowCount);

            for(int col = colCount; col-- > 0; ) {
               com.f1j.util.Value cond = condRow[col];
               com.f1j.util.Value result = resultRow[col];
               if (!cond.isLogical() && !cond.isNumber()) {
                  if (cond.isError()) {
                     result.setError(cond.getError());
                  } else {
                     result.setError((short)3);
                  }
                  continue;
               } else if (cond.getLogical()) {
                  if (rowCount < trueRows && col < trueCols) {
                     continue;
                  }

                  if (rowCount >= trueRows && trueRows != 1 || col >= trueCols && trueCols != 1) {
                     result.setError((short)7);
                     continue;
                  }

                  result.copy(resultArray.getValue(trueRows == 1 ? 0 : rowCount, trueCols == 1 ? 0 : col));
                  continue;
               } else if (falseVal == null) {
                  result.setValue(false);
                  continue;
               }

               if (rowCount >= falseRows || col >= falseCols) {
                  if (rowCount >= falseRows && falseRows != 1 || col >= falseCols && falseCols != 1) {
                     result.setError((short)7);
                     continue;
                  }

                  result.copy(falseArray.getValue(falseRows == 1 ? 0 : rowCount, falseCols == 1 ? 0 : col));
                  continue;
               }

               result.copy(falseArray.getValue(rowCount, col));
            }
         }

         // The arrays are swapped, not copied: condVal takes the combined array, and trueVal takes
         // condVal's former writable array.
         trueVal.m_rwArray = condVal.m_rwArray;
         trueVal.m_eType = 0;
         condVal.m_rwArray = resultArray;
         condVal.m_eType = 10;
      }

      // The merged result now stands in the condition's place as the current value.
      evaluator.m_val = condVal;
   }

   /**
    * Replaces the index array in val with the chosen results, where choice k's result sits at
    * m_nVal + k. A single index copies the whole chosen array. Otherwise each cell takes the
    * matching cell of its choice: a one-row or one-column result is repeated, and error 7 is used
    * where the result is too small.
    */
   public void finishSpecialChoose(Evaluator evaluator, Value val) {
      assert val.isRWArray();

      ValueArray array = val.m_rwArray;
      int rowCount = array.getRowCount();
      int colCount = array.getColCount();
      TokenChoose choose = val.m_tokenChoose;
      // Cleared so the combined value no longer points at the choose token.
      val.m_tokenChoose = null;
      if (rowCount <= 1 && colCount <= 1) {
         com.f1j.util.Value index = array.getValue(0, 0);

         assert index.isNumber();

         int choice = (int)index.m_nNumber;

         assert choice > 0 && choice <= choose.m_tokens.length;

         Value chosen = evaluator.m_vals[val.m_nVal + choice];
         chosen.checkROArray();
         ValueArray chosenArray = chosen.m_roArray;
         int chosenRows = chosenArray.getRowCount();
         int chosenCols = chosenArray.getColCount();
         array.setSize(chosenRows, chosenCols);

         while(chosenRows-- > 0) {
            com.f1j.util.Value[] row = array.getRow(chosenRows);
            com.f1j.util.Value[] chosenRow = chosenArray.getRow(chosenRows);

            for(int col = chosenCols; col-- > 0; row[col].copy(chosenRow[col])) {
            }
         }
      } else {
         int row = rowCount;

         while(row-- > 0) {
            com.f1j.util.Value[] values = array.getRow(row);

            for(int col = colCount; col-- > 0; ) {
               com.f1j.util.Value value = values[col];

               assert value.isNumber();

               int choice = (int)value.m_nNumber;

               assert choice > 0 && choice <= choose.m_tokens.length;

               Value chosen = evaluator.m_vals[val.m_nVal + choice];
               chosen.checkROArray();
               ValueArray chosenArray = chosen.m_roArray;
               int chosenRows = chosenArray.getRowCount();
               int chosenCols = chosenArray.getColCount();
               // For example, cell (2,1) choosing a 1x3 result reads (0,1), while choosing a 2x2
               // result gives error 7.
               int chosenRow = chosenRows != 1 ? row : 0;
               int chosenCol = chosenCols != 1 ? col : 0;
               if (chosenRow >= chosenRows || chosenCol >= chosenCols) {
                  value.setError((short)7);
                  continue;
               }

               value.copy(chosenArray.getValue(chosenRow, chosenCol));
            }
         }
      }

      evaluator.m_val = val;
   }

   public void replaceToken(Token token, Token replacement) {
      super.replaceToken(token, replacement);
      if (this.m_goto == token) {
         this.m_goto = replacement;
      }

   }

   /**
    * TokenIf and TokenChoose declare no constructor of their own, so they share token code 25.
    */
   public TokenGoto() {
      super((short)25, 0);
   }

   public void write(PostfixPtr ptr) {
      ptr.putToken(this.getToken());
      ptr.putByte(8);
      ptr.addGoto(this.m_goto, -1);
   }
}
