package com.f1j.ss.matrix;

import com.f1j.ss.CellFormat;

/**
 * Instances of this class contain formatting properties that are used to implement the nesting borders feature of the
 * spreadsheet.
 */
public interface BorderRule extends IntersectionRule {

  /**
   * Returns the cell format that defines the border formatting to be applied to the matching intersections.
   * 
   * @return the cell format that defines the border formatting to be applied to the matching intersections
   */
  CellFormat getBorderFormat();

  /**
   * Sets the border formatting to be applied to the matching intersections.
   * 
   * @param borderFormat a cell format defining the border formatting to be applied
   */
  void setBorderFormat(CellFormat borderFormat);
}
