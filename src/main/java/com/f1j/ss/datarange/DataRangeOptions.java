/*
 * Options of a data range: its name, and whether null numeric values are turned into zero.
 */
package com.f1j.ss.datarange;

import com.f1j.util.Lockable;

public interface DataRangeOptions extends Lockable
{
  public String getName();
  public void setName(String name) throws DuplicateNameException, InvalidNameException;

  public boolean convertNullNumbersToZero();
  public void setConvertNullNumbersToZero(boolean convert);
}
