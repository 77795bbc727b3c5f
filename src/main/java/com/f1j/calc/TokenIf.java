/*
 * Carries out an IF in a compiled formula: m_next starts the true branch and m_goto is the other
 * jump target. In normal mode it pops the condition and branches on it. In array mode it scans the
 * condition array and records on the value whether any cell is true or false. It then enters the
 * true branch if any cell is true, otherwise it jumps to m_goto. TokenGoto's after-branch modes
 * later merge the results.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.ValueArray;

public class TokenIf extends TokenGoto {
   boolean m_bSingleArg;

   public Token clone(CopyInfo info) {
      TokenIf ti = new TokenIf();
      ti.m_goto = this.m_goto;
      ti.m_eSpecial = this.m_eSpecial;
      ti.m_bSingleArg = this.m_bSingleArg;
      return ti;
   }

   public void evaluate(Evaluator evaluator) throws InterruptedException {
      if (this.m_eSpecial != eSpecialNormal) {
         assert this.m_eSpecial == eSpecialIfArray;

         Value val = evaluator.m_val;
         val.checkROArray();
         ValueArray array = val.m_roArray;
         boolean anyTrue = false;
         boolean anyFalse = false;
         int row = array.getRowCount();

         while(row-- > 0) {
            com.f1j.util.Value[] values = array.getRow(row);
            int col = array.getColCount();

            while(col-- > 0) {
               com.f1j.util.Value value = values[col];
               // Cells that are neither logical nor numeric count as neither true nor false.
               if (value.isLogical() || value.checkNumber(evaluator.m_calcEngine.m_group)) {
                  if (value.getLogical()) {
                     anyTrue = true;
                  } else {
                     anyFalse = true;
                  }
               }
            }
         }

         val.setSpecialIsAnyTrueFalse(anyTrue, anyFalse);
         if (anyTrue) {
            evaluator.m_calcToken = this.m_next;
         } else {
            evaluator.m_calcToken = this.m_goto;
            if (!this.m_bSingleArg) {
               // When the true branch is skipped, a zero takes its stack slot so a following false
               // result lands above it; with m_bSingleArg nothing is pushed.
               evaluator.getPreIncVal().setZero();
            }
         }
      } else {
         Value postDecVal = evaluator.getPostDecVal();
         // A condition that cannot be made logical skips both branches, and the popped value is
         // restored with incVal.
         if (!postDecVal.isLogical() && !postDecVal.checkLogical(evaluator, false)) {
            evaluator.incVal();

            // find the last token of the true branch to skip both branches
            Token token;
            for(token = this.m_next; token.m_next != this.m_goto; token = token.m_next) {
            }

            // When the true branch ends in a jump, its target lies beyond the false branch;
            // otherwise m_goto is used.
            evaluator.m_calcToken = token instanceof TokenGoto ? ((TokenGoto)token).m_goto : this.m_goto;
         } else if (postDecVal.getLogical()) {
            evaluator.m_calcToken = this.m_next;
         } else {
            // With m_bSingleArg, the popped false condition is restored with incVal before the
            // jump.
            if (this.m_bSingleArg) {
               evaluator.incVal();
            }

            evaluator.m_calcToken = this.m_goto;
         }
      }

   }

   public void write(PostfixPtr ptr) {
      ptr.putToken(this.getToken());
      ptr.putByte(2);
      Token target = this.m_goto;
      // For m_bSingleArg the written jump targets the last token of the true branch instead of
      // m_goto.
      if (this.m_bSingleArg) {
         target = this.m_next;

         while(target.m_next != this.m_goto) {
            target = target.m_next;
         }
      }

      ptr.addGoto(target, 0);
   }
}
