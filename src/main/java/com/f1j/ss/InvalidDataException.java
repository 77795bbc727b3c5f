package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Thrown when the source data of a range cannot be used: a source of a single row or column,
 * missing row or column field names, a bad source reference or a failed matrix script.
 */
public class InvalidDataException extends com.f1j.util.InvalidDataException
{
   public static final F1Exception.EType eNoSingleRowColumnSource = new F1Exception.EType(Resources.class, 1073741864, (short) 2);
   public static final F1Exception.EType eMissingRowFieldName = new F1Exception.EType(Resources.class, 1073741865, (short) 2);
   public static final F1Exception.EType eMissingColumnFieldName = new F1Exception.EType(Resources.class, 1073741866, (short) 2);
   public static final F1Exception.EType eInvalidSourceReference = new F1Exception.EType(Resources.class, 1073741867, (short) 2);
   public static final F1Exception.EType eMatrixScriptError = new F1Exception.EType(Resources.class, 1073741868, (short) 2);

   public InvalidDataException(F1Exception.EType errorType)
   {
      super(errorType);
   }

   public InvalidDataException(F1Exception.EType errorType, String message, Throwable rootCause)
   {
      super(errorType, message, rootCause);
   }
}
