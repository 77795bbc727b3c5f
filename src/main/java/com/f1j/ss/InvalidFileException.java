package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Thrown when a workbook file is corrupt or cannot be read, or when the template or data
 * connection it needs is missing.
 */
public class InvalidFileException extends com.f1j.util.InvalidFileException
{
   public static final F1Exception.EType eBadOrMissingExcelTemplate = new F1Exception.EType(Resources.class, 1073741869, (short) 12);
   public static final F1Exception.EType eOdaNotConfigured = new F1Exception.EType(Resources.class, 1073741870);

   public InvalidFileException()
   {
      super();
   }

   public InvalidFileException(Throwable cause)
   {
      super(cause);
   }

   public InvalidFileException(F1Exception.EType errorType)
   {
      super(errorType);
   }

   public InvalidFileException(F1Exception.EType errorType, Throwable cause)
   {
      super(errorType);
      initCause(cause);
   }
}
