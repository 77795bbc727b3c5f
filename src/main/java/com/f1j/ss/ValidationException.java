package com.f1j.ss;

import com.f1j.util.F1Exception;

/**
 * Thrown when a cell entry is refused by the validation rule of the cell's format.
 */
public class ValidationException extends F1Exception
{
   /** the entry does not satisfy the rule */
   public static final F1Exception.EType eValidationRuleFailed = new F1Exception.EType(Resources.class, Resources.rscValidationRuleFailed);
   /** a formula cannot be entered in a cell with a validation rule */
   public static final F1Exception.EType eNoFormulaWithRule = new F1Exception.EType(Resources.class, Resources.rscNoFormulaWithValidationRule);
   /** the entry does not satisfy the rule, whose text tells why */
   public static final F1Exception.EType eBadValidationRule = new F1Exception.EType(Resources.class, Resources.rscBadValidationRule);

   public ValidationException()
   {
      super(eValidationRuleFailed);
   }

   public ValidationException(F1Exception.EType errorType)
   {
      super(errorType);
   }
}
