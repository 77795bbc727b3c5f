/*
 * Pivot-specific selection error kinds, each an F1Exception.EType keyed into the Resources class
 * by a number; the constructor hands the chosen kind to the spreadsheet SelectionException.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

public class SelectionException extends com.f1j.ss.SelectionException {

  public static final F1Exception.EType eNoMultipleFields = new F1Exception.EType(Resources.class, 1073741851);
  public static final F1Exception.EType eFieldRequired = new F1Exception.EType(Resources.class, 1073741852);
  public static final F1Exception.EType eCannotGroup = new F1Exception.EType(Resources.class, 1073741855);
  public static final F1Exception.EType eCannotUngroup = new F1Exception.EType(Resources.class, 1073741856);
  public static final F1Exception.EType eCannotShowHideDetail = new F1Exception.EType(Resources.class, 1073741857);
  public static final F1Exception.EType eCannotReorder = new F1Exception.EType(Resources.class, 1073741858);
  public static final F1Exception.EType eCannotHide = new F1Exception.EType(Resources.class, 1073741859);

  /**
   * Accepts any EType, not only the constants declared here, and passes it to the base class as
   * is.
   */
  public SelectionException(F1Exception.EType type) {
    super(type);
  }

}
