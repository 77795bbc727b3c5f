/*
 * Represents an area reference on another sheet or span of sheets: the sheet range comes from the
 * inherited ExternSheet, and the corners are stored as in TokenArea. Evaluation and look-ahead
 * first resolve the external sheet's book and its first and last sheet indexes. A missing book or
 * a negative index ends the work early. When both indexes match, the area is handled on that one
 * sheet; otherwise it becomes a three-dimensional range from sup1 to sup2. fixup hands every
 * instance to the calc engine without a filter.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.Helpers;
import com.f1j.ss.SheetImpl;
import com.f1j.util.CharBuffer;

public class TokenArea3d extends Token3d {
   @Override
   public Token clone(CopyInfo ci) {
      return new TokenArea3d(copyExternSheet(ci), m_iRow1, m_iCol1, m_iRow2, m_iCol2,
            m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative,
            getToken(), getAttributes());
   }

   @Override
   public boolean equals(Token token) {
      if (!super.equals(token)) {
         return false;
      }
      TokenArea3d tA = (TokenArea3d) token;
      return m_iRow1 == tA.m_iRow1 && m_iCol1 == tA.m_iCol1 && m_iRow2 == tA.m_iRow2
            && m_iCol2 == tA.m_iCol2 && m_bRow1Relative == tA.m_bRow1Relative
            && m_bCol1Relative == tA.m_bCol1Relative && m_bRow2Relative == tA.m_bRow2Relative
            && m_bCol2Relative == tA.m_bCol2Relative;
   }

   @Override
   public void evaluate(Evaluator evaluator) throws InterruptedException {
      int r1, c1, r2, c2;
      short sup1, sup2;
      BookImpl book;

      // The cursor is advanced before the early return below, so an unresolved sheet does not stop
      // calculation from moving on to the next token.
      evaluator.m_calcToken = m_next;

      sup1 = this.m_externSheet.m_iSupSheet1;
      sup2 = this.m_externSheet.m_iSupSheet2;
      book = this.m_externSheet.m_supBook.m_book;

      // An extern sheet with no book, or with a negative sheet index, yields error code 4 in the
      // value slot the evaluator hands out, instead of a range.
      if (book == null || sup1 < 0 || sup2 < 0) {
         evaluator.getPreIncVal().setError((short) 4);
         return;
      }

      // Uses the same 30-bit row and 15-bit column wrapping as TokenArea: a relative row 2 with
      // offset -3 resolves to 1073741823.
      r1 = this.m_bRow1Relative ? this.m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : this.m_iRow1;
      c1 = this.m_bCol1Relative ? this.m_iCol1 + evaluator.m_iRelativeColOffset & 0x7FFF : this.m_iCol1;
      r2 = this.m_bRow2Relative ? this.m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : this.m_iRow2;
      c2 = this.m_bCol2Relative ? this.m_iCol2 + evaluator.m_iRelativeColOffset & 0x7FFF : this.m_iCol2;
      // Equal indexes mean a single sheet, which is looked up in the book. A span such as sheets 1
      // to 3 goes to pushRange3d together with the book.
      if (sup1 == sup2) {
         SheetImpl sheet = book.getSheetImpl(sup1);

         if (this.isValueOperand(evaluator)) {
            evaluator.getArea3dV(sheet, r1, c1, r2, c2);
         } else {
            evaluator.pushRange(sheet, r1, c1, r2, c2);
         }
      } else {
         evaluator.pushRange3d(book, sup1, r1, c1, sup2, r2, c2);
      }
   }

   @Override
   public void fixup(CalcEngine fixer) {
      // Unlike TokenArea, there is no data-extension exemption: every 3-D area is passed to the
      // engine.
      fixer.fixup(this);
   }

   @Override
   public int getFormulaFlags() {
      // 128: all parts relative, 64: none relative, 192: mixed
      int refAttr = (m_bRow1Relative & m_bCol1Relative &
                     m_bRow2Relative & m_bCol2Relative) ? 128 :
                  !(m_bRow1Relative | m_bCol1Relative | m_bRow2Relative | m_bCol2Relative)
                  ? 64 : 192;
      // Uses 64, 128 and 192 where TokenArea uses 16, 32 and 48; mixed is again the OR of the
      // other two values.
      return super.getFormulaFlags() | refAttr;
   }

   @Override
   public void hashCode(Formula formula) {
      // Adds the four coordinates on top of the base hash and leaves out the relative flags.
      super.hashCode(formula);
      formula.addHash(m_iCol1);
      formula.addHash(m_iCol2);
      formula.addHash(m_iRow1);
      formula.addHash(m_iRow2);
   }

   @Override
   public void look(Evaluator evaluator) throws InterruptedException {
      int r1, c1, r2, c2;
      short sup1, sup2;
      BookImpl book;

      // After advancing m_lookToken, look returns quietly on an unresolved sheet without setting
      // an error.
      evaluator.m_lookToken = m_next;

      sup1 = this.m_externSheet.m_iSupSheet1;
      sup2 = this.m_externSheet.m_iSupSheet2;
      book = this.m_externSheet.m_supBook.m_book;

      if (book == null || sup1 < 0 || sup2 < 0) {
         return;
      }

      r1 = this.m_bRow1Relative ? this.m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : this.m_iRow1;
      c1 = this.m_bCol1Relative ? this.m_iCol1 + evaluator.m_iRelativeColOffset & 0x7FFF : this.m_iCol1;
      r2 = this.m_bRow2Relative ? this.m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : this.m_iRow2;
      c2 = this.m_bCol2Relative ? this.m_iCol2 + evaluator.m_iRelativeColOffset & 0x7FFF : this.m_iCol2;

      if (sup1 == sup2) {
         SheetImpl sheet = book.getSheetImpl(sup1);

         if (this.isValueOperand(evaluator)) {
            evaluator.checkArea3dV(sheet, r1, c1, r2, c2);
         } else {
            evaluator.checkRange(sheet, r1, c1, r2, c2);
         }
      } else {
         evaluator.checkRange3d(book, sup1, r1, c1, sup2, r2, c2);
      }
   }

   public TokenArea3d(ExternSheet externSheet, int r1, int c1, int r2, int c2,
               boolean bRow1Relative, boolean bCol1Relative, boolean bRow2Relative, boolean bCol2Relative,
               short ptg, int opters) {
      super(externSheet, ptg, opters);
      m_iRow1 = r1;
      m_iCol1 = (short)c1;
      m_iRow2 = r2;
      m_iCol2 = (short)c2;
      m_bRow1Relative = bRow1Relative;
      m_bCol1Relative = bCol1Relative;
      m_bRow2Relative = bRow2Relative;
      m_bCol2Relative = bCol2Relative;
   }

   @Override
   protected void unparseLastPart(Unparser up) {
      // Resolves relative corners against the unparser's row and column, using the same masks as
      // evaluate.
      int r1 = m_bRow1Relative ? m_iRow1 + up.getRow() & 0x3FFFFFFF : m_iRow1;
      int c1 = m_bCol1Relative ? m_iCol1 + up.getCol() & 0x7FFF : m_iCol1;
      int r2 = m_bRow2Relative ? m_iRow2 + up.getRow() & 0x3FFFFFFF : m_iRow2;
      int c2 = m_bCol2Relative ? m_iCol2 + up.getCol() & 0x7FFF : m_iCol2;

      // Uses the current buffer without advancing m_iBuf, unlike TokenArea.unparse, so the area
      // text goes into the slot that is in use when this method is called.
      CharBuffer buf = up.m_bufs[up.m_iBuf];

      Helpers.formatArea(r1, c1, r2, c2, !m_bRow1Relative, !m_bCol1Relative,
         !m_bRow2Relative, !m_bCol2Relative, true, buf);
   }

   @Override
   public  void write(PostfixPtr ptr) {
      // The base class writes its part first, and the corners follow it.
      super.write(ptr);

      // putRef receives -3 when ptr.m_bBiff8 is set and -15 otherwise, with 61 as its last
      // argument.
      ptr.putRef(m_iRow1, m_iCol1, m_iRow2, m_iCol2,
         m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative,
         ptr.m_bBiff8 ? -3 : -15,
         (short) 61);
   }

   @Override
   protected BookImpl getBook() {
      // May return null; evaluate and look both check for that before using the book.
      return this.m_externSheet.m_supBook.m_book;
   }

   @Override
//-------- Get ---------------------------------------------------------
   public int getCol1() {
      return m_iCol1;
   }

   @Override
   public int getCol2() {
      return m_iCol2;
   }

   @Override
   public int getRow1() {
      return m_iRow1;
   }

   @Override
   public int getRow2() {
      return m_iRow2;
   }

   @Override
   protected ExternSheet getExternSheet() {
      return m_externSheet;
   }

   @Override
   protected boolean isArea() {
      return true;
   }

   @Override
   public boolean isCol1Relative() {
      return m_bCol1Relative;
   }

   @Override
   public boolean isCol2Relative() {
      return m_bCol2Relative;
   }

   @Override
   public boolean isReference() {
      return true;
   }

   @Override
   public boolean isAreaToken() {
      return true;
   }

   @Override
   public boolean isRow1Relative() {
      return m_bRow1Relative;
   }

   @Override
   public boolean isRow2Relative() {
      return m_bRow2Relative;
   }


//------- Set ----------------------------------------------
   @Override
   protected void setCol1(int c) {
      m_iCol1 = (short)c;
   }

   @Override
   protected void setCol2(int c) {
      m_iCol2 = (short)c;
   }

   @Override
   protected void setRow1(int r) {
      m_iRow1 = r;
   }

   @Override
   protected void setRow2(int r) {
      m_iRow2 = r;
   }

   @Override
   protected void setExternSheet(ExternSheet externSheet) {
      m_externSheet = externSheet;
   }

   @Override
   protected boolean isError() {
      // Compares the token's base with 61, the same value that write passes to putRef.
      int tk = getTokenBase(getToken());
      return tk == 61;
   }

   
   /**
    * Uses the same layout as TokenArea: int rows and short columns, each with its own relative
    * flag.
    */
   public int m_iRow1;
   public short m_iCol1;
   public int m_iRow2;
   public short m_iCol2;
   public boolean m_bRow1Relative;
   public boolean m_bCol1Relative;
   public boolean m_bRow2Relative;
   public boolean m_bCol2Relative;

}
