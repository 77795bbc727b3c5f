package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * Thrown when the grant expressions of a book's data cache can't be brought into a consistent
 * state, such as after the book was read.
 */
public class GrantExpressionException extends F1Exception
{
  public GrantExpressionException(F1Exception.EType eCode)
  {
    super(eCode);
  }
}
