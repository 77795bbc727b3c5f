package com.f1j.util;

/**
 * Thrown when a change would clash with what is already there, such as part of a merged cell or
 * of an array formula.
 */
public class DataConflictException extends InvalidStateException {

  public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class,
      Resources.rscErrorInvalidRequest, (short) 39);
  public static final F1Exception.EType ePartialMergedCell = new F1Exception.EType(Resources.class,
      Resources.rscErrorPartialMergedCellCannotBeModified, (short) 53);

  public DataConflictException() {
    this(eGeneric);
  }

  public DataConflictException(final F1Exception.EType type) {
    super(type);
  }
}
