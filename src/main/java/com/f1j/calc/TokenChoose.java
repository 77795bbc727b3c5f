/*
 * Drives a CHOOSE in a compiled formula. It holds one target token per choice, plus the inherited
 * m_goto that jumps past all of them. In the normal case it pops an integer index and jumps to
 * that choice, or records error 3 and jumps past. In array mode the current value holds an array
 * of indexes: it marks each one in a bit set, pushes a zero for every unselected choice before the
 * first selected one, and jumps there. The TokenGoto after each choice then visits the remaining
 * selected choices and calls finishSpecialChoose to combine their results.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.ValueArray;

public class TokenChoose extends TokenGoto {
   public Token[] m_tokens;
   short m_eSpecial;

   /**
    * The choice array is copied, so the clone's slots can be replaced independently, but the
    * target tokens themselves are shared.
    */
   public Token clone(CopyInfo info) {
      TokenChoose choose = new TokenChoose();
      choose.m_goto = this.m_goto;
      int length = this.m_tokens.length;
      choose.m_tokens = new Token[length];

      for(int i = 0; i < length; ++i) {
         choose.m_tokens[i] = this.m_tokens[i];
      }

      choose.m_eSpecial = this.m_eSpecial;
      return choose;
   }

   public void evaluate(Evaluator evaluator) throws InterruptedException {
      special: {
         if (this.m_eSpecial != TokenGoto.eSpecialNormal) {
            assert this.m_eSpecial == TokenGoto.eSpecialChooseArray;

            Value val = evaluator.m_val;
            val.checkRWArray();
            ValueArray array = val.m_rwArray;
            // the text buffer serves as a bit set of the choices selected anywhere in the index array
            CharBuffer selected = val.m_text;
            if (selected == null) {
               selected = val.m_text = new CharBuffer();
            }

            // One extra bit is allocated so that indexes 1..length can be set directly.
            selected.allocBits(this.m_tokens.length + 1);
            int row = array.getRowCount();

            while(row-- > 0) {
               com.f1j.util.Value[] values = array.getRow(row);
               int col = array.getColCount();

               while(col-- > 0) {
                  com.f1j.util.Value value = values[col];
                  // A non-numeric index, such as an error, is copied into val. The break then runs
                  // the normal path below on that value instead of on an index array.
                  if (!value.checkNumber(evaluator.m_calcEngine.m_group)) {
                     val.copy(value);
                     break special;
                  }

                  int index = (int)value.m_nNumber;
                  // An index of 0, or above the choice count (for example 4 with three choices),
                  // gives error 3 for the whole result.
                  if (index <= 0 || index > this.m_tokens.length) {
                     val.setError((short)3);
                     break special;
                  }

                  selected.setBit(index, true);
               }
            }

            int index;
            // Each skipped choice gets a zero placeholder, so choice k's result ends up k slots
            // above val, which finishSpecialChoose relies on. For example, with indexes {2, 3},
            // choice 1 gets a zero and evaluation starts at choice 2.
            for(index = 1; !selected.getBit(index); ++index) {
               evaluator.getPreIncVal().setZero();
            }

            // The TokenGoto after each choice finds the bit set and the remaining targets through
            // this link.
            val.m_tokenChoose = this;
            evaluator.m_calcToken = this.m_tokens[index - 1];
            return;
         }
      }

      Value postDecVal = evaluator.getPostDecVal();
      // If the integer check fails, or the index is out of range (error 3), the value is restored
      // with incVal and control jumps past every choice.
      if (postDecVal.checkInt(evaluator)) {
         int index = (int)postDecVal.m_nNumber;
         if (index > 0 && index <= this.m_tokens.length) {
            evaluator.m_calcToken = this.m_tokens[index - 1];
            return;
         }

         postDecVal.setError((short)3);
      }

      evaluator.m_calcToken = this.m_goto;
      evaluator.incVal();
   }

   /**
    * Every slot equal to token is replaced, not only the first.
    */
   public void replaceToken(Token token, Token replacement) {
      super.replaceToken(token, replacement);
      if (this.m_tokens != null) {
         int length = this.m_tokens.length;

         while(length-- > 0) {
            if (this.m_tokens[length] == token) {
               this.m_tokens[length] = replacement;
            }
         }
      }

   }

   public void write(PostfixPtr ptr) {
      ptr.putToken(this.getToken());
      ptr.putByte(4);
      int length = this.m_tokens.length;
      ptr.putWord(length);

      for(int i = 0; i < length; ++i) {
         // The i-th target uses offset (i+1)*2, e.g. 2, 4, 6 for three choices. The end jump uses
         // (length+1)*2.
         ptr.addGoto(this.m_tokens[i], (i + 1) * 2);
      }

      ptr.addGoto(this.m_goto, (length + 1) * 2);
   }
}
