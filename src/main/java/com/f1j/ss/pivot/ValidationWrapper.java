/*
 * Runs a validation step inside an optional global undoable edit. create opens the edit only when
 * the book's pivot group has pivot size validation enabled. validate marks success only when the
 * validator returns normally, and finish then undoes the edit if that never happened before ending
 * it, so callers use create, then validate, then finish.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.UndoableEdit;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

public class ValidationWrapper
{
  public interface Validator
  {
    void validate() throws AccessDeniedException, DataConflictException, F1Exception;
  }

  private final Validator m_validator;
  private final UndoableEdit m_undo;
  private boolean m_isValid;

  static ValidationWrapper create(Validator v, BookImpl book)
  {
    UndoableEdit undo;

    undo = book.getPivotGroup().getEnablePivotSizeValidation() ?
           UndoableEdit.getGlobalEdit(book) : null;

    return new ValidationWrapper(v, undo);
  }

  static ValidationWrapper create(Validator v, com.f1j.ss.View view)
  {
    UndoableEdit undo;

    undo = view.getBook().getPivotGroup().getEnablePivotSizeValidation() ?
           UndoableEdit.getGlobalEdit(view, "") : null;

    return new ValidationWrapper(v, undo);
  }

  private ValidationWrapper(Validator v, UndoableEdit undo)
  {
    m_validator = v;
    m_undo = undo;
  }

  void validate(Validator theValidator) throws AccessDeniedException, DataConflictException, F1Exception
  {
    if(theValidator != null)
      theValidator.validate();
    // Reached only when the validator returns without throwing; a null validator counts as
    // passing.
    m_isValid = true;
  }

  void validate() throws AccessDeniedException, DataConflictException, F1Exception
  {
    validate(m_validator);
  }

  void finish()
  {
    // If we aborted, bail from the edit.
    if(m_undo != null)
    {
      // A failed or skipped validation rolls back the edit's changes, and the edit is ended in
      // both cases.
      if(!m_isValid)
        m_undo.undo();
      m_undo.die();
    }
  }
}
