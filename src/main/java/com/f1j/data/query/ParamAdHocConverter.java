package com.f1j.data.query;

import com.f1j.util.StringHelpers;

import java.util.regex.Matcher;

/**
 * Class ParamAdHocConverter rewrites adhoc parameters in the SQL that have
 * no column so that they carry the column of the matching parameter.
 */
class ParamAdHocConverter
{
	private final DatabaseQueryParamCollection m_parameters;
	private final String m_column;

	ParamAdHocConverter(DatabaseQueryParamCollection parameters)
	{
		m_parameters = parameters;
		m_column = null;
	}
	
	ParamAdHocConverter(String column)
	{
		m_parameters = null;
		m_column = column;
	}

	/**
	 * Returns one entry per input, in the same order; parameterInfo must be parallel to
	 * rawParameters. Entries that are not adhoc pass through unchanged.
	 */
	ParamParserData[] convertParameters(ParamParserData[] rawParameters, ParameterInfo[] parameterInfo)
	{
		ParamParserData[] rval = new ParamParserData[rawParameters.length];
		
		for (int i = 0; i < rawParameters.length; i++) 
		{
			ParamParserData pp = rawParameters[i];
			
			// Convert adhoc parameters
			if (parameterInfo[i].isAdHocParameter())
			{
				pp = convertParameterData(parameterInfo[i].getName(), pp);
			}
			
			rval[i] = pp;
		}
		
		return rval;
	}


	/**
	 * If the parameter has the adhoc form without a column, it will
	 * be expanded to look like this: 
	 * %:?name(column)% or %:!name(column)%, keeping any wildcards it had.
	 */
	private ParamParserData convertParameterData(String parameterName, ParamParserData pp)
	{
		String converted = pp.getConvertedString();
		Matcher m = ParamParserConstants.OLD_ADHOC_PATTERN.matcher(converted);
		
		// verify pp contains an adhoc parameter
		if (m.matches() == false) {
			return pp;
		}
		
		String columnName = null;
		
		// With a collection, the column comes from the named parameter; otherwise the
		// constructor's column is used for every adhoc parameter.
		if (m_parameters != null) {
			DatabaseQueryParameter dqp = m_parameters.getNamedParameter(parameterName);
			
			if (dqp == null) {
				throw new RuntimeException("Adhoc parameter found but no matching named database query parameter present.");
			}
			
			columnName = dqp.getColumn();
		}
		
		else {
			columnName = m_column;
		}
		
		if (StringHelpers.isNullOrEmpty(columnName)) {
			throw new RuntimeException("Adhoc parameter found but database query parameter column was null or empty.");
		}
		
		// Example: "%:?city%" with column "town" becomes "%:?city(town)%"; group 1 is "%:?" and
		// group 3 the trailing "%".
		StringBuffer sb = new StringBuffer();
		sb.append(m.group(1));
		sb.append(parameterName);
		sb.append('(').append(columnName).append(')');
		sb.append(m.group(3));
		return new ParamParserData(pp, sb.toString());
	}

}
