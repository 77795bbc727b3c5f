package com.f1j.data.query;

import com.f1j.ss.report.ReportParameterCollection;

/**
 * Interface ParamParser is a utility for finding and converting
 * the parameters in sql.
 */
public interface ParamParser
{

	/**
	 * This converts adhoc parameters without a column in the sql to include the column
	 * of the matching named database query parameter.
	 * 
	 * @return sql with the converted adhoc parameters
	 */
	String convertAdhocParameters(String sql, DatabaseQueryParamCollection parameters);

	/**
	 * This converts adhoc parameters without a column in the sql to include the given column.
	 * 
	 * @return sql with the converted adhoc parameters
	 */
	 String convertAdhocParameters(String sql, String column);
	
	/**
	 * This converts unnamed parameters to parameter names. If the DatabaseQueryParameter
	 * defines a NamedParam string value, then that name is used. Otherwise, an unused parameter
	 * name is used.
	 */
	 String convertUnnamedParameters(String sql, DatabaseQueryParamCollection parameters,
			ReportParameterCollection reportParameters);

	/**
	 * This will parse, convert the parameters for jdbc, and then create
	 * the ParameterWrapper array by adding them for the list of parameters sent in. This will 
	 * return the array for the way that JDBC specifies the values. Basically one question mark. You know,
	 * just like this one -> "?"
	 * 
	 * @return the jdbc parameter array
	 */
	 ParameterWrapper[] getParameterMap(String sql, DatabaseQueryParamCollection parameters);

	/**
	 * This converts input sql to readable jdbc sql.
	 */
	String convertSQLForJDBC(String sql, DatabaseQueryParamCollection parameters);

	/**
	 * Returns information about the parameters that are found in the sql. Named parameters are matched by
	 * letters, numbers, and underscores.
	 */
	ParameterInfo[] getParameterInfo(String sql);
}
