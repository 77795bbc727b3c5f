/*
 * Applies one value format, fixed at construction, to an area of a sheet as a FormatChanger. Its
 * hooks leave the font, fill, border and validation rule as they are, so only the value-format
 * part of each cell's format is replaced.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.util.ValueFormat;

/*
 * ValFormatChanger gives every cell of an area one value (number) format, keeping the rest of
 * each cell's format.
 */
class ValFormatChanger extends FormatChanger
{
  /**
   * This one object serves every cell that is changed.
   */
  private final ValueFormat m_valueFormat;

  /*-------------------------------------------------------------------------*/

  ValFormatChanger(SheetImpl sheet, TArea area, ValueFormat valueFormat)
  {
    super(sheet, area);
    m_valueFormat = valueFormat;
  }

  /*-------------------------------------------------------------------------*/

  protected boolean isCacheableFormat(int row, int col, Cell pTmpCell, int what)
  {
    // The new format depends only on the old one, so each result can be reused.
    return true;
  }

  /*-------------------------------------------------------------------------*/

  protected void changeFormat(Format pFormat, int row, int col, Cell pTmpCell, int what)
  {
    // Only the bits 0xf0 of what choose the branch. Any value other than 16 or 64 leaves the
    // format untouched.
    switch (what & 0xf0) {

    case 16:
      pFormat.setValueFormat(changeValueFormat(pFormat.getValueFormat(), what));
      pFormat.setUseFormat(true);
      break;

    case 64:
      pFormat.setUseFormat(true);
      break;

    default:
      break;
    }
  }

  /**
   * Empty body, so the font stays as it was.
   */
  protected void changeFont(Font pFont, int row, int col, Cell pTmpCell, int what)
  {
  }

  /**
   * The fill, border and validation rule are each returned as given, so those parts stay
   * unchanged.
   */
  protected Fill changeFill(Fill pFill, int row, int col, Cell pTmpCell, int what)
  {
    return pFill;
  }

  protected Border changeBorder(Border pBorder, int row, int col, Cell pTmpCell, int what)
  {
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
    // This ignores the old format and the cell, so every cell gets the same value format. That is
    // why each result can be reused.
    return m_valueFormat;
  }

}
