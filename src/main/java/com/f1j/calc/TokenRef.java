/*
 * Holds one cell reference in a formula's linked token chain: a row, a column, and whether each is
 * relative to the formula's cell or absolute. Evaluating moves the evaluator to the next token and
 * pushes either the reference or its value. Look hands the same position to the evaluator's check,
 * unparse prints row-column text, and write encodes postfix bytes.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.ss.Helpers;

public class TokenRef extends Token {

  /**
   * Each assignment in this class casts an int to short, so column numbers above 32767 lose their
   * high bits.
   */
  public short m_iCol;
  public int m_iRow;
  public boolean m_bColRelative;
  public boolean m_bRowRelative;

  public TokenRef(short eToken, int iAttributes) {
    super(eToken, iAttributes);
  }

  public TokenRef(
    int iRow,
    int iCol,
    boolean bRowRelative,
    boolean bColRelative,
    short eToken,
    int iAttributes) {
    super(eToken, iAttributes);
    m_iRow = iRow;
    m_iCol = (short)iCol;
    m_bRowRelative = bRowRelative;
    m_bColRelative = bColRelative;
  }

  @Override
  public Token clone(CopyInfo xlat) {
    return new TokenRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(), getAttributes());
  }

  @Override
  public boolean equals(Token token) {
    if(!super.equals(token)) {
      return false;
    }
    TokenRef tokenRef = (TokenRef)token;
    return m_iRow == tokenRef.m_iRow && m_iCol == tokenRef.m_iCol
      && m_bRowRelative == tokenRef.m_bRowRelative
      && m_bColRelative == tokenRef.m_bColRelative;
  }

  @Override
  public void evaluate(Evaluator evaluator) throws InterruptedException {
    // The next token is recorded before pushing, so the evaluator continues along the chain after
    // this operand.
    evaluator.m_calcToken = m_next;
    if(isValueOperand(evaluator)) {
      evaluator.pushRefV(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    } else {
      evaluator.pushRef(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
    }
  }

  @Override
  public void fixup(CalcEngine calcEngine) {
    calcEngine.fixup(this);
  }

  @Override
  public int getFormulaFlags() {
    int flags = super.getFormulaFlags();
    // Both relative sets bit 32, mixed sets 48 (bits 32 and 16 together), and fully absolute sets
    // only 16, on top of the base flags.
    if(m_bRowRelative & m_bColRelative) {
      flags |= 32;
    } else if(m_bRowRelative | m_bColRelative) {
      flags |= 48;
    } else {
      flags |= 16;
    }
    return flags;
  }

  @Override
  public void hashCode(Formula formula) {
    super.hashCode(formula);
    formula.addHash(m_iCol);
    // The relative flags are left out of the hash, so tokens that equals tells apart may still
    // hash alike.
    formula.addHash(m_iRow);
  }

  @Override
  public void look(Evaluator evaluator) throws InterruptedException {
    evaluator.m_lookToken = m_next;
    evaluator.checkRef(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);
  }

  public void set(int iRow1, int iCol1, boolean bRow1Relative, boolean bCol1Relative) {
    m_iRow = iRow1;
    m_iCol = (short)iCol1;
    m_bRowRelative = bRow1Relative;
    m_bColRelative = bCol1Relative;
  }

  @Override
  public void unparse(Unparser unparser) {
    // A relative row is an offset from the unparsed cell, and + binds tighter than &. So cell row
    // 5 with offset 2 prints row 7, and negative sums wrap within the mask.
    int iRow1 = m_bRowRelative ? unparser.getRow() + m_iRow & 0x3fffffff : m_iRow;
    int iCol1 = m_bColRelative ? unparser.getCol() + m_iCol & 0x7fff : m_iCol;
    Helpers.formatRCNr(iRow1, iCol1, !m_bRowRelative, !m_bColRelative, unparser.m_bufs[++unparser.m_iBuf]);
  }

  @Override
  public void write(PostfixPtr p) {
    short eToken = getToken();
    // The operand token code is written as stored when bit 0x2000 of the writer's flags is set,
    // and raised by 8 otherwise.
    p.putOperandToken((p.m_iFlags & 0x2000) != 0 ? eToken : eToken + 8);
    p.putRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, -1, (short)42);
  }

  @Override
  public int getCol1() {
    return m_iCol;
  }

  @Override
  public int getRow1() {
    return m_iRow;
  }

  @Override
  public boolean isCol1Relative() {
    return m_bColRelative;
  }

  @Override
  public boolean isReference() {
    return true;
  }

  @Override
  public boolean isRefToken() {
    return true;
  }

  @Override
  public boolean isRow1Relative() {
    return m_bRowRelative;
  }

  @Override
  void setCol1(int iCol1) {
    m_iCol = (short)iCol1;
  }

  @Override
  void setRow1(int iRow1) {
    m_iRow = iRow1;
  }

}
