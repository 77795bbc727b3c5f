package com.f1j.chart;

import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ValueArray;

//------------------------------------------------------------------------
// Interfaces
//------------------------------------------------------------------------

/** This class contains formulas and / or data to use when drawing a chart.
 * If there is no chart series then nothing will be drawn.
 * A chart series consists of a Name value,
 * and either X,Y values, or categories, values and sizes (for bubble charts).
 * Values are numbers or text.
 */
public interface RWDataSource
{
	/**
	 * Selects which array of a series a call addresses. It is always passed together with the
	 * series index.
	 */
	public enum SeriesValueType
	{
		/**
		 * The series name, not a per-point array.
		 */
		name,
		y,
		x,
		/**
		 * Used only by bubble charts.
		 */
		size
	};

	/**
	 * Selects the axis in the axis-title calls. Those calls also take an axis group number.
	 */
	public static enum AxisType
	{
		x,
		y,
		z
	};

	/**
	 * What getValueDataType reports. Values are either numbers or text.
	 */
	public static enum DataType
	{
		numeric,
		text
	};

	/**
	 * Set a formula for one of the datasource arrays.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either Name, X, Y, Size (bubble charts only).
	 * @param programFormula
	 * The formula for this value array, or <code>null</code> to delete it.
	 */
	void setValueFormula(int index, SeriesValueType vt, String programFormula);

	/**
	 * Returns the formula associated with this source array.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either Name, X, Y, Size (bubble charts only).
	 * @return
	 * The formula for this value array.
	 */
	String getValueFormula(int index, SeriesValueType vt);

	/**
	 * Set text data for one of the datasource arrays.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either Name, X, Y, Size (bubble charts only).
	 * @param textData
	 * The value text, not a programmatic formula. They are just plain strings
	 */
	void setValueText(int index, SeriesValueType vt, String textData);

	/**
	 * Returns the text data associated with this source array.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either Name, X, Y, Size (bubble charts only).
	 */
	String getValueText(int index, SeriesValueType vt);


	/**
	 * Set the array ref for one of the datasource arrays.
	 * 
	 * @param index			Chart Series number
	 * @param vt			Either Name, X, Y, Size (bubble charts only)
	 * @param dataArrayRef	The array ref for this value array or <code>null</code> to delete it
	 * @throws F1Exception if the array cannot be set
	 */
	void setValueArray(int index, SeriesValueType vt, ValueArray dataArrayRef)
		throws F1Exception;

	/**
	 * Returns the array ref for one of the datasource arrays.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either name, x, y, or size (bubble charts only).
	 * @return
	 * The ref to the value array
	 */
	ValueArray getValueArray(int index, SeriesValueType vt);


	/**
	 * Returns the value data type of the one of the datasource arrays.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either name, x, y, or size (bubble charts only).
	 */
	DataType getValueDataType(int index, SeriesValueType vt);

	/**
	 * Remove a NULL series from a datasource
	 */
	void deleteNullSeries();

	/**
	 * Returns true when the partial formula is a multi level formula.
	 * 
	 * @param index
	 * Chart Series number.
	 * @param vt
	 * Either name, x, y, or size (bubble charts only).
	 */
	boolean  isMultiLevelFormula(int index, SeriesValueType vt);

	/**
	 * Returns the group.
	 */
	public Group getGroup();

	/**
	 * Deletes the name of a value.
	 */
	public void deleteTitle();

	/**
	 * Gets the formula or cells texts for the name of a value.
	 * 
	 * @return
	 * The formula or cells texts for the name of a value.
	 */
	public String getTitle();

	/**
	 * Only return formula name part if formula.
	 * 
	 * @return
	 * Formula or <code>null</code>.
	 */
	public String getTitleAsFormula();

	/**
	 * Sets a formula or static strings to the name of a value.
	 * 
	 * @param Title
	 * The formula or static strings to the name of a value
	 */
	public void setTitle(String Title);

	/**
	 * Sets a formula for the name of a value.
	 * 
	 * @param formula
	 * The formula for the name of a value
	 */
	public void setTitleAsFormula(String formula);

	/**
	 * Returns the text or formula of an axis title.
	 * 
	 * @param nAxis
	 * The axis.
	 * @param nParam
	 * The axis group.
	 * @return the text or formula of the axis title
	 */
	public String getAxisTitle(AxisType nAxis, int nParam);

	/**
	 * Returns the formula of an axis title.
	 * 
	 * @param nAxis
	 * The axis.
	 * @param nParam
	 * The axis group.
	 * @return the formula of the axis title
	 */
	public String getAxisTitleAsFormula(AxisType nAxis, int nParam);

	/**
	 * Sets the text or formula of an axis title.
	 * 
	 * @param nAxis
	 * The axis.
	 * @param nParam
	 * The axis group.
	 * @param textOrFormula
	 * The text or formula of the axis title.
	 */
	public void setAxisTitle(AxisType nAxis, int nParam, String textOrFormula);

	/**
	 * Unlike setAxisTitle, which accepts text or a formula, this takes the string as a formula.
	 */
	public void setAxisTitleAsFormula(AxisType nAxis, int nParam, String formula);

} // interface RWDataSource
