/*
 * Holds a constant array operand of a formula as a ValueArray. Evaluation places the array itself
 * into the evaluator's next value slot, and unparse renders it as braced text using the unparser's
 * separators. write emits the token followed by zero padding, while the array contents go into a
 * second postfix buffer that trails the formula.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.ValueArray;

public class TokenArray extends Token {
   @Override
   public int getFormulaFlags() {
      return super.getFormulaFlags() | 0x40000;
   }

   @Override
   public Token clone(CopyInfo ci) {
      // Passes bCopy false, so the clone shares this token's ValueArray.
      return new TokenArray(m_array, false, getToken(), getAttributes());
   }

   @Override
   public boolean equals(Token token) {
      if (!super.equals(token)) {
         return false;
      }
      TokenArray tA = (TokenArray) token;
      return m_array.equals(tA.m_array);
   }

   @Override
   public void evaluate(Evaluator evaluator) {
      evaluator.m_calcToken = m_next;

      Value val = evaluator.getPreIncVal();

      // The stored array is handed over without being copied.
      val.m_roArray = m_array;
      val.m_eType = 9; // array value
   }

   @Override
   public void hashCode(Formula formula) {
      super.hashCode(formula);
      // Only the dimensions are hashed, as their sum, so a 2x3 array and a 3x2 array add the same
      // hash.
      formula.addHash(m_array.getColCount() + m_array.getRowCount());
   }

   public TokenArray(ValueArray array, boolean bCopy, short ptg, int opters) {
      super(ptg, opters);
      m_array = array;
      // With bCopy set, the token owns a private copy, and later changes to the caller's array do
      // not reach it.
      if (bCopy) {
         m_array = new ValueArray();
         m_array.copy(array);
      }
   }

   @Override
   public void unparse(Unparser up) {
      CharBuffer buf = up.m_bufs[++up.m_iBuf];

      buf.init('{');

      // Each loop emits an element before testing its bound, so element (0,0) is always requested.
      // A 2x2 array comes out as {a,b;c,d}, with the unparser's column and row separators in place
      // of the comma and semicolon.
      for (int irow = 0; ; ++irow) {
         for (int icol = 0; ; ++icol) {
            com.f1j.util.Value v = m_array.getValue(irow, icol);
            boolean isStr = v.isText();

            if (isStr) {
               buf.append('"');
            }

            if (isStr) {
               if (v.m_text != null) {
                  for (char c : v.m_text.getChars()) {
                     // Embedded quotes are doubled, so the text a"b is written as "a""b". Null
                     // text gives an empty "".
                     if (c == '"') {
                        buf.append('"');
                     }

                     buf.append(c);
                  }
               }
            } else {
               v.appendValue(buf, up.m_calcEngine.m_group, up.m_bli);
            }

            if (isStr) {
               buf.append('"');
            }

            if (icol + 1 < m_array.getColCount()) {
               buf.append(up.m_chArrayColSep);
            } else {
               break;
            }
         }

         if (irow + 1 < m_array.getRowCount()) {
            buf.append(up.m_chArrayRowSep);
         } else {
            break;
         }
      }

      buf.append('}');
   }

   @Override
   public  void write(PostfixPtr ptr) {
      int ptg = this.getToken();

      // Token 0x20 is written as 0x60; any other token is written unchanged.
      if (ptg == 0x20) {
         ptr.putOperandToken(0x60);
      } else {
         ptr.putOperandToken(ptg);
      }

      ptr.putZeros(7);

      // The trailing buffer is created once per ptr, starting at 128 bytes with the same BIFF8
      // flag, and each later array is appended to it.
      if (ptr.m_arrayPostfix == null) {
// these arrays are put following the formula
         ptr.m_arrayPostfix = new PostfixPtr(new byte[128]);
         ptr.m_arrayPostfix.m_bBiff8 = ptr.m_bBiff8;
      }

      
      ptr.m_arrayPostfix.putArray(m_array);
   }

   public ValueArray m_array;
}
