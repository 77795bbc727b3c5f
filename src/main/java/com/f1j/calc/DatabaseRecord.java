/*
 * Holds one sheet row between two columns and compares two such records column by column, stopping
 * at the first column whose cells differ.
 */
package com.f1j.calc;

import com.f1j.ss.SheetImpl;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.Obj;

public class DatabaseRecord
  extends Obj
{
  SheetImpl m_sheet;
  int m_row;
  int m_col1;
  int m_col2;
  
  public DatabaseRecord(SheetImpl sheet, int row, int col1, int col2)
  {
    this.m_sheet = sheet;
    this.m_row = row;
    this.m_col1 = col1;
    this.m_col2 = col2;
  }
  
  /**
   * The same cell object on both sides, including both absent, counts as equal, and a single
   * absent cell returns -1 on either side. Otherwise the first non-zero cell comparison decides.
   * Only this record's column span is used.
   */
  public int compare(Const c, CollateInfo info)
  {
    int count = this.m_col2 - this.m_col1 + 1;
    DatabaseRecord record = (DatabaseRecord)c;
    for (int col = this.m_col1; col < this.m_col1 + count; col++)
    {
      com.f1j.ss.Cell cell = this.m_sheet.getCell(this.m_row, col);
      com.f1j.ss.Cell otherCell = record.m_sheet.getCell(record.m_row, col);
      if (cell != otherCell) {
        if ((cell == null) || (otherCell == null)) {
          return -1;
        }
        int result = cell.compare(otherCell, info);
        if (result != 0) {
          return result;
        }
      }
    }
    return 0;
  }
}
