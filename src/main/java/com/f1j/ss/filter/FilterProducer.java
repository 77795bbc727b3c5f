package com.f1j.ss.filter;

import com.f1j.util.F1Exception;

/**
 * Tests the records of a database against its criteria. The calc engine makes it, as
 * createFilterProducer, since criteria are compared, and computed criteria evaluated, as formulas
 * are.
 */
public interface FilterProducer
{
  /**
   * Reads the criteria of one extract run: the conditions of the filter info where it has them,
   * else the criteria region of the database.
   */
  public void init(DatabaseImpl db, DatabaseImpl.FilterInfo info) throws F1Exception;

  /**
   * True when the record in the given sheet row meets the criteria.
   */
  public boolean meetsCriteria(int row);
}
