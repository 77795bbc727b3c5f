package com.f1j.data;

/**
 * A field a data range shows, as the report wizard chose it: its name, the label it is shown
 * under, the formula of a calculated field, its value format and its summary function with the
 * format of the summary. Instances don't change.
 */
public class DataRangeField
{
	private final String m_name;
	private final String m_display;
	private final String m_formula;
	private final String m_format;
	private final int m_summaryFunction;
	private final String m_summaryFormat;

	public DataRangeField(String name, String display, String formula, String format, int summaryFunction, String summaryFormat)
	{
		m_name = name;
		m_display = display;
		m_formula = formula;
		m_format = format;
		m_summaryFunction = summaryFunction;
		m_summaryFormat = summaryFormat;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDisplay()
	{
		return m_display;
	}

	/**
	 * Tells whether the field is calculated by a formula rather than read from the query.
	 */
	public boolean isFormula()
	{
		return m_formula != null && m_formula.length() > 0;
	}

	public String getFormula()
	{
		return m_formula;
	}

	public String getFormat()
	{
		return m_format;
	}

	public int getSummaryFunction()
	{
		return m_summaryFunction;
	}

	public String getSummaryFormat()
	{
		return m_summaryFormat;
	}
}
