package com.f1j.ss;

import com.f1j.util.RWIndexedSetElement;

/**
 * Reader/Writer interface for validation rule
 * objects and is not exposed to an end user.
 */
public interface RWValidationRule extends RWIndexedSetElement {


  void setFormula(RWFormula formula);

  /**
   * The getter needs the book and the setter does not, so reading the formula back depends on the
   * book passed in.
   */
  RWFormula getFormula(RWBook book);

  void setMessage(String message);

  String getMessage();

  /**
   * return true if the rule is blank (contains no content).
   */
  boolean isBlank();
}
