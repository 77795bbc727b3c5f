/*
 * Declares what callers can ask of a calc engine result. They can test its kind, read it as a
 * number, text or logical, or overwrite it with text or empty. For a reference they can get its
 * sheet, row and column bounds, area, region and range. They can also reach its array or data
 * points, with the data points filtered by visibility and read by row or by column.
 */
package com.f1j.ss;

import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.ValueArray;

/**
 * A value computed by the calc engine: a number, text, error, logical, array or reference.
 */
public interface CalcValue
{
    public void copy(CalcValue rhs);

    public boolean getArea(TArea area);

    public int getCol1();

    public int getCol2();

    public int getColCount();

    public com.f1j.util.Value getDataPoint(int index, boolean bVisible, boolean bByRow);

    public ValueArray getEitherArray();

    public ValueArray getROArray();

    /**
     * Sets range to the sheets and areas of a reference; false when the value is none.
     */
    public boolean getRange(RangeImpl range);

    public RangeRef getRangeRef();

    public Region getRegion();

    public boolean getRegion(Region region);

    public int getRow1();

    public int getRow2();

    public int getRowCount();

    public SheetImpl getSheet();

    public void getText(CharBuffer str);

    public boolean isArea();

    public boolean isCell();

    public boolean isDataPointVisible(int index);

    public boolean isEitherArray();

    public boolean isRegion();

    public boolean isTrue();

    public void setValue(CharBuffer text);

    public double getNumber();

    public boolean isEmpty();

    public boolean isError();

    public boolean isNumber();

    public boolean isText();

    public void setEmpty();

    public void setText(String text);

    public int getDataPointCount(boolean bVisible, boolean bByRow);

    public void getMultiLevelDataPoints(Array pointList, int iNumPoints, boolean bByRow, boolean bVisible);

    public boolean isMultipleLevels(boolean stripHiddenCells);

    public void putDataPoint(double val) throws F1Exception;
}
