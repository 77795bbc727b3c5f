package com.f1j.swing.designer;

import com.f1j.ss.DocumentCancelException;

/**
 * Thrown when the user cancels the opening of a document in one of the Designer's prompts. Unlike
 * other cancellations, no error message follows it.
 */
public class UserDocumentCancelException extends DocumentCancelException {

  public UserDocumentCancelException() {
    super();
  }
}
