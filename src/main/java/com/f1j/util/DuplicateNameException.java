package com.f1j.util;

/**
 * Thrown when a name is given that another object of the same kind already has.
 */
public class DuplicateNameException extends InvalidNameException {

  public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class,
      Resources.rscErrorDuplicateName, (short) 57);

  public DuplicateNameException() {
    this(eGeneric);
  }

  public DuplicateNameException(final F1Exception.EType type) {
    super(type);
  }
}
