package com.f1j.util;

/**
 * Thrown when printing fails or there is nothing to print.
 */
public class F1PrintException extends F1Exception {

  public static final F1Exception.EType eNothingToPrint = new F1Exception.EType(Resources.class,
      Resources.rscErrorNothingToPrint, (short) 21);

  public F1PrintException() {
    super((short) 24);
  }

  public F1PrintException(final Throwable cause) {
    super((short) 24, cause);
  }

  public F1PrintException(final F1Exception.EType type) {
    super(type);
  }
}
