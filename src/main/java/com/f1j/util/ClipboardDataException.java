package com.f1j.util;

/**
 * Thrown when the clipboard holds nothing that can be pasted.
 */
public class ClipboardDataException extends F1Exception {

  public ClipboardDataException() {
    super((short) 15);
  }
}
