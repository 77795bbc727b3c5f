/*
 * Links a reference to a supporting book and a range of sheet indexes within it. The index pair is
 * a real range with first ≤ last, eNoSheet, or eMissingSheet. setUsedIndexFlag uses that case to
 * mark the referenced supporting sheets, the supporting book itself, or the engine's missing-sheet
 * flag.
 */
package com.f1j.calc;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class ExternSheet
  extends HitIndexObj
{
  static final short eNoSheet = -2;
  static final short eMissingSheet = -1;
  SupBook m_supBook;
  short m_iSupSheet1;
  short m_iSupSheet2;
  
  public Mutable newInstance(CopyInfo info)
  {
    return new ExternSheet();
  }
  
  public int compare(Const c)
  {
    ExternSheet sheet = (ExternSheet)c;
    // Equal only when the supporting book is the same object and both indexes match.
    return (this.m_supBook == sheet.m_supBook) && (this.m_iSupSheet1 == sheet.m_iSupSheet1) && (this.m_iSupSheet2 == sheet.m_iSupSheet2) ? 0 : 1;
  }
  
  public void copy(Const c, CopyInfo info)
  {
    // The supporting book reference is shared, and the assertion rules out copies between books.
    assert ((!(info instanceof com.f1j.ss.CopyInfo)) || (!((com.f1j.ss.CopyInfo)info).isCopyBetweenBooks()));
    ExternSheet sheet = (ExternSheet)c;
    this.m_supBook = sheet.m_supBook;
    this.m_iSupSheet1 = sheet.m_iSupSheet1;
    this.m_iSupSheet2 = sheet.m_iSupSheet2;
  }
  
  public void checkHit()
  {
    // The hit state is whatever the supporting book reports for this sheet range.
    setHit(this.m_supBook.isHit(this.m_iSupSheet1, this.m_iSupSheet2));
  }
  
  public void setUsedIndexFlag()
  {
    super.setUsedIndexFlag();
    if (this.m_iSupSheet1 >= 0)
    {
      this.m_supBook.getSupSheet(this.m_iSupSheet1).setUsedIndexFlag();
      // A single-sheet reference has both indexes equal, so the second sheet is marked only for a
      // true range.
      if (this.m_iSupSheet2 > this.m_iSupSheet1) {
        this.m_supBook.getSupSheet(this.m_iSupSheet2).setUsedIndexFlag();
      } else {
        assert (this.m_iSupSheet2 == this.m_iSupSheet1);
      }
    }
    else if (this.m_iSupSheet1 == -2)
    {
      this.m_supBook.setUsedIndexFlag();
    }
    else
    {
      assert (this.m_iSupSheet1 == -1 && this.m_iSupSheet2 == -1);
      // Any missing-sheet reference tells the engine that it needs a missing-sheet extern sheet
      // entry.
      this.m_supBook.m_calcEngine.m_bNeedMissingSheetEXTERNSHEET = true;
    }
  }
  
  ExternSheet() {}
  
  ExternSheet(SupBook supBook, int iSupSheet1, int iSupSheet2)
  {
    this.m_supBook = supBook;
    // The indexes are narrowed to short.
    this.m_iSupSheet1 = ((short)iSupSheet1);
    this.m_iSupSheet2 = ((short)iSupSheet2);
  }
}
