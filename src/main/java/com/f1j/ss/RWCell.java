package com.f1j.ss;

import com.f1j.ss.styles.RWFormat;
import com.f1j.util.CharBuffer;

/**
 * Reader/Writer interface for a cell. It is not exposed to an end user.
 */
public interface RWCell {

  int getRow();

  int getCol();

  RWFormat getFormat();

  void setFormat(RWFormat format);

  /**
   * The type of the cell's value: 1 number, 2 text, 3 logical, 4 error.
   */
  short getType();

  double getNumber();

  CharBuffer getCharBuffer();

  void setValue(boolean value);

  void setValue(double value);

  void setValue(CharBuffer text);

  void setError(short error);

  boolean isFormula();

  boolean isSharedFormula();

  /**
   * True for a formula cell that is not yet part of a shared formula.
   */
  boolean isUnsharedFormula();

  RWFormula getFormula();

  void setFormula(RWFormula formula);
}
