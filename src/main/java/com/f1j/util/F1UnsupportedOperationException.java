/*
 * An unchecked exception whose plain or localized message is read through an EType, by default the
 * unsupported-feature type with error number 45.
 */
package com.f1j.util;

/**
 * Thrown when an object does not support the operation asked of it.
 */
public class F1UnsupportedOperationException extends UnsupportedOperationException {

  public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class,
      Resources.rscErrorUnsupportedFeature, (short) 45);

  private final F1Exception.EType m_type;

  public F1UnsupportedOperationException() {
    this(eGeneric);
  }

  public F1UnsupportedOperationException(final F1Exception.EType type) {
    super();
    m_type = type;
  }

  /**
   * The text comes from the type alone, with no arguments, so any %1 places stay unfilled.
   */
  public String getMessage() {
    return m_type.getMessage(false, null);
  }

  public String getLocalizedMessage() {
    return m_type.getMessage(true, null);
  }
}
