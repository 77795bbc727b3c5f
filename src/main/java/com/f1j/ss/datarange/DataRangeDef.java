/*
 * Describes how a data range is to be placed: a name, the data set it draws from, and its options.
 * The target location is given as a string, a localized string, or a sheet plus first and last row
 * and column. ELocationType chooses between a new sheet and an existing one.
 */
package com.f1j.ss.datarange;

import com.f1j.data.DataSet;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

public interface DataRangeDef extends Lockable
{
  /**
   * Only two instances are declared, one for each placement choice.
   */
  public final static class ELocationType extends F1Enum
  {
    public static final ELocationType eNewSheet = new ELocationType();
    public static final ELocationType eExistingSheet = new ELocationType();
  }

  public String getName();
  public void setName(String name) throws DuplicateNameException, InvalidNameException;

  public DataSet getDataSet();
  public void setDataSet(DataSet dataSet);

  public String getLocation();
  public void setLocation(String location) throws F1Exception;

  public String getLocationLocal();
  public void setLocationLocal(String location) throws F1Exception;

  public Sheet getLocationSheet();
  public int getFirstRow();
  public int getFirstColumn();
  public int getLastRow();
  public int getLastColumn();

  /**
   * Sets the location from a sheet and corner indices; unlike the string setters, it declares no
   * checked exception.
   */
  public void setLocation(Sheet sheet, int firstRow, int firstColumn, int lastRow, int lastColumn);

  public ELocationType getLocationType();
  public void setLocationType(ELocationType type);

  public DataRangeOptions getOptions();
  public void setOptions(DataRangeOptions options);

}
