/*
 * Data-package subclass of the utility InvalidNameException that adds error codes for a bad field
 * name, a bad or wrongly cased field in a grant expression, and an invalid data set or data source
 * name, all bound to this package's Resources.
 */
package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * This exception is thrown if a requested name is invalid.
 */
public class InvalidNameException extends com.f1j.util.InvalidNameException {

  public InvalidNameException(F1Exception.EType eCode) {
    super(eCode);
  }

  public InvalidNameException(F1Exception.EType eCode, String[] args) {
    super(eCode, args);
  }

  /**
   * Each code is one shared static EType, so throwers pass these exact objects to the
   * constructors.
   */
  public static final F1Exception.EType eInvalidFieldName = new F1Exception.EType(
      Resources.class, 0x40000030);
  public static final F1Exception.EType eInvalidFieldInGrantExpression = new F1Exception.EType(
      Resources.class, 0x40000032);
  public static final F1Exception.EType eFieldInGEHasWrongCase = new F1Exception.EType(
      Resources.class, 0x40000033);
  public static final F1Exception.EType eDataSetNameInvalid = new F1Exception.EType(
      Resources.class, 0x40000034);
  public static final F1Exception.EType eDataSourceNameInvalid = new F1Exception.EType(
      Resources.class, 0x40000035);

}
