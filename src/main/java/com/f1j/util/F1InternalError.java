package com.f1j.util;

/**
 * Thrown when something happens that the code holds to be impossible, such as a checked exception
 * from a call that cannot fail.
 */
public class F1InternalError extends Error {

  public F1InternalError(final Throwable cause) {
    super(cause);
  }
}
