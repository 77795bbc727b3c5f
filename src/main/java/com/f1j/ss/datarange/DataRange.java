/*
 * Exposes a data range as two section trees, one for rows and one for columns. It also gives the
 * range's sheet bounds and a default data set.
 */
package com.f1j.ss.datarange;

import com.f1j.data.DataSet;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.Lockable;

public interface DataRange extends Lockable
{
  public Section getRowRootSection();  
  public Section getColumnRootSection();

  public com.f1j.ss.Range getBounds();

  public DataSet getDefaultDataSet();
  public DataSet getDefaultDataSet(boolean autoCreate);
  
  public void setDefaultDataSet(DataSet dataSet) throws InvalidArgumentException;
}
