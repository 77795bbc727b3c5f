package com.f1j.util;

/**
 * Thrown by a listener that refuses a change it is told of.
 */
public class F1PropertyVetoException extends F1Exception {

  public F1PropertyVetoException() {
    super();
  }

  public F1PropertyVetoException(final F1Exception.EType type) {
    super(type);
  }
}
