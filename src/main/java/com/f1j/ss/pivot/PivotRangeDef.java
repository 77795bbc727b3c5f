/*
 * Describes a pivot range before it is built: its data source, its options, and where its output
 * goes. The output goes either to a new sheet or to an anchor cell on an existing sheet. That cell
 * can be given as a sheet, row and column, as a formula, or as text in either the standard or the
 * local form.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.CalcFormula;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

public interface PivotRangeDef extends Lockable
{
    /**
     * Values are compared by identity. In PivotRangeDefImpl.get, eNewSheet inserts a fresh sheet,
     * while eExistingSheet uses the stored sheet and cell.
     */
    public static final class ELocationType extends F1Enum
    {
        public static final ELocationType eNewSheet      = new ELocationType();
        public static final ELocationType eExistingSheet = new ELocationType();
    }

    
    DataSourceInfo getDataSourceInfo();

    CalcFormula getLocationFormula();

    int getLocationColumn();

    Sheet getLocationSheet();

    int getLocationRow();

    String getLocation();

    String getLocationLocal();

    ELocationType getLocationType();

    PivotRangeOptions getOptions();

    void setLocation(Sheet sheet, int row, int col);

    void setLocation(CalcFormula formula) throws InvalidArgumentException, F1Exception;

    void setLocation(String location) throws F1Exception;

    void setLocationLocal(String locationLocal) throws F1Exception;

    void setLocationType(ELocationType type);

    void setOptions(PivotRangeOptions options);
}
