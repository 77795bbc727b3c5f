/*
 * Calls a function whose argument count is its fixed m_nMinArgs. Evaluation moves to the next
 * token before calling the function, so any change the function makes to m_calcToken stands.
 * Equality compares the function by identity, while hashing and writing use its function number.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.ss.CopyInfo;

public class TokenFunc extends Token {
   public Func m_func;

   public Token clone(CopyInfo info) {
      return new TokenFunc(this.m_func, this.getToken(), this.getAttributes());
   }

   public boolean equals(Token token) {
      if (!super.equals(token)) {
         return false;
      } else {
         TokenFunc func = (TokenFunc)token;
         return this.m_func == func.m_func;
      }
   }

   public void evaluate(Evaluator evaluator) {
      // Set before the call, so a function that redirects m_calcToken is not overwritten.
      evaluator.m_calcToken = this.m_next;
      this.m_func.evaluate(evaluator);
   }

   int getArgCount() {
      return this.m_func.m_nMinArgs;
   }

   public int getFormulaFlags() {
      return super.getFormulaFlags() | this.m_func.getFormulaFlags();
   }

   public Func getFunc() {
      return this.m_func;
   }

   public int getWriteFlags() {
      return this.m_func.getWriteFlags();
   }

   public int getWriteDeleteFlags() {
      return this.m_func.getWriteDeleteFlags();
   }

   public void hashCode(Formula formula) {
      super.hashCode(formula);
      formula.addHash(this.m_func.getFuncNum());
   }

   public TokenFunc(Func func, short token, int attributes) {
      super(token, attributes);
      this.m_func = func;
   }

   public void unparse(Unparser unparser) {
      unparser.m_iBuf = this.m_func.unparse(unparser, this.m_func.m_nMinArgs, unparser.m_iBuf);
   }

   public void write(PostfixPtr ptr) {
      ptr.putOperandToken(this.getToken());
      // The token code is followed by the function number as a word.
      ptr.putWord(this.m_func.getFuncNum());
   }

   /**
    * The function name is added only when assertions are enabled, because the block runs inside an
    * assert; otherwise the superclass text is returned.
    */
   public String toString() {
      final IndirectValue result = new IndirectValue(super.toString());

      assert new Debug.AssertBlock() {
         protected void run() {
            result.set(TokenFunc.super.toString() + '[' + new String(TokenFunc.this.m_func.m_nameUS) + ']');
         }
      }.result();

      return (String)result.get();
   }
}
