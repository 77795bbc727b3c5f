/*
 * Declares what callers can do with a chart on a sheet beyond the Graphic operations: read and
 * change its type, titles, linked range and the formulas of each series, and reach its ChartModel
 * and DataMapping. Every String getter and setter here comes as a plain and a Local pair taking
 * the same arguments. Series are picked by an int index, and the methods report bad input or state
 * through checked exceptions that differ from method to method.
 */
package com.f1j.ss;

import com.f1j.chart.ChartModel;
import com.f1j.chart.DataMapping;
import com.f1j.drawing.Graphic;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

/**
 * A chart placed on a sheet: its type, title, axis titles, linked range and series formulas.
 * The <code>...Local</code> forms take and give formulas in the current locale.
 */
public interface ChartGraphic extends Graphic
{
    /**
     * Declares InvalidStateException alongside DataConflictException, as removeSeries and the
     * category-formula methods do.
     */
    public void addSeries() throws DataConflictException, InvalidStateException;

    public String getAxisTitle(short how, int axis) throws InvalidArgumentException;

    public String getAxisTitleLocal(short how, int axis) throws InvalidArgumentException;

    public String getCategoryFormula() throws DataConflictException, InvalidStateException;

    public String getCategoryFormulaLocal() throws DataConflictException, InvalidStateException;

    public ChartModel getChartModel();

    public DataMapping getDataMapping();

    public short getChartType();

    public String getLinkRange();

    public String getLinkRangeLocal();

    public String getSeriesName(int series) throws DataConflictException, InvalidArgumentException;

    public String getSeriesNameLocal(int series) throws DataConflictException, InvalidArgumentException;

    public String getTitle();

    public String getTitleLocal();

    /**
     * The X-value and size-value formula methods declare InvalidStateException, which the Y-value
     * and series-name methods do not, so a caller looping over all of them must handle it only for
     * these.
     */
    public String getSeriesXValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public String getSeriesXValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public String getSeriesYValueFormula(int series) throws DataConflictException, InvalidArgumentException;

    public String getSeriesYValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException;

    public String getSeriesSizeValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public String getSeriesSizeValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public boolean isSeriesInRows();

    public void removeSeries(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    /**
     * Only this plain form declares InvalidStateException; setAxisTitleLocal declares just
     * InvalidArgumentException, so code moving between the two forms must change its catch
     * clauses.
     */
    public void setAxisTitle(short how, int axis, String title) throws InvalidArgumentException, InvalidStateException;

    public void setAxisTitleLocal(short how, int axis, String title) throws InvalidArgumentException;

    public void setCategoryFormula(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public void setCategoryFormulaLocal(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    /**
     * Names com.f1j.util.InvalidArgumentException in full, a different class from the
     * InvalidArgumentException of this package that the other methods declare, and adds the
     * broader F1Exception.
     */
    public void setChartType(short type) throws com.f1j.util.InvalidArgumentException, F1Exception;

    /**
     * The range and the seriesInRows flag are given in one call; this interface has no separate
     * setter for the series orientation.
     */
    public void setLinkRange(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException;

    public void setLinkRangeLocal(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException;

    public void setSeriesName(int series, String title) throws DataConflictException, InvalidArgumentException;

    public void setSeriesNameLocal(int series, String title) throws DataConflictException, InvalidArgumentException;

    public void setTitle(String title) throws InvalidArgumentException;

    public void setTitleLocal(String title) throws InvalidArgumentException;

    public void setSeriesXValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public void setSeriesXValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public void setSeriesYValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException;

    public void setSeriesYValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException;

    public void setSeriesSizeValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;

    public void setSeriesSizeValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;
}
