package com.f1j.ss;

/**
 * A rectangular range of cells, on one sheet or over a run of sheets. The sheets may be null when
 * the range is not tied to a sheet.
 */
public class RangeRef extends TArea
{
   private final Sheet m_sheet1;
   private final Sheet m_sheet2;

   public RangeRef(int row, int col)
   {
      this(row, col, row, col, null, null);
   }

   public RangeRef(int row, int col, Sheet sheet)
   {
      this(row, col, row, col, sheet, sheet);
   }

   public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet)
   {
      this(row1, col1, row2, col2, sheet, sheet);
   }

   public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet1, Sheet sheet2)
   {
      super(row1, col1, row2, col2);
      m_sheet1 = sheet1;
      m_sheet2 = sheet2;
   }

   public RangeRef(TAreaConst area)
   {
      this(area, null);
   }

   public RangeRef(TAreaConst area, Sheet sheet)
   {
      this(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), sheet, sheet);
   }

   /**
    * @return the first sheet of the range, or null
    */
   public Sheet getSheet1()
   {
      return m_sheet1;
   }

   /**
    * @return the last sheet of the range, or null
    */
   public Sheet getSheet2()
   {
      return m_sheet2;
   }
}
