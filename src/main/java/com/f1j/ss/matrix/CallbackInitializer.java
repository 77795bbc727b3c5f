/*
 * Interface for filling a DataRangeCallback: mapping presence, data count, list and item names,
 * and per-row data.
 */
package com.f1j.ss.matrix;

public interface CallbackInitializer {

  public boolean hasMapping();

  public int getDataCount();

  public void updateDataListNames(DataRangeCallback callback);

  public void updateDateItemNames(DataRangeCallback callback);

  public void updateData(int row, DataRangeCallback callback);

}
