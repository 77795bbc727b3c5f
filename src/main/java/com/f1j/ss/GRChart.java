/*
 * Exposes a chart graphic frame through methods that forward to the ChartGraphicImpl held by the
 * frame. Most calls catch any RuntimeException from the chart graphic and rethrow it wrapped in
 * F1Exception, so callers handle one checked failure type. getChartModel, getChartType,
 * getFcChart, the title and link-range getters and isSeriesInRows do no wrapping and let runtime
 * exceptions pass through. getGRChart goes the other way, from an FcChart back to the GRChart kept
 * in the frame's client data.
 */
package com.f1j.ss;

import com.f1j.chart.ChartModel;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.util.F1Exception;

public class GRChart extends GRObject implements com.f1j.chart.Constants
{
    private ChartGraphicImpl m_chartGraphic;

    /**
     * The handle must hold a ChartGraphicImpl. With assertions off, any other graphic fails with a
     * ClassCastException at the cast below instead.
     */
    public GRChart(GraphicFrameImpl handle)
    {
        super(handle);
        assert handle.getGraphic() instanceof ChartGraphicImpl;
        m_chartGraphic = (ChartGraphicImpl) handle.getGraphic();
    }

    /**
     * The runtime exception becomes the cause of the F1Exception, so its stack trace is kept.
     */
    public void addSeries() throws F1Exception
    {
        try
        {
            m_chartGraphic.addSeries();
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * whichAxis and axisgroup are passed through unchanged. Any range check belongs to the chart
     * graphic, and a runtime failure there reaches the caller as F1Exception.
     */
    public String getAxisTitle(short whichAxis, int axisgroup) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getAxisTitle(whichAxis, axisgroup);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Same as getAxisTitle, but it calls the chart graphic's Local variant.
     */
    public String getAxisTitleLocal(short whichAxis, int axisgroup) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getAxisTitleLocal(whichAxis, axisgroup);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Returns the category formula as text from the chart graphic; runtime failures are wrapped
     * like the other formula calls.
     */
    public String getCategoryFormula() throws F1Exception
    {
        try
        {
            return m_chartGraphic.getCategoryFormula();
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public String getCategoryFormulaLocal() throws F1Exception
    {
        try
        {
            return m_chartGraphic.getCategoryFormulaLocal();
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * No wrapping here: any runtime exception from the chart graphic reaches the caller unchanged.
     */
    public ChartModel getChartModel()
    {
        return m_chartGraphic.getChartModel();
    }

    public short getChartType()
    {
        return m_chartGraphic.getChartType();
    }

    /**
     * Casts the frame's API object to FcChart; an API object of any other type throws
     * ClassCastException.
     */
    public FcChart getFcChart()
    {
        return (FcChart) m_chartGraphic.getGraphicFrame().getAPI();
    }

    /**
     * Walks FcChart to chart graphic, then to its frame, then to the frame's client data, and
     * returns the GRObject stored there. The client data must be a ClientDataImpl and the stored
     * object a GRChart, or a cast fails.
     */
    public static GRChart getGRChart(FcChart fcChart)
    {
        ChartGraphicImpl ci = ChartGraphicImpl.fromFcChart(fcChart);
        ClientDataImpl cd = (ClientDataImpl) ci.getGraphicFrame().m_cd;
        return (GRChart) cd.getGRObject();
    }

    /**
     * Unlike the setters, the link-range getters do not wrap runtime exceptions.
     */
    public String getLinkRange()
    {
        return m_chartGraphic.getLinkRange();
    }

    public String getLinkRangeLocal()
    {
        return m_chartGraphic.getLinkRangeLocal();
    }

    /**
     * group selects the series; an out-of-range group fails inside the chart graphic and arrives
     * as F1Exception.
     */
    public String getSeriesName(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesName(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public String getSeriesNameLocal(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesNameLocal(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public String getTitle()
    {
        return m_chartGraphic.getTitle();
    }

    public String getTitleLocal()
    {
        return m_chartGraphic.getTitleLocal();
    }

    /**
     * The X, Y and size value formula getters below share this shape: series index in, formula
     * text out, runtime failures wrapped.
     */
    public String getSeriesXValueFormula(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesXValueFormula(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public String getSeriesXValueFormulaLocal(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesXValueFormulaLocal(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }
    
    /**
     * Same contract as getSeriesXValueFormula, for Y values.
     */
    public String getSeriesYValueFormula(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesYValueFormula(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public String getSeriesYValueFormulaLocal(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesYValueFormulaLocal(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Same contract as getSeriesXValueFormula, for size values.
     */
    public String getSeriesSizeValueFormula(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesSizeValueFormula(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public String getSeriesSizeValueFormulaLocal(int group) throws F1Exception
    {
        try
        {
            return m_chartGraphic.getSeriesSizeValueFormulaLocal(group);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Reads the series orientation; setLinkRange and setLinkRangeLocal take this same flag
     * together with the range.
     */
    public boolean isSeriesInRows()
    {
        return m_chartGraphic.isSeriesInRows();
    }

    /**
     * The argument is named axisgroup but goes straight to the chart graphic's removeSeries; a
     * runtime failure there becomes F1Exception.
     */
    public void removeSeries(int axisgroup) throws F1Exception
    {
        try
        {
            m_chartGraphic.removeSeries(axisgroup);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * The title string is passed as given; the chart graphic decides whether the axis and group
     * are valid.
     */
    public void setAxisTitle(short whichAxis, int axisgroup, String title)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setAxisTitle(whichAxis, axisgroup, title);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public void setAxisTitleLocal(short whichAxis, int axisgroup, String title)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setAxisTitleLocal(whichAxis, axisgroup, title);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * The formula is passed as text; a runtime failure while the chart graphic handles it surfaces
     * as F1Exception.
     */
    public void setCategoryFormula(String formula) throws F1Exception
    {
        try
        {
            m_chartGraphic.setCategoryFormula(formula);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public void setCategoryFormulaLocal(String formula) throws F1Exception
    {
        try
        {
            m_chartGraphic.setCategoryFormulaLocal(formula);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Because this class implements com.f1j.chart.Constants, constants from that interface can be
     * named here without qualification.
     */
    public void setChartType(short type) throws F1Exception
    {
        try
        {
            m_chartGraphic.setChartType(type);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * The range and the series orientation are set in one call, so the chart graphic sees both
     * together.
     */
    public void setLinkRange(String formula, boolean seriesInRows) throws F1Exception
    {
        try
        {
            m_chartGraphic.setLinkRange(formula, seriesInRows);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Same as setLinkRange, but it calls the chart graphic's Local variant.
     */
    public void setLinkRangeLocal(String formula, boolean seriesInRows)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setLinkRangeLocal(formula, seriesInRows);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * The series name is given as a formula string and passed through unchanged.
     */
    public void setSeriesName(int group, String formula) throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesName(group, formula);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public void setSeriesNameLocal(int group, String formula) throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesNameLocal(group, formula);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * The parameter is named formula and goes unchanged to the chart graphic's setTitle.
     */
    public void setTitle(String formula) throws F1Exception
    {
        try
        {
            m_chartGraphic.setTitle(formula);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public void setTitleLocal(String formula) throws F1Exception
    {
        try
        {
            m_chartGraphic.setTitleLocal(formula);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * The X, Y and size value setters below share this shape: series index and formula text in,
     * runtime failures wrapped.
     */
    public void setSeriesXValueFormula(int group, String value)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesXValueFormula(group, value);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public void setSeriesXValueFormulaLocal(int group, String value)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesXValueFormulaLocal(group, value);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Same contract as setSeriesXValueFormula, for Y values.
     */
    public void setSeriesYValueFormula(int group, String value)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesYValueFormula(group, value);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    public void setSeriesYValueFormulaLocal(int group, String value)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesYValueFormulaLocal(group, value);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Same contract as setSeriesXValueFormula, for size values.
     */
    public void setSeriesSizeValueFormula(int group, String value)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesSizeValueFormula(group, value);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }

    /**
     * Same as setSeriesSizeValueFormula, but it calls the chart graphic's Local variant.
     */
    public void setSeriesSizeValueFormulaLocal(int group, String value)
        throws F1Exception
    {
        try
        {
            m_chartGraphic.setSeriesSizeValueFormulaLocal(group, value);
        }
        catch (RuntimeException e)
        {
            throw new F1Exception(e);
        }
    }
}
