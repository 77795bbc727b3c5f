/*
 * Entry point for working with data ranges. It gives the current selection and active data range,
 * applies a definition to build a range, and creates one from a cell position, a size and a query.
 */
package com.f1j.ss.datarange;

import com.f1j.data.query.DataQuery;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

public interface DataRangeModel extends Lockable
{
  public Range getSelectedRange();
  public Range getSelectedRange(Range range);

  public DataRange getActiveDataRange();

  public DataRangeDef getDataRangeDef();
  public DataRange applyDataRangeDef(DataRangeDef dataRangeDef) throws F1Exception;

  public DataRange createDataRange(int firstRow, int firstColumn, int width, int height, int querySheetNum, DataQuery dataQuery) throws F1Exception;

  /**
   * startSectionEdit and stopSectionEditing bracket a section edit; stop takes a cancel flag and
   * returns a boolean.
   */
  public void startSectionEdit(boolean addMode) throws SelectionException;
  public boolean stopSectionEditing(boolean cancel);
}
