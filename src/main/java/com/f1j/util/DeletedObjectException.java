package com.f1j.util;

/**
 * Thrown when an object is used after it has been deleted.
 */
public class DeletedObjectException extends IllegalStateException {

  public DeletedObjectException() {
    super();
  }

  public String getMessage() {
    return Group.getString(Resources.class, Resources.rscDeletedObjectException);
  }

  public String getLocalizedMessage() {
    return Group.getLocalizedString(Resources.class, Resources.rscDeletedObjectException);
  }
}
