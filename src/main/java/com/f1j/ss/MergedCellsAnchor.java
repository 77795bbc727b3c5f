package com.f1j.ss;

import com.f1j.util.Mutable;

/**
 * Marks a block of merged cells on a sheet. It moves, sizes, copies and dies with its cells; rows
 * or columns inserted right before or after it are not taken into the merge.
 */
public class MergedCellsAnchor extends AreaAnchor {

  private static final int kFlags = kNoPrependsByDefault | kNoAppendsByDefault;

  protected MergedCellsAnchor(MergedCellsAnchor source, com.f1j.util.CopyInfo cpInfo) {
    super(source, cpInfo);
  }

  public MergedCellsAnchor(SheetImpl sheet, int row1, int col1, int row2, int col2) {
    super(sheet, row1, col1, row2, col2, Anchor.eMergedCell, kFlags);
  }

  public MergedCellsAnchor(SheetImpl sheet, TAreaConst area) {
    super(sheet, area, Anchor.eMergedCell, kFlags);
  }

  public Mutable newInstance(com.f1j.util.CopyInfo cpInfo) {
    return new MergedCellsAnchor(this, cpInfo);
  }
}
