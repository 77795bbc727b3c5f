package com.f1j.util;

/**
 * Thrown when the user or the caller cancels an operation, such as a query, before it is done.
 */
public class CanceledException extends F1Exception {

  public CanceledException() {
    super((short) 23);
  }
}
