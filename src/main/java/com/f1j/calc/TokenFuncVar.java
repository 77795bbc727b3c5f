/*
 * Calls a function with an argument count fixed when the formula was built and stored in one byte.
 * The count is passed to the function on evaluation, and it is compared, hashed and written
 * alongside the function. The next token is set only after the function returns, so any change the
 * function made to m_calcToken is replaced.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.ss.CopyInfo;

public class TokenFuncVar extends Token {
   public Func m_func;
   public byte m_bArgCount;

   public Token clone(CopyInfo info) {
      return new TokenFuncVar(this.m_func, this.m_bArgCount, this.getToken(), this.getAttributes());
   }

   public boolean equals(Token token) {
      if (!super.equals(token)) {
         return false;
      } else {
         TokenFuncVar var = (TokenFuncVar)token;
         return this.m_func == var.m_func && this.m_bArgCount == var.m_bArgCount;
      }
   }

   public void evaluate(Evaluator evaluator) throws InterruptedException {
      this.m_func.evaluate(evaluator, this.m_bArgCount);
      evaluator.m_calcToken = this.m_next;
   }

   int getArgCount() {
      return this.m_bArgCount;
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
      formula.addHash(this.m_bArgCount);
   }

   /**
    * The count is narrowed to a byte; the assert catches counts outside -128..127 that would not
    * survive the narrowing.
    */
   public TokenFuncVar(Func func, int argCount, short token, int attributes) {
      super(token, attributes);
      this.m_func = func;
      this.m_bArgCount = (byte)argCount;

      assert this.m_bArgCount == argCount;

   }

   public void unparse(Unparser unparser) {
      unparser.m_iBuf = this.m_func.unparse(unparser, this.m_bArgCount, unparser.m_iBuf);
   }

   public void write(PostfixPtr ptr) {
      short funcNum = this.m_func.getFuncNum();
      // When m_bBiff8 is false, function 70 with more than one argument is flagged as unsupported
      // but is still written.
      if (!ptr.m_bBiff8) {
         switch(funcNum) {
         case 70:
            if (this.m_bArgCount > 1) {
               ptr.m_bHadUnsupportedFeature = true;
            }
         }
      }

      ptr.putOperandToken(this.getToken());
      // The layout is the token code, the argument-count byte, and then the function-number word.
      ptr.putByte(this.m_bArgCount);
      ptr.putWord(funcNum);
   }

   public String toString() {
      // As in TokenFunc, the name is appended only when assertions are enabled.
      final IndirectValue result = new IndirectValue(super.toString());

      assert new Debug.AssertBlock() {
         protected void run() {
            result.set(TokenFuncVar.super.toString() + '[' + new String(TokenFuncVar.this.m_func.m_nameUS) + ']');
         }
      }.result();

      return (String)result.get();
   }
}
