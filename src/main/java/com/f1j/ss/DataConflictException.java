package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Thrown when a change to the sheet conflicts with data already there: a partial merged cell or
 * array formula, frozen panes, or cells that a shift or paste would push off the sheet.
 */
public class DataConflictException extends com.f1j.util.DataConflictException
{
   public static final F1Exception.EType eFreezePanesConflict = new F1Exception.EType(Resources.class, 1073741837);
   public static final F1Exception.EType ePartialArrayFormula = new F1Exception.EType(Resources.class, 1073741841, (short) 49);
   public static final F1Exception.EType eInsertShiftOffWorkbook = new F1Exception.EType(Resources.class, 1073741844, (short) 13);
   public static final F1Exception.EType ePasteOverflowsSheet = new F1Exception.EType(Resources.class, 1073741846, (short) 28);
   public static final F1Exception.EType eInvalidObject = new F1Exception.EType(Resources.class, 1073741858);

   /**
    * The general conflict.
    */
   public DataConflictException()
   {
      super();
   }

   public DataConflictException(F1Exception.EType errorType)
   {
      super(errorType);
   }
}
