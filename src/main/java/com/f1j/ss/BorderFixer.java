/*
 * Clears individual border sides of cells in an area when the cells just outside the area on
 * either side do not share that side. As a FormatChanger subclass, only changeFormat and
 * changeBorder do work: changeFormat routes the border category to changeBorder only when the
 * format uses borders and cells are being processed. changeBorder then compares the neighbouring
 * formats. The fill, font, validation and value-format hooks leave their input as it is.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.ValueFormat;

/*
 * BorderFixer is a helper class that adjusts the borders of rows or columns that have been
 * inserted or deleted. A border side is cleared when the cells on either side of the area
 * do not share that border.
 */
class BorderFixer extends FormatChanger
{
  /**
   * True compares the rows above and below the area; false compares the columns to its left and
   * right.
   */
  private boolean m_bFixingRows;

  /*-------------------------------------------------------------------------*/

  BorderFixer(SheetImpl sheet, TArea area, boolean bFixingRows)
  {
    super(sheet, area);
    m_bFixingRows = bFixingRows;
  }

  /*-------------------------------------------------------------------------*/

  protected boolean wantsBlankCells()
  {
    return false;
  }

  /*-------------------------------------------------------------------------*/

  protected boolean isCacheableFormat(int row, int col, Cell pTmpCell, int what)
  {
    // No caching, since changeBorder's result depends on each cell's own row or column neighbours.
    return false;
  }

  /*-------------------------------------------------------------------------*/

  protected void changeFormat(Format pFormat, int row, int col, Cell pTmpCell, int what)
  {
    // Only the upper four bits of what choose the category, so 0x12 and 0x1F both reach the border
    // case 16.
    switch (what & 0xf0) {

    case 16:
      if (pFormat.isUseBorder() && isDoingCells()) {
        Border border = pFormat.getBorder();
        border = changeBorder(border, row, col, pTmpCell, what);
        pFormat.setBorder(border);
        pFormat.setUseBorder(true);
      }
      break;

    case 64:
      // Category 64 only turns on the format flag and changes no value.
      pFormat.setUseFormat(true);
      break;

    default:
      break;
    }
  }

  protected void changeFont(Font pFont, int row, int col, Cell pTmpCell, int what)
  {
  }

  protected Fill changeFill(Fill pFill, int row, int col, Cell pTmpCell, int what)
  {
    return pFill;
  }

  protected Border changeBorder(Border pBorder, int row, int col, Cell pTmpCell, int what)
  {
    TAreaConst area = getArea();
    SheetImpl sheet = getSheet();

    Format format1 = null;
    Format format2 = null;

    if (m_bFixingRows) {
      // get the row above
      int refCol = col;
      // Both neighbours share the cell's column; for area rows 5 to 7 this compares rows 4 and 8.
      int refRow = area.getRow1() - 1;
      pTmpCell = sheet.getCell(refRow, refCol);
      format1 = sheet.getTmpFormat(pTmpCell, refRow, refCol, 1);

      // get the row below
      refRow = area.getRow2() + 1;
      pTmpCell = sheet.getCell(refRow, refCol);
      format2 = sheet.getTmpFormat(pTmpCell, refRow, refCol, 2);
    } else {
      // get the column to the left
      int refRow = row;
      // Both neighbours share the cell's row; for area columns 2 to 3 this compares columns 1 and
      // 4.
      int refCol = area.getCol1() - 1;
      pTmpCell = sheet.getCell(refRow, refCol);
      format1 = sheet.getTmpFormat(pTmpCell, refRow, refCol, 1);

      // get the column to the right
      refCol = area.getCol2() + 1;
      pTmpCell = sheet.getCell(refRow, refCol);
      format2 = sheet.getTmpFormat(pTmpCell, refRow, refCol, 2);
    }

    Border border1 = format1.getBorder();
    Border border2 = format2.getBorder();

    // now compare to see if we need to do this
    if (!border2.getTop().equals(border1.getTop())) {
      pBorder.setTop(SingleBorder.EMPTY_BORDER);
    }
    if (!border2.getLeft().equals(border1.getLeft())) {
      pBorder.setLeft(SingleBorder.EMPTY_BORDER);
    }
    if (!border2.getBottom().equals(border1.getBottom())) {
      pBorder.setBottom(SingleBorder.EMPTY_BORDER);
    }
    if (!border2.getRight().equals(border1.getRight())) {
      pBorder.setRight(SingleBorder.EMPTY_BORDER);
    }

    return pBorder;
  }

  protected ValidationRule changeValidationRule(ValidationRule pValRule, int row, int col,
      Cell pTmpCell, int what)
  {
    return pValRule;
  }

  protected ValueFormat changeValueFormat(ValueFormat pValFormat, int row, int col, Cell pTmpCell,
      int what)
  {
    return pValFormat;
  }

}
