/*
 * Implements the database aggregate functions as one Func subclass, with m_nInternalID choosing
 * the aggregate. The no-argument constructor builds one instance per internal ID, each with its
 * own function code. evaluate reuses the evaluator's shared Database: it loads the database and
 * criteria regions, runs the extraction, and then turns the counters that Database.done sets into
 * a result. That result is written into the first argument slot. The saved comparator count is
 * restored in a finally block, so the shared Database gets it back even when extraction throws.
 */
package com.f1j.calc;

import com.f1j.util.F1Exception;

class DBFuncs
  extends Func
{
  /**
   * Chooses which aggregate evaluate computes; it holds one of the id constants below, 0 through
   * 11.
   */
  byte m_nInternalID;
  static final byte idDAverage = 0;
  static final byte idDCount = 1;
  static final byte idDCountA = 2;
  static final byte idDGet = 3;
  static final byte idDMax = 4;
  static final byte idDMin = 5;
  static final byte idDProduct = 6;
  static final byte idDStDev = 7;
  static final byte idDStDevP = 8;
  static final byte idDSum = 9;
  static final byte idDVar = 10;
  static final byte idDVarP = 11;
  
  /**
   * Builds one instance for each internal ID 0 through 11, each paired with a function code, and
   * sets the same write flags value on all twelve; the local is overwritten each time and nothing
   * here keeps the instances.
   */
  DBFuncs()
  {
    DBFuncs func = new DBFuncs((short)42, (byte)0);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)40, (byte)1);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)199, (byte)2);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)235, (byte)3);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)44, (byte)4);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)43, (byte)5);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)189, (byte)6);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)45, (byte)7);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)195, (byte)8);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)41, (byte)9);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)47, (byte)10);
    func.m_eWriteFlags = 4128;
    func = new DBFuncs((short)196, (byte)11);
    func.m_eWriteFlags = 4128;
  }
  
  DBFuncs(short id, byte internalID)
  {
    super(id);
    this.m_nInternalID = internalID;
  }
  
  /**
   * values[index], values[index+1] and values[index+2] are the database, field and criteria
   * arguments; the result overwrites values[index], the slot that held the database argument.
   */
  public void evaluate(Evaluator evaluator, Value[] values, int index)
  {
    // One Database is created per evaluator on first use and reused afterwards, so its regions and
    // extraction inputs are set again on every call.
    if (evaluator.m_db == null) {
      evaluator.m_db = new Database(evaluator);
    }
    Value result = values[index];
    Value field = values[(index + 1)];
    Value criteria = values[(index + 2)];
    // Both the database and criteria arguments must convert to regions of exactly one area;
    // otherwise error code 4 is set at the end.
    if ((result.getRegion(evaluator.m_region)) && (criteria.getRegion(evaluator.m_region2)) && (evaluator.m_region.getAreaCount() == 1) && (evaluator.m_region2.getAreaCount() == 1))
    {
      field.checkValue(evaluator);
      // The field passes if it is empty for the count IDs 1 and 2, or is a number, or passes the
      // text check; anything else ends with error code 3.
      if ((!field.isError()) && (((this.m_nInternalID == 2) || (this.m_nInternalID == 1)) && (field.isEmpty()) || (field.isNumber()) || (field.checkText(evaluator))))
      {
        // A null field makes Database.done record only the number of selected rows instead of
        // reading a column.
        if (field.isEmpty()) {
          field = null;
        }
        evaluator.m_db.setDatabase(evaluator.m_region);
        evaluator.m_db.setCriteria(evaluator.m_region2);
        // Saved so the finally block can put it back after extraction.
        int numComparatorsUsed = evaluator.m_db.getNumComparatorsUsed();
        try
        {
          evaluator.m_db.initExtract(evaluator, result, field);
          evaluator.m_db.extract(evaluator.m_db.getFilterInfo(true, false));
        }
        catch (F1Exception e)
        {
          // An exception while extracting gives error code 3 and skips the aggregate switch; the
          // finally block still runs.
          result.setError((short)3);
          return;
        }
        finally
        {
          evaluator.m_db.setNumComparatorsUsed(numComparatorsUsed);
        }
        // Database.done writes the first error cell it meets into result; the two count IDs ignore
        // it and overwrite result, while every other ID returns with that error.
        if ((result.isError()) && (this.m_nInternalID != 2) && (this.m_nInternalID != 1)) {
          return;
        }
        switch (this.m_nInternalID)
        {
        case 0: 
          // Lotus mode divides the sum that includes logical values by the count of all non-empty
          // cells; otherwise it uses the numeric sum over the numeric count. For example, cells 2,
          // 4 and TRUE give 6/2 = 3, or 7/3 in Lotus mode.
          if (evaluator.m_db.m_nCounta > 0.0D)
          {
            if (evaluator.m_sheet.m_bLotusEvaluation) {
              result.setValue(evaluator.m_db.m_nSumA / evaluator.m_db.m_nCounta);
            } else if (evaluator.m_db.m_nCount > 0.0D) {
              result.setValue(evaluator.m_db.m_nSumX / evaluator.m_db.m_nCount);
            } else {
              result.setError((short)2);
            }
          }
          else {
            result.setError((short)2);
          }
          break;
        case 1: 
          result.setValue(evaluator.m_db.m_nCount);
          break;
        case 2: 
          result.setValue(evaluator.m_db.m_nCounta);
          break;
        case 3: 
          // One selected row with a non-empty field cell returns that cell; more than one
          // non-empty value gives error code 6, and anything else gives error code 3.
          if ((evaluator.m_db.m_selectedCount == 1.0D) && (!evaluator.m_db.m_celGetCell.isEmpty())) {
            result.copy(evaluator.m_db.m_celGetCell);
          } else if (evaluator.m_db.m_nCounta > 1.0D) {
            result.setError((short)6);
          } else {
            result.setError((short)3);
          }
          break;
        case 4: 
          // Max, min and product return 0 when no cell was counted, rather than the seed values
          // set in Database.done.
          result.setValue(evaluator.m_db.m_nCounta > 0.0D ? evaluator.m_db.m_nMax : 0.0D);
          break;
        case 5: 
          result.setValue(evaluator.m_db.m_nCounta > 0.0D ? evaluator.m_db.m_nMin : 0.0D);
          break;
        case 6: 
          result.setValue(evaluator.m_db.m_nCounta > 0.0D ? evaluator.m_db.m_nProduct : 0.0D);
          break;
        case 7: 
          // Sample standard deviation from running sums, sqrt((n·Σx² − (Σx)²)/(n(n−1))), so it
          // needs n > 1; for 2 and 4, n = 2, Σx = 6 and Σx² = 20, which gives sqrt(4/2) ≈ 1.414.
          if (evaluator.m_db.m_nCountStat > 1.0D) {
            result.setValue(Math.sqrt((evaluator.m_db.m_nCountStat * evaluator.m_db.m_nSumX2 - evaluator.m_db.m_nSumX * evaluator.m_db.m_nSumX) / (evaluator.m_db.m_nCountStat * (evaluator.m_db.m_nCountStat - 1.0D))));
          } else {
            result.setError((short)2);
          }
          break;
        case 8: 
          // The population form divides by n² and needs only one value; for 2 and 4 it gives
          // sqrt(4/4) = 1.
          if (evaluator.m_db.m_nCountStat > 0.0D) {
            result.setValue(Math.sqrt((evaluator.m_db.m_nCountStat * evaluator.m_db.m_nSumX2 - evaluator.m_db.m_nSumX * evaluator.m_db.m_nSumX) / (evaluator.m_db.m_nCountStat * evaluator.m_db.m_nCountStat)));
          } else {
            result.setError((short)2);
          }
          break;
        case 9: 
          // In Lotus mode the sum also includes logical values counted as 0 or 1.
          result.setValue(evaluator.m_sheet.m_bLotusEvaluation ? evaluator.m_db.m_nSumA : evaluator.m_db.m_nSumX);
          break;
        case 10: 
          // Same sums as the standard deviation but without the square root; the sample form needs
          // two values and the population form one.
          if (evaluator.m_db.m_nCountStat > 1.0D) {
            result.setValue((evaluator.m_db.m_nCountStat * evaluator.m_db.m_nSumX2 - evaluator.m_db.m_nSumX * evaluator.m_db.m_nSumX) / (evaluator.m_db.m_nCountStat * (evaluator.m_db.m_nCountStat - 1.0D)));
          } else {
            result.setError((short)2);
          }
          break;
        case 11: 
          if (evaluator.m_db.m_nCountStat > 0.0D) {
            result.setValue((evaluator.m_db.m_nCountStat * evaluator.m_db.m_nSumX2 - evaluator.m_db.m_nSumX * evaluator.m_db.m_nSumX) / (evaluator.m_db.m_nCountStat * evaluator.m_db.m_nCountStat));
          } else {
            result.setError((short)2);
          }
          break;
        default: 
          return;
        }
        return;
      }
      // Reached when the field is an error or a kind of value that the check above rejects.
      result.setError((short)3);
      return;
    }
    result.setError((short)4);
  }
}
