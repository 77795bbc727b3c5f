package com.f1j.util;

/**
 * Thrown when an operation is refused because the book, the sheet or the cells are protected, or
 * the password given is wrong.
 */
public class AccessDeniedException extends F1Exception {

  public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class,
      Resources.rscAccessDeniedException);
  public static final F1Exception.EType eLockedCells = new F1Exception.EType(Resources.class,
      Resources.rscErrorLockedCellsCannotBeModified, (short) 29);
  public static final F1Exception.EType eBookIsProtected = new F1Exception.EType(Resources.class,
      Resources.rscErrorLockedDocumentCannotBeModified, (short) 30);
  public static final F1Exception.EType eInvalidPassword = new F1Exception.EType(Resources.class,
      Resources.rscErrorInvalidPassword, (short) 64);
  public static final F1Exception.EType eSheetIsProtected = new F1Exception.EType(Resources.class,
      Resources.rscErrorCannotPerformOnProtectedSheet, (short) 71);

  public AccessDeniedException() {
    this(eGeneric);
  }

  public AccessDeniedException(final F1Exception.EType type) {
    super(type);
  }
}
