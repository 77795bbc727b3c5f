package com.f1j.ss;

/**
 * Reader/Writer interface for Row
 * objects and is not exposed to an end user.
 */
public interface RWRow {

  /**
   * Add a cell value at a specified column in the row represented by this object.
   *  Handles shared formula pattern matching for CALC_FORMULA_CELL.
   *
   * @param cellCol column for added cell
   * @param cell    RWCell being applied to row
   */
  void putCell(int cellCol, RWCell cell);

  /**
   * Fill the actual cells which have been defined but not instantiated in the cell lookup table in the MVCBook
   */
  void prepareForWrite();

  /**
   * Return the row size.
   *
   * @return the row size
   */
  int getSize();

  /**
   * Return the index of the first col in this row (the pointer to the first CFormatCell & CCalcFormulaCell of this row).
   *
   * @return the index of the first col
   */
  int getCell1();

  /**
   * Return the index of the last column in this row (the pointer to the last CFormatCell & CCalcFormulaCell of this row).
   *
   * @return the index of the last column
   */
  int getCell2();

  /**
   * Return the cell at the specified column in the row.  Also handles the CALC_FORMULA_CELL building block.
   *
   * @param dispose original RWCell object which is not longer referenced (will be recycled)
   * @param col     index of the column for the cell to be returned.
   * @return RWCell cell at column in row
   */
  RWCell getCell(RWCell dispose, int col);

  /**
   * Use this method to pass the sharedId to row.  If the CCalcFormulaCell for the col exists, set the
   * cell's sharedId.  If it doesn't exist, set pendingSharedId in the row.  When the cell is created,
   * it will check the row for the pending sharedId.
   *
   * @param col      index of the column which applies to the shared formula
   * @param sharedId shared formula index
   */
  void setSharedFormula(int col, int sharedId);
}
