package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * AccessDeniedException is thrown when a sheet operation is refused because the book, the sheet or
 * the cells are protected, or the password given is wrong. Its types come from the util class.
 */
public class AccessDeniedException extends com.f1j.util.AccessDeniedException
{
   public AccessDeniedException()
   {
      super();
   }

   public AccessDeniedException(F1Exception.EType errorType)
   {
      super(errorType);
   }
}
