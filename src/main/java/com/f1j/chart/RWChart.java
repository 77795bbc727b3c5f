package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.RWPrintInfo;
import com.f1j.util.Disposable;

/**
 * This is the core chart object.
 * It gives access to the plot, legend, title, data source and
 * print settings of a chart.
 */
public interface RWChart extends RWChartElement, Disposable
{
    /**
     * Sets how missing data points are displayed.
     * 
     * @param displayBlanksAs How missing data points appear on a chart.
     */
    public void setDisplayBlanksAs(short displayBlanksAs);

    /**
     * Returns how missing data points are displayed.
     * 
     * @return How missing data points appear on a chart.
     */
    public short getDisplayBlanksAs();

    /**
     * Returns the Legend.
     * 
     * @return the Legend.
     */
    public RWLegend getLegend( );

    /**
     * Returns the 2D or 3D plot based on the plot type currently 
     * displayed in this <code>Chart</code>.
     * 
     * @return the current 2D or 3D plot.
     */
    public RWPlot getPlot();

    /**
     * Set the chart type.
     *
     * @param type the Chart Type. 
     */
    public void setType(short type);

    /**
     * Returns the data source.
     *
     * @return the data source.
     */
    public RWDataSource getDataSource();

    /**
     * Source of value formats for chart elements.
     */
    public RWModelSource getModelSource();

    /** Returns true if the chart is 3D. */
    public boolean is3D();
    /**
     * Sets whether the Chart plots visible cells only.
     *
     * @param _plotVisibleOnly true to plot visible cells only.
     */
    public void setPlotVisibleOnly(boolean _plotVisibleOnly); 

    /**
     * Pairs with setPlotVisibleOnly.
     */
    public boolean isPlotVisibleOnly();

    public RWTitle getTitle();

    /**
     * Generated title text, as against the explicit title from getTitle.
     */
    public String getAutoTitleText();

    /**
     * Returns the current <code>PrintInfo</code> settings.
     * 
     * @return The printInfo object.
     */
    public RWPrintInfo getPrintInfo();

    /**
     * Palette used when resolving chart colours.
     */
    public PaletteSource getPaletteSource();

    /**
     * Returns the 3D Plot walls.
     * 
     * @return The 3D Plot walls, or null if not 3D.
     */
    public RWShapeProperties getWalls();

    /**
     * Returns the 3D Plot floor.
     * 
     * @return The 3D Plot floor, or null if not 3D.
     */
    public RWShapeProperties getFloor();

    /**
     * getWalls and getFloor return null when the chart is not 3D. These create the objects
     * instead.
     */
    public RWShapeProperties createWalls();

    public RWShapeProperties createFloor();


    
    /**
     * Set up all data points series, plot, walls, ready to save the chart.
     */
    public void prepareForFile();

    /**
     * Force the layout elements to use their default position and size.
     */
    public void forceAutoLayout();
    
    /**
     * Disable the scaling of fonts if chart is resized.
     */
    public void disableFontScale();

}
