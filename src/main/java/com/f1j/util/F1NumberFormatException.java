package com.f1j.util;

/**
 * Thrown when a number format cannot be parsed.
 */
public class F1NumberFormatException extends F1Exception {

  public F1NumberFormatException() {
    super((short) 16);
  }
}
