package com.f1j.ss;

import com.f1j.util.F1Enum;

/**
 * Represents an Excel drawing Form Control.
 * For a complete list, see the static fields of FormControlTypes
 */
public final class EFormControl extends F1Enum {

   /**
    * The value is the short code that DrawingModelImpl passes on through getValue().
    */
   public EFormControl(short value)
   {
      super(value);
   }
}
