/*
 * Adds a second registration to the area anchor. While on the sheet it also sits in the sheet's
 * m_anchorsEx tree, and the Direct methods add and remove it there together with m_anchors. Its
 * entry, format, paste and lock-check hooks do nothing here, and those that return a boolean
 * return false. A private guard flag, separate from the base field of the same name, stops
 * insertAnchor and deleteAnchor from being re-entered while either one runs.
 */
package com.f1j.ss;

import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.ValueFormat;

public abstract class AreaAnchorEx extends AreaAnchor
  implements AnchorEx
{
  /**
   * Shared by insertAnchor and deleteAnchor, so while one runs, a nested call to either on this
   * anchor is skipped.
   */
  private boolean m_isDeleting;

  protected AreaAnchorEx(AreaAnchorEx source, com.f1j.util.CopyInfo cpInfo)
  {
    super(source, cpInfo);
  }

  public AreaAnchorEx(SheetImpl sheet, int row1, int col1, int row2, int col2, int iFlags) {
    super(sheet, row1, col1, row2, col2, iFlags);
    m_isDeleting = false;
  }

  public AreaAnchorEx(SheetImpl sheet, int row1, int col1, int row2, int col2, Anchor.EAnchorType eType, int iFlags)
  {
    super(sheet, row1, col1, row2, col2, eType, iFlags);
    m_isDeleting = false;
  }

  public AreaAnchorEx(SheetImpl sheet, int iFlags) {
    super(sheet, iFlags);
    m_isDeleting = false;
  }

  public AreaAnchorEx(SheetImpl sheet, Anchor.EAnchorType eType, int iFlags) {
    super(sheet, eType, iFlags);
    m_isDeleting = false;
  }

  public void checkLocked(int row1, int col1, int row2, int col2, boolean check)
    throws DataConflictException
  {
  }

  public void checkNewArrayFormula(int row1, int col1, int row2, int col2)
    throws DataConflictException
  {
  }

  public void checkMultiSheetCellEdit(int row1, int col1, int row2, int col2)
    throws DataConflictException
  {
  }

  /**
   * Default event hooks make no change and return false.
   */
  public boolean onEntry(int row, int col, Entry entry, boolean fNew)
    throws F1Exception
  {
    return false;
  }

  public boolean onEntryFormat(ValueFormat fmt, Entry entry, int row, int col)
  {
    return false;
  }

  public boolean onFormat(int row1, int col1, int row2, int col2, CellFormat cellFmt)
    throws DataConflictException
  {
    return false;
  }

  public boolean onFormat(int row1, int col1, int row2, int col2, ExtendedFormatImpl xfmt)
    throws DataConflictException
  {
    return false;
  }

  public boolean onEditPaste(int row1, int col1, int row2, int col2, boolean update)
  {
    return false;
  }

  public boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short cutOp)
  {
    return false;
  }

  /**
   * A nested insert that arrives during an insert or delete of this anchor is dropped without
   * effect.
   */
  public void insertAnchor(SheetImpl sheet, boolean notify) {
    if (m_isDeleting)
    {
      return;
    }

    m_isDeleting = true;
    try {
      super.insertAnchor(sheet, notify);
    }
    finally {
      m_isDeleting = false;
    }
  }

  /**
   * Repeats the base class's early return for dead anchors before taking this class's own guard.
   */
  public void deleteAnchor(SheetImpl sheet, boolean notify) {
    assert (sheet.getBook().hasLock());

    if (isDead() || m_isDeleting)
    {
      return;
    }
    m_isDeleting = true;
    try {
      super.deleteAnchor(sheet, notify);
    }
    finally {
      m_isDeleting = false;
    }
  }

  /**
   * The base tree is updated first, then the extended tree. Delete uses the same order, so the two
   * trees change together.
   */
  public void insertAnchorDirect(SheetImpl sheet) {
    super.insertAnchorDirect(sheet);
    sheet.m_anchorsEx.insert(this);
  }

  public void deleteAnchorDirect(SheetImpl sheet) {
    super.deleteAnchorDirect(sheet);
    sheet.m_anchorsEx.delete(this);
  }

  public Mutable newInstance(com.f1j.util.CopyInfo cpInfo) {
    return new AreaAnchor(this, cpInfo);
  }

  public void copy(Const source, com.f1j.util.CopyInfo cpInfo) {
    super.copy(source, cpInfo);
  }

  /**
   * Each concrete subclass supplies its own cloning.
   */
  public abstract Anchor getClonedAnchor(com.f1j.util.CopyInfo paramCopyInfo);
}
