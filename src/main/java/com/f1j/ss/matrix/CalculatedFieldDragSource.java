/*
 * Interface supplying a data set and a calculated field.
 */
package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.query.CalculatedField;

public interface CalculatedFieldDragSource {

  public DataSet getDataSet();

  public CalculatedField getField();
  
}
