/*
 * Declares what the chart package needs from a data series: its points and plottable values,
 * format, backdrop and data labels, trend lines and error bars, type and shape settings, axis and
 * plot-group placement, and display order. Several setters and lookups declare F1Exception, so
 * callers must handle failures when changing formats, axis index, display order or trend lines.
 * valueToBuffer writes the series into a FormatBuffer and returns a buffer.
 */
package com.f1j.chart;

import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

public interface Series
{
    int addTrendLine ()
        throws F1Exception;
    
    boolean checkType (short sType);

    double getAbsoluteYValueTotal(boolean bFilter);
    
    int getAutoLineWidth ();
    
    int getAutoPaletteIndex ();
    
    BackDrop getBackDrop ();
    
    DataLabel getDataLabel ();
    
    int getDataLabelFontHeightMinReduce();
    
    DataPoint getDataPoint (int index);
    
    int getDataPointCount ();
    
    String[] getDataPointNames ();
    
    ErrorBar getErrorBarsFromType (short sType)
        throws F1Exception;
    
    Format getFormat ()
        throws F1Exception;
    public int getIndex ();
    
    String getName ();

    int getNumSides();

    public int getDisplayOrder();
    
    PlotGroup getPlotGroup ();

    int getPlotGroupIndex ();

    int getPlottablePlotGroupIndex ();

    short getType ();
    
    /**
     * The elements are DataPoint objects; the flag decides whether hidden points are included.
     */
    Array getPlottableDataPoints (boolean bIncludeHiddenPoints); // Array<DataPoint>

    /**
     * The elements are ErrorBar objects.
     */
    Array getPlottableErrorBars (); // Array<ErrorBar>

    PlotValues getPlotValues ();
    
    PlotValues getPlotValues (boolean bWithFilter);
    
    int getTopRatio ();
    
    TrendLine getTrendLine (int index);
    
    int getTrendLineCount ();
    
    int getYAxisIndex ();
    
    boolean isBarAsLine ();

    boolean getCompatibleBarAsLine();

    boolean isCylinder ();
    
    boolean isInvertNegative ();
    
    void removeTrendLine (int index)
        throws F1Exception;
    
    void setBarAsLine (boolean bAsLine);
    
    void setFormat (Format fmat)
        throws F1Exception;

    void setInvertNegative (boolean bInvertNegative);

    void setNumSides (int iNumSides);

    public void setDisplayOrder(int iDisplayOrder)
        throws F1Exception;

    void setType (short sType);

    void setTopRatio (int iTopRatio);
    
    void setYAxisIndex (int iIndex)
        throws F1Exception;
    
    FormatBuffer valueToBuffer (FormatBuffer buffer);
}
