/*
 * Defines the pivot-specific data conflict error and a fixed set of error types for it, each
 * pairing the Resources class with a numeric code. Callers pick one of the shared static types and
 * pass it to the constructor, which hands it on to the general spreadsheet data conflict
 * exception.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 *	Exception thrown whenever a data conflict occurs.
 */
public class DataConflictException extends com.f1j.ss.DataConflictException
{
  /**
   * Each type is a single shared instance created when the class loads, so code refers to these
   * fields rather than building new types. The number is passed along with Resources and is never
   * computed here.
   */
  public static final F1Exception.EType eAllItemsHidden = new F1Exception.EType(Resources.class, 1073741841);
  public static final F1Exception.EType eCannotChangeThisPart = new F1Exception.EType(Resources.class, 1073741829);
  public static final F1Exception.EType eNoFormulasAllowed = new F1Exception.EType(Resources.class, 1073741828);
  public static final F1Exception.EType eNoNullName = new F1Exception.EType(Resources.class, 1073741827);
  public static final F1Exception.EType eNotAnItem = new F1Exception.EType(Resources.class, 1073741830);
  public static final F1Exception.EType ePartialChange = new F1Exception.EType(Resources.class, 1073741826);
  public static final F1Exception.EType eMustUngroup = new F1Exception.EType(Resources.class, 1073741845);
  public static final F1Exception.EType eFieldUsedMultipleTimes = new F1Exception.EType(Resources.class, 1073741865);
  public static final F1Exception.EType eCannotUseCustomSubtotals = new F1Exception.EType(Resources.class, 1073741864);
  public static final F1Exception.EType eBadFormula = new F1Exception.EType(Resources.class, 1073741847);
  public static final F1Exception.EType eTooManyItems = new F1Exception.EType(Resources.class, 1073741860);
  public static final F1Exception.EType eTooManyColumnItems = new F1Exception.EType(Resources.class, 1073741861);
  public static final F1Exception.EType eTooManyRowsColumns = new F1Exception.EType(Resources.class, 1073741867);
  public static final F1Exception.EType eCircularFields = new F1Exception.EType(Resources.class, 1073741868);
  public static final F1Exception.EType eFieldNotInPageArea = new F1Exception.EType(Resources.class, 1073741870);
  public static final F1Exception.EType eFieldNotCalcField = new F1Exception.EType(Resources.class, 1073741871);
  public static final F1Exception.EType eFieldNotCalcItem = new F1Exception.EType(Resources.class, 1073741872);
  public static final F1Exception.EType eItemFormulaWithIndexName = new F1Exception.EType(Resources.class, 1073741869);
  public static final F1Exception.EType ePivotRangesOverlap = new F1Exception.EType(Resources.class, 1073741874);
  public static final F1Exception.EType eNotOverwritingValues = new F1Exception.EType(Resources.class, 1073741875);
  public static final F1Exception.EType eCantMoveItemsWhenSorting = new F1Exception.EType(Resources.class, 1073741876);
  public static final F1Exception.EType eEndingLessThanStart = new F1Exception.EType(Resources.class, 1073741838);
  public static final F1Exception.EType eIncrementNotPositive = new F1Exception.EType(Resources.class, 1073741839);
  public static final F1Exception.EType eCannotSummarizeCalcField = new F1Exception.EType(Resources.class, 1073741877);

  /**
   * The superclass has the same simple name, which is why the extends clause is fully qualified.
   * The chosen type is kept by the superclass, not by this class.
   */
  public DataConflictException(F1Exception.EType et)
  {
    super(et);
  };
}
