/*
 * Spreadsheet duplicate-name error, with message types for sheet, code and object names read from
 * Resources.
 */
package com.f1j.ss;

import com.f1j.util.F1Exception;

public class DuplicateNameException extends com.f1j.util.DuplicateNameException
{
   /**
    * Only the sheet-name type passes a third value to EType.
    */
   public static final F1Exception.EType eDuplicateSheetName = new F1Exception.EType(Resources.class, 1073741835, (short) 50);
   public static final F1Exception.EType eDuplicateCodeName = new F1Exception.EType(Resources.class, 1073741836);
   public static final F1Exception.EType eDuplicateObjectName = new F1Exception.EType(Resources.class, 1073741857);
   
   public DuplicateNameException(F1Exception.EType errorType)
   {
      super(errorType);
   }
}
