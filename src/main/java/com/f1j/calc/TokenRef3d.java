/*
 * Holds one cell reference that points into another sheet or sheet span through an ExternSheet,
 * whose supporting book may be null. Relative row and column are stored as offsets. They are
 * resolved against the evaluator's relative offsets when evaluating or looking, and against the
 * unparser's cell when printing. A single sheet yields a plain reference and two different sheet
 * indexes yield a one-cell 3-D range. A null book, a negative sheet index or an error token makes
 * evaluation push error code 4.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.Helpers;
import com.f1j.ss.SheetImpl;

public class TokenRef3d extends Token3d {

  public short m_iCol;
  public int m_iRow;
  public boolean m_bColRelative;
  public boolean m_bRowRelative;

  public TokenRef3d(
    ExternSheet externSheet,
    int iRow,
    int iCol,
    boolean bRowRelative,
    boolean bColRelative,
    short eToken,
    int iAttributes) {
    super(externSheet, eToken, iAttributes);
    m_iRow = iRow;
    m_iCol = (short)iCol;
    m_bRowRelative = bRowRelative;
    m_bColRelative = bColRelative;
  }

  @Override
  public Token clone(CopyInfo xlat) {
    return new TokenRef3d(copyExternSheet(xlat), m_iRow, m_iCol, m_bRowRelative, m_bColRelative, getToken(), getAttributes());
  }

  @Override
  public boolean equals(Token token) {
    if(!super.equals(token)) {
      return false;
    }
    TokenRef3d tokenRef3d = (TokenRef3d)token;
    return m_iRow == tokenRef3d.m_iRow && m_iCol == tokenRef3d.m_iCol
      && m_bRowRelative == tokenRef3d.m_bRowRelative
      && m_bColRelative == tokenRef3d.m_bColRelative;
  }

  @Override
  public void evaluate(Evaluator evaluator) throws InterruptedException {
    evaluator.m_calcToken = m_next;
    BookImpl book = m_externSheet.m_supBook.m_book;
    if(book != null && !isError()) {
      // Offsets are added before masking, so stored row 3 with relative offset 4 gives row 7. The
      // masks keep rows to 30 bits and columns to 15.
      int iRow1 = m_bRowRelative ? m_iRow + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow;
      int iCol1 = m_bColRelative ? m_iCol + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol;
      short nSheet1 = m_externSheet.m_iSupSheet1;
      short nSheet2 = m_externSheet.m_iSupSheet2;
      // Negative sheet indexes fall through to the error push below, and the return keeps a
      // successful push from being followed by it.
      if(nSheet1 >= 0 && nSheet2 >= 0) {
        if(nSheet1 == nSheet2) {
          SheetImpl sheet = book.getSheetImpl(nSheet1);
          if(isValueOperand(evaluator)) {
            evaluator.pushRefV(sheet, iRow1, iCol1);
          } else {
            evaluator.pushRef(sheet, iRow1, iCol1);
          }
        } else {
          // The same row and column are used for both corners, so every sheet in the span
          // contributes exactly one cell.
          evaluator.pushRange3d(book, nSheet1, iRow1, iCol1, nSheet2, iRow1, iCol1);
        }
        return;
      }
    }
    evaluator.getPreIncVal().setError((short)4);
  }

  @Override
  public void fixup(CalcEngine calcEngine) {
    calcEngine.fixup(this);
  }

  @Override
  public int getFormulaFlags() {
    int iFlags = super.getFormulaFlags();
    if(m_bRowRelative & m_bColRelative) {
      iFlags |= 128;
    } else if(m_bRowRelative | m_bColRelative) {
      iFlags |= 192;
    } else {
      iFlags |= 64;
    }
    return iFlags;
  }

  @Override
  public void hashCode(Formula formula) {
    super.hashCode(formula);
    formula.addHash(m_iCol);
    formula.addHash(m_iRow);
  }

  @Override
  public void look(Evaluator evaluator) throws InterruptedException {
    evaluator.m_lookToken = m_next;
    BookImpl book = m_externSheet.m_supBook.m_book;
    // Mirrors evaluate but skips the error-token test, and records nothing when the book is null
    // or a sheet index is negative.
    if(book != null) {
      int iRow1 = m_bRowRelative ? m_iRow + evaluator.m_iRelativeRowOffset & 0x3fffffff : m_iRow;
      int iCol1 = m_bColRelative ? m_iCol + evaluator.m_iRelativeColOffset & 0x7fff : m_iCol;
      short nSheet1 = m_externSheet.m_iSupSheet1;
      short nSheet2 = m_externSheet.m_iSupSheet2;
      if(nSheet1 >= 0 && nSheet2 >= 0) {
        if(nSheet1 == nSheet2) {
          evaluator.checkRef(book.getSheetImpl(nSheet1), iRow1, iCol1);
        } else {
          evaluator.checkRange3d(book, nSheet1, iRow1, iCol1, nSheet2, iRow1, iCol1);
        }
      }
    }
  }

  @Override
  protected void unparseLastPart(Unparser unparser) {
    int iRow1 = m_bRowRelative ? unparser.getRow() + m_iRow & 0x3fffffff : m_iRow;
    int iCol1 = m_bColRelative ? unparser.getCol() + m_iCol & 0x7fff : m_iCol;
    // Writes into the current buffer rather than advancing m_iBuf, so the cell text is appended
    // after whatever is already there.
    Helpers.formatRCNr(iRow1, iCol1, !m_bRowRelative, !m_bColRelative, unparser.m_bufs[unparser.m_iBuf]);
  }

  @Override
  public void write(PostfixPtr p) {
    super.write(p);
    // The fifth argument switches between -3 and -15 depending on whether the writer targets
    // BIFF8.
    p.putRef(m_iRow, m_iCol, m_bRowRelative, m_bColRelative, p.m_bBiff8 ? -3 : -15, (short)60);
  }

  @Override
  protected BookImpl getBook() {
    return m_externSheet.m_supBook.m_book;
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
  protected ExternSheet getExternSheet() {
    return m_externSheet;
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
  protected boolean isError() {
    // True when the token's base code is 60; evaluate then pushes error code 4 instead of a
    // reference.
    return getTokenBase(getToken()) == 60;
  }

  @Override
  protected void setCol1(int iCol1) {
    m_iCol = (short)iCol1;
  }

  @Override
  protected void setExternSheet(ExternSheet externSheet) {
    m_externSheet = externSheet;
  }

  @Override
  protected void setRow1(int iRow1) {
    m_iRow = iRow1;
  }

}
