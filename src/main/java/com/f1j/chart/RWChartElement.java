package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.drawing.RWTextContainer;
import com.f1j.util.RWValueFormat;

/**
 * Common interface of chart elements.
 */
public interface RWChartElement extends RWTextContainer, RWShapeProperties
{
    //--------------------------------------------------
    public RWLocation getLocation();

    //--------------------------------------------------
    public RWLocation createLocation();

    //--------------------------------------------------
    public boolean checkLocation();

    //--------------------------------------------------
    public void clearLocation(); // Clearing location picks up default

    //--------------------------------------------------
    public void setValueFormat(RWValueFormat rwVF);

    //--------------------------------------------------
    public RWValueFormat getValueFormat();

    //--------------------------------------------------
    public boolean isDefaultValueFormat();

    //--------------------------------------------------
    void setValueFormatLinked(boolean cfg);

    //--------------------------------------------------
    boolean isValueFormatLinked();

    //--------------------------------------------------
    public void setExcel2007Defaults();

} // interface RWChartElement
