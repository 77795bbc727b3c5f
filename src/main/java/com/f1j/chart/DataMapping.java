/*
 * Declares paired getters and setters for the formula strings a chart takes its data and titles
 * from: the chart title, the X, Y, Y2 and Z axis titles, and the series name, X, Y, size and
 * category values. Each property has a plain accessor pair and a Local pair of the same shape.
 * Every setter may throw F1Exception. The getters for the Y2 and Z titles, X, sizes and categories
 * also declare exceptions, so callers must handle a refused read.
 */
package com.f1j.chart;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

/**
 * The mapping of a chart to its data: the formulas that give the series names, their X, Y and
 * size values, the categories and the titles.
 */
public interface DataMapping {

    String getChartTitleFunction();

    String getChartTitleFunctionLocal();

    void setChartTitleFunction(String function) throws F1Exception;

    void setChartTitleFunctionLocal(String function) throws F1Exception;

    String getXAxisTitleFunction();

    String getXAxisTitleFunctionLocal();

    void setXAxisTitleFunction(String function) throws F1Exception;

    void setXAxisTitleFunctionLocal(String function) throws F1Exception;

    String getYAxisTitleFunction();

    String getYAxisTitleFunctionLocal();

    void setYAxisTitleFunction(String function) throws F1Exception;

    void setYAxisTitleFunctionLocal(String function) throws F1Exception;

    /**
     * Unlike the chart, X and Y title getters, the Y2 and Z title getters declare F1Exception.
     */
    String getY2AxisTitleFunction() throws F1Exception;

    String getY2AxisTitleFunctionLocal() throws F1Exception;

    void setY2AxisTitleFunction(String function) throws F1Exception;

    void setY2AxisTitleFunctionLocal(String function) throws F1Exception;

    String getZAxisTitleFunction() throws F1Exception;

    String getZAxisTitleFunctionLocal() throws F1Exception;

    void setZAxisTitleFunction(String function) throws F1Exception;

    void setZAxisTitleFunctionLocal(String function) throws F1Exception;

    String getNameFunction();

    String getNameFunctionLocal();

    void setNameFunction(String function) throws F1Exception;

    void setNameFunctionLocal(String function) throws F1Exception;

    /**
     * The X getters declare InvalidStateException, so a chart in the wrong state can refuse the
     * read.
     */
    String getXFunction() throws InvalidStateException;

    String getXFunctionLocal() throws InvalidStateException;

    void setXFunction(String function) throws F1Exception;

    void setXFunctionLocal(String function) throws F1Exception;

    /**
     * The Y getters declare no checked exception, unlike the X and sizes getters.
     */
    String getYFunction();

    String getYFunctionLocal();

    void setYFunction(String function) throws F1Exception;

    void setYFunctionLocal(String function) throws F1Exception;

    /**
     * Like the X getters, the sizes getters declare InvalidStateException.
     */
    String getSizesFunction() throws InvalidStateException;

    String getSizesFunctionLocal() throws InvalidStateException;

    void setSizesFunction(String function) throws F1Exception;

    void setSizesFunctionLocal(String function) throws F1Exception;

    /**
     * Categories are only available when the chart does not use an X value scale, the opposite
     * of the X function accessors.
     */
    String getCategoriesFunction() throws InvalidStateException;

    String getCategoriesFunctionLocal() throws InvalidStateException;

    void setCategoriesFunction(String function) throws F1Exception;

    void setCategoriesFunctionLocal(String function) throws F1Exception;
}
