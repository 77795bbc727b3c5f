/*
 * Marks the start of the token list an array formula shares over the rectangle from (m_iRow1,
 * m_iCol1) to (m_iRow2, m_iCol2). On evaluate, look or unparse it asserts that the current offset
 * lies inside the rectangle. It then resets that offset to the rectangle's top-left corner, and
 * evaluate and look also step to the next token. It writes its rectangle only when the pointer's
 * m_bF17 flag is set. Depending on an engine setting, it compares either by identity or by its
 * four bounds.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;

public class TokenArrayStart extends Token {
   public int m_iRow1;
   public short m_iCol1;
   public int m_iRow2;
   public short m_iCol2;

   public TokenArrayStart() {
      super((short)1, 0);
   }

   /**
    * When the engine asks for identity only, two starts with the same bounds are still unequal.
    * Otherwise the superclass check must pass before the cast and the comparison of all four
    * bounds.
    */
   public boolean equals(Token token) {
      if (CalcEngine.isTokenArrayStartEqualityIdentyOnly()) {
         return this == token;
      } else if (!super.equals(token)) {
         return false;
      } else {
         TokenArrayStart start = (TokenArrayStart)token;
         return this.m_iRow1 == start.m_iRow1 && this.m_iCol1 == start.m_iCol1 && this.m_iRow2 == start.m_iRow2 && this.m_iCol2 == start.m_iCol2;
      }
   }

   public void evaluate(Evaluator evaluator) {
      assert evaluator.m_iRelativeRowOffset >= this.m_iRow1 && evaluator.m_iRelativeRowOffset <= this.m_iRow2;

      assert evaluator.m_iRelativeColOffset >= this.m_iCol1 && evaluator.m_iRelativeColOffset <= this.m_iCol2;

      // Tokens after this one then work relative to the top-left cell. For example, an offset of
      // (5, 3) inside rows 2..6 and columns 1..4 becomes (2, 1).
      evaluator.m_calcToken = this.m_next;
      evaluator.m_iRelativeRowOffset = this.m_iRow1;
      evaluator.m_iRelativeColOffset = this.m_iCol1;
   }

   public void look(Evaluator evaluator) {
      assert evaluator.m_iRelativeRowOffset >= this.m_iRow1 && evaluator.m_iRelativeRowOffset <= this.m_iRow2;

      assert evaluator.m_iRelativeColOffset >= this.m_iCol1 && evaluator.m_iRelativeColOffset <= this.m_iCol2;

      evaluator.m_lookToken = this.m_next;
      evaluator.m_iRelativeRowOffset = this.m_iRow1;
      evaluator.m_iRelativeColOffset = this.m_iCol1;
   }

   public void unparse(Unparser unparser) {
      assert unparser.m_iRow >= this.m_iRow1 && unparser.m_iRow <= this.m_iRow2;

      assert unparser.m_iCol >= this.m_iCol1 && unparser.m_iCol <= this.m_iCol2;

      unparser.m_iRow = this.m_iRow1;
      unparser.m_iCol = this.m_iCol1;
   }

   public int getFormulaFlags() {
      return 8;
   }

   public void write(PostfixPtr ptr) {
      // Without m_bF17 the token writes nothing at all.
      if (ptr.m_bF17) {
         ptr.putToken((short)1);
         ptr.putRef(this.m_iRow1, this.m_iCol1, this.m_iRow2, this.m_iCol2, true, true, true, true, 0, (short)0);
      }
   }

   /**
    * Only the four bounds are copied; info is not consulted.
    */
   public Token clone(CopyInfo info) {
      TokenArrayStart start = new TokenArrayStart();
      start.m_iRow1 = this.m_iRow1;
      start.m_iCol1 = this.m_iCol1;
      start.m_iRow2 = this.m_iRow2;
      start.m_iCol2 = this.m_iCol2;
      return start;
   }

   public int getCol1() {
      return this.m_iCol1;
   }

   public int getCol2() {
      return this.m_iCol2;
   }

   public int getRow1() {
      return this.m_iRow1;
   }

   public int getRow2() {
      return this.m_iRow2;
   }

   /**
    * Columns are narrowed to short, so a value outside that range wraps.
    */
   void setCol1(int col) {
      this.m_iCol1 = (short)col;
   }

   void setCol2(int col) {
      this.m_iCol2 = (short)col;
   }

   void setRow1(int row) {
      this.m_iRow1 = row;
   }

   void setRow2(int row) {
      this.m_iRow2 = row;
   }

   public void fixup(CalcEngine engine) {
      engine.fixup(this);
   }

   /**
    * A copy within the group is always reported as needed, and info must not be the null copy
    * info.
    */
   public boolean needsCopyWithinGroup(CopyInfo info) {
      assert !info.isNullCopyInfo();

      return true;
   }

}
