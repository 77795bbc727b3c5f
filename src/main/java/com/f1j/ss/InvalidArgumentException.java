package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * InvalidArgumentException is thrown when inappropriate arguments are passed to SpreadSheet
 * methods. The general types (eGeneric, eStringTooLong) come from the util class; the types below
 * carry the sheet messages.
 */
public class InvalidArgumentException extends com.f1j.util.InvalidArgumentException
{
   public static final F1Exception.EType eBadFormula = new F1Exception.EType(Resources.class, 1073741850, (short) 4);
   public static final F1Exception.EType eArgumentOutOfBounds = new F1Exception.EType(Resources.class, 1073741855, (short) 2);
   public static final F1Exception.EType eIllegalRange = new F1Exception.EType(Resources.class, 1073741856, (short) 2);
   public static final F1Exception.EType eInvalidReference = new F1Exception.EType(Resources.class, 1073741873, (short) 2);

   public InvalidArgumentException()
   {
      super();
   }

   public InvalidArgumentException(String message)
   {
      super(message);
   }

   public InvalidArgumentException(F1Exception.EType errorType)
   {
      super(errorType);
   }
}
