/*
 * Represents a rectangular cell reference in a parsed formula, with two corners and a relative
 * flag for each coordinate. Relative coordinates are stored as offsets and are only resolved when
 * used: evaluate and look add the evaluator's row and column offsets, while unparse adds the
 * unparser's row and column. Before calling a lookup, evaluate and look point the evaluator's
 * next-token cursor at m_next, then use isValueOperand to choose between a value lookup and a
 * range push. fixup decides whether the calc engine may move the coordinates, which it then
 * changes through the set methods.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.ss.Helpers;
import com.f1j.util.CharBuffer;

public class TokenArea extends Token {
   @Override
   public Token clone(CopyInfo ci) {
      return new TokenArea(m_iRow1, m_iCol1, m_iRow2, m_iCol2,
            m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative,
            getToken(), getAttributes());
   }

   @Override
   public boolean equals(Token token) {
      if (!super.equals(token)) {
         return false;
      }
      TokenArea tA = (TokenArea) token;
      return m_iRow1 == tA.m_iRow1 && m_iCol1 == tA.m_iCol1 && m_iRow2 == tA.m_iRow2
            && m_iCol2 == tA.m_iCol2 && m_bRow1Relative == tA.m_bRow1Relative
            && m_bCol1Relative == tA.m_bCol1Relative && m_bRow2Relative == tA.m_bRow2Relative
            && m_bCol2Relative == tA.m_bCol2Relative;
   }

   @Override
   public void evaluate(Evaluator evaluator) throws InterruptedException {
      // The cursor is advanced first, so the next token to calculate is already fixed before the
      // range lookup runs.
      evaluator.m_calcToken = m_next;

      if (isValueOperand(evaluator)) {
         // A relative coordinate is an offset from the evaluator's origin. The addition happens
         // before the mask because + binds tighter than &. The row mask keeps the low 30 bits and
         // the column mask the low 15, so a negative sum wraps: row 5 with offset -7 gives
         // 1073741822, and column 3 with offset -5 gives 32766. Absolute coordinates are used
         // unchanged.
         int r1 = m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow1;
         int c1 = m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol1;
         int r2 = m_bRow2Relative ? m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow2;
         int c2 = m_bCol2Relative ? m_iCol2 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol2;
         // getAreaV is used when the operand is wanted as a value and pushRange otherwise; both
         // receive the same resolved corners.
         evaluator.getAreaV(r1, c1, r2, c2);
      } else {
         int r1 = m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow1;
         int c1 = m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol1;
         int r2 = m_bRow2Relative ? m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow2;
         int c2 = m_bCol2Relative ? m_iCol2 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol2;
         evaluator.pushRange(r1, c1, r2, c2);
      }
   }

   @Override
   public void fixup(CalcEngine fixer) {
      // f is false only when all five hold: the area is a resolved VRef, the engine is resolving
      // data extensions, the area's last row sits directly above the source's first row, its
      // columns lie within the source columns, and the engine is inserting. With source rows from
      // 10 and columns 2..6, an area ending on row 9 across columns 3..5 is skipped during an
      // insert; starting at column 1, it is fixed up.
      boolean f = (!m_isResolvedVRef || !fixer.isResolvingDataExtensions()) ||
                  (m_iRow2!=fixer.m_iSrcRow1-1) ||
                  (m_iCol1<fixer.m_iSrcCol1) ||
                  (m_iCol2>fixer.m_iSrcCol2) ||
                  (!fixer.m_bInserting);

      if (f) {
         fixer.fixup(this);
      }
   }

   @Override
   public int getFormulaFlags() {
      // 32: all parts relative, 16: none relative, 48: mixed
      int refAttr = (m_bRow1Relative & m_bCol1Relative &
                     m_bRow2Relative & m_bCol2Relative) ? 32 :
                  !(m_bRow1Relative | m_bCol1Relative | m_bRow2Relative | m_bCol2Relative)
                  ? 16 : 48;
      // refAttr is 48, which is 32|16, when the relative flags disagree, for example when only
      // m_bRow1Relative is set. It is ORed onto the base flags rather than replacing them.
      return super.getFormulaFlags() | refAttr;
   }

   @Override
   public void hashCode(Formula formula) {
      // Only the four coordinates are added, columns before rows. Tokens that equals treats as the
      // same therefore still hash alike, and tokens that differ only in their flags collide.
      super.hashCode(formula);
      formula.addHash(m_iCol1);
      formula.addHash(m_iCol2);
      formula.addHash(m_iRow1);
      formula.addHash(m_iRow2);
   }

   @Override
   public void look(Evaluator evaluator) throws InterruptedException {
      // look mirrors evaluate with check calls in place of fetches, and it advances m_lookToken
      // instead of m_calcToken.
      evaluator.m_lookToken = m_next;

      if (isValueOperand(evaluator)) {
         int r1 = m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow1;
         int c1 = m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol1;
         int r2 = m_bRow2Relative ? m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow2;
         int c2 = m_bCol2Relative ? m_iCol2 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol2;
         // The value branch passes the evaluator's current sheet, since this token carries no
         // sheet of its own.
         evaluator.checkArea3dV(evaluator.m_sheet, r1, c1, r2, c2);

      } else {
         int r1 = m_bRow1Relative ? m_iRow1 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow1;
         int c1 = m_bCol1Relative ? m_iCol1 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol1;
         int r2 = m_bRow2Relative ? m_iRow2 + evaluator.m_iRelativeRowOffset & 0x3FFFFFFF : m_iRow2;
         int c2 = m_bCol2Relative ? m_iCol2 + evaluator.m_iRelativeColOffset & 0x7FFF : m_iCol2;
         evaluator.checkRange(r1, c1, r2, c2);
      }
   }

   public TokenArea(int r1, int c1, int r2, int c2, boolean br1, boolean bc1, boolean br2, boolean bc2, short opcode, int opters) {
      // Leaves m_isResolvedVRef false.
      this(r1,c1,r2,c2,br1,bc1,br2,bc2,opcode,opters,false);
   }

   public TokenArea(int r1, int c1, int r2, int c2, boolean br1, boolean bc1, boolean br2, boolean bc2, short opcode, int opters, boolean isResolvedVRef) {
      super(opcode, opters);
      m_iRow1 = r1;
      // Columns are narrowed to short, so a column outside the short range is truncated here; rows
      // are kept as full ints.
      m_iCol1 = (short)c1;
      m_iRow2 = r2; 
      m_iCol2 = (short)c2; 
      m_bRow1Relative = br1; 
      m_bCol1Relative = bc1;
      m_bRow2Relative = br2; 
      m_bCol2Relative = bc2;
      m_isResolvedVRef = isResolvedVRef;
   }
   
   @Override
   public void unparse(Unparser up) {
      // Pre-increments m_iBuf so the area text goes into a fresh buffer slot, one above the slot
      // the unparser held before.
      CharBuffer buf = up.m_bufs[++up.m_iBuf];

      // Uses the same wrapping as evaluate, but the origin is the unparser's row and column.
      int r1 = m_bRow1Relative ? m_iRow1 + up.getRow() & 0x3FFFFFFF : m_iRow1;
      int c1 = m_bCol1Relative ? m_iCol1 + up.getCol() & 0x7FFF : m_iCol1;
      int r2 = m_bRow2Relative ? m_iRow2 + up.getRow() & 0x3FFFFFFF : m_iRow2;
      int c2 = m_bCol2Relative ? m_iCol2 + up.getCol() & 0x7FFF : m_iCol2;

      // formatArea takes absolute flags, so each relative flag is negated.
      Helpers.formatArea(r1, c1, r2, c2, !m_bRow1Relative, !m_bCol1Relative, !m_bRow2Relative, !m_bCol2Relative, true, buf);
   }

   @Override
   public void write(PostfixPtr ptr) {  // print ptg (plus it's ref)
      int ptg = this.getToken();
      // The token is written as it is when bit 0x2000 of ptr.m_iFlags is set; otherwise 8 is added
      // to it. The corners and relative flags then go out through putRef.
      if ((ptr.m_iFlags & 0x2000) != 0) {
         ptr.putOperandToken(ptg);
      } else {
         ptr.putOperandToken(ptg+8);
      }
      ptr.putRef(m_iRow1, m_iCol1, m_iRow2, m_iCol2,
            m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative,
            -1, (short) 43);
   }

   @Override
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
   boolean isArea() {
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
   public boolean isRow1Relative() {
      return m_bRow1Relative;
   }

   @Override
   public boolean isRow2Relative() {
      return m_bRow2Relative;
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
   void setCol1(int c) {
      m_iCol1 = (short)c;
   }
   
   @Override
   void setCol2(int c) {
      m_iCol2 = (short)c;
   }

   @Override
   void setRow1(int r) {
      m_iRow1 = r;
   }

   @Override
   void setRow2(int r) {
      m_iRow2 = r;
   }

   /**
    * When a coordinate's relative flag is set, the stored value is an offset rather than a sheet
    * index.
    */
   public int m_iRow1;
   public short m_iCol1;
   public int m_iRow2;
   public short m_iCol2;
   public boolean m_bRow1Relative;
   public boolean m_bCol1Relative;
   public boolean m_bRow2Relative;
   public boolean m_bCol2Relative;
   /**
    * Set only through the constructor and read only by fixup, where true can exempt the area from
    * adjustment.
    */
   public boolean m_isResolvedVRef;

}
