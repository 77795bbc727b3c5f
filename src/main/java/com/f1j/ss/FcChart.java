/*
 * Reads and sets a worksheet chart's data and titles as strings. The data comes either from one
 * link range, laid out in rows or columns, or from a category formula plus a name and X, Y and
 * size formulas for each series. Series are addressed by an int index, and addSeries and
 * removeSeries change how many there are. Changes that clash with sheet data declare
 * DataConflictException.
 */
package com.f1j.ss;

import com.f1j.chart.ChartModel;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

/**
 * A chart placed on a worksheet as a drawing shape. Its data comes from ranges of the book: a
 * link range, or a category formula and one formula set per series. The Local forms take and give
 * formulas in the user's locale.
 */
public interface FcChart extends com.f1j.drawing.Shape
{
   /**
    * Besides the data conflict, this declares InvalidStateException. So do removeSeries, the
    * category formula members and the X and size formula members.
    */
   void addSeries() throws DataConflictException, InvalidStateException;
   /**
    * An axis title is addressed by two values: a short how code and an int axis index.
    */
   String getAxisTitle(short how, int axis) throws InvalidArgumentException;
   String getAxisTitleLocal(short how, int axis) throws InvalidArgumentException;
   String getCategoryFormula() throws DataConflictException, InvalidStateException;
   String getCategoryFormulaLocal() throws DataConflictException, InvalidStateException;
   /**
    * The chart model behind the chart, next to the formula strings this interface reads and
    * writes.
    */
   ChartModel getChartModel();
   short getChartType();
   /**
    * Gives back the range string that setLinkRange set.
    */
   String getLinkRange();
   String getLinkRangeLocal();
   /**
    * A series name is read by its int index. An index that does not fit declares
    * InvalidArgumentException.
    */
   String getSeriesName(int series) throws DataConflictException, InvalidArgumentException;
   String getSeriesNameLocal(int series) throws DataConflictException, InvalidArgumentException;
   String getTitle();
   String getTitleLocal();
   /**
    * Unlike the Y formula getters, the X and size getters also declare InvalidStateException.
    */
   String getSeriesXValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   String getSeriesXValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   String getSeriesYValueFormula(int series) throws DataConflictException, InvalidArgumentException;
   String getSeriesYValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException;
   String getSeriesSizeValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   String getSeriesSizeValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   /**
    * Gives back the orientation passed as the seriesInRows argument of setLinkRange or
    * setLinkRangeLocal.
    */
   boolean isSeriesInRows();
   void removeSeries(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   void setAxisTitle(short how, int axis, String title) throws InvalidArgumentException, InvalidStateException;
   void setAxisTitleLocal(short how, int axis, String title) throws InvalidArgumentException;
   void setCategoryFormula(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   void setCategoryFormulaLocal(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   /**
    * Declares com.f1j.util.InvalidArgumentException and F1Exception, not the package's
    * InvalidArgumentException used by the other members.
    */
   void setChartType(short type) throws com.f1j.util.InvalidArgumentException, F1Exception;
   /**
    * Sets the range and its series orientation in a single call.
    */
   void setLinkRange(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException;
   void setLinkRangeLocal(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException;
   void setSeriesName(int series, String title) throws DataConflictException, InvalidArgumentException;
   void setSeriesNameLocal(int series, String title) throws DataConflictException, InvalidArgumentException;
   void setTitle(String title) throws InvalidArgumentException;
   void setTitleLocal(String title) throws InvalidArgumentException;
   void setSeriesXValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   void setSeriesXValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   void setSeriesYValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException;
   void setSeriesYValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException;
   void setSeriesSizeValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   void setSeriesSizeValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException;
   /**
    * The sheet that holds this chart.
    */
   Sheet getSheet();
   /**
    * Takes its settings from another chart given as the source, and declares the general
    * F1Exception.
    */
   void copy(FcChart source) throws F1Exception;
}
