package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Thrown when a sheet name or code name is not valid.
 */
public class InvalidNameException extends com.f1j.util.InvalidNameException
{
   public static final F1Exception.EType eInvalidSheetName = new F1Exception.EType(Resources.class, 1073741862, (short) 31);
   public static final F1Exception.EType eInvalidCodeName = new F1Exception.EType(Resources.class, 1073741863, (short) 31);

   public InvalidNameException(F1Exception.EType errorType)
   {
      super(errorType);
   }
}
