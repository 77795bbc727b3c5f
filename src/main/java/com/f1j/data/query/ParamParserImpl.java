/*
 * Runs the parameter pipeline for each ParamParser operation: ParamFinder locates parameters,
 * ParamInfoCreator classifies them, a converter rewrites each one, and ParamSplicer writes the
 * rewritten text back into the SQL. The stored-procedure flag set at construction is passed to
 * every search, which lets '|' mark output parameters. Each call rescans the SQL and keeps nothing
 * between calls. The arrays stay index-aligned through the pipeline, so the i-th info entry
 * describes the i-th found parameter.
 */
package com.f1j.data.query;

import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.StringHelpers;

public class ParamParserImpl implements ParamParser
{
	private final boolean m_storedProc;
	
    public ParamParserImpl(boolean storedProc)
    {
    	m_storedProc = storedProc;
    }

	public String convertAdhocParameters(String parameterizedSQL, DatabaseQueryParamCollection parameters) {
		ParamAdHocConverter converter = new ParamAdHocConverter(parameters);
		ParamParserData[] rawParameters = ParamFinder.findParameters(parameterizedSQL, m_storedProc);
		ParameterInfo[] rawParameterInfo = ParamInfoCreator.getParameterInfo(rawParameters);
		// Entries the converter leaves unchanged splice back as their own text, so only adhoc
		// parameters without a column change.
		ParamParserData[] results = converter.convertParameters(rawParameters, rawParameterInfo);
		return ParamSplicer.spliceParameterData(parameterizedSQL, results);
	}
	
	public String convertAdhocParameters(String parameterizedSQL, String column) {
		ParamAdHocConverter converter = new ParamAdHocConverter(column);
		ParamParserData[] rawParameters = ParamFinder.findParameters(parameterizedSQL, m_storedProc);
		ParameterInfo[] rawParameterInfo = ParamInfoCreator.getParameterInfo(rawParameters);
		ParamParserData[] results = converter.convertParameters(rawParameters, rawParameterInfo);
		return ParamSplicer.spliceParameterData(parameterizedSQL, results);
	}

	public String convertUnnamedParameters(String parameterizedSQL, 
										   DatabaseQueryParamCollection parameters,
										   ReportParameterCollection reportParameters)
	{
		// No ParameterInfo step here: the converter spots unnamed entries by the absence of ':' in
		// their text.
		ParamUnnamedConverter converter = new ParamUnnamedConverter(reportParameters, parameters);
		ParamParserData[] raw = ParamFinder.findParameters(parameterizedSQL, m_storedProc);
		ParamParserData[] results = converter.convertParameters(raw);
		return ParamSplicer.spliceParameterData(parameterizedSQL, results);
	}

	public ParameterWrapper[] getParameterMap(String sql, DatabaseQueryParamCollection parameters)
	{
		ParamParserData[] rawParameters = ParamFinder.findParameters(sql, m_storedProc);
		ParameterInfo[] rawParameterInfo = ParamInfoCreator.getParameterInfo(rawParameters);
		ParamJDBCConverter converter = new ParamJDBCConverter(parameters);
		ParamParserData[] elements = converter.convertParameters(rawParameters, rawParameterInfo);
		ParamMapCreator creator = new ParamMapCreator(parameters);
		// Takes the converted elements to tell placeholders from adhoc conditions, and the raw
		// info for names.
		return creator.createParameterMap(elements, rawParameterInfo);
	}

	public String convertSQLForJDBC(String parameterizedSQL, DatabaseQueryParamCollection parameters)
	{
		ParamParserData[] rawParameters = ParamFinder.findParameters(parameterizedSQL, m_storedProc);
		ParameterInfo[] rawParameterInfo = ParamInfoCreator.getParameterInfo(rawParameters);
		ParamJDBCConverter converter = new ParamJDBCConverter(parameters);
		ParamParserData[] elements = converter.convertParameters(rawParameters, rawParameterInfo);
		return ParamSplicer.spliceParameterData(parameterizedSQL, elements);
	}

	/**
	 * Extracts the ParameterInfo from the parameterized SQL.
	 */
	public ParameterInfo[] getParameterInfo(String parameterizedSQL)
	{
		// Null or empty SQL yields an empty array without scanning.
		ParameterInfo[] rval = new ParameterInfo[0];
		
		if (StringHelpers.isNotNullOrEmpty(parameterizedSQL)) {
			ParamParserData[] rawParameters = ParamFinder.findParameters(parameterizedSQL, m_storedProc);
			rval = ParamInfoCreator.getParameterInfo(rawParameters);
		}
		
		return rval;
	}
}
