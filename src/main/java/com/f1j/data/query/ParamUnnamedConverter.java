/*
 * Gives names to unnamed parameters, leaving entries that contain ':' as they are. The name comes
 * from the database query parameter at the same index when there is one, and that parameter is
 * then switched to named; otherwise the next unnamed report parameter name is taken.
 */
package com.f1j.data.query;

import com.f1j.ss.report.ReportParameterCollection;

class ParamUnnamedConverter
{
	private final ReportParameterCollection m_rpc;
	private final DatabaseQueryParamCollection m_dqpc;

	ParamUnnamedConverter(ReportParameterCollection parameters)
	{
		this(parameters, null);
	}

	ParamUnnamedConverter(ReportParameterCollection parameters, DatabaseQueryParamCollection dqpc)
	{
		m_dqpc = dqpc;
		m_rpc = parameters;
	}
	
	ParamParserData[] convertParameters(ParamParserData[] rawParameters) 
	{
		ParamParserData[] rval = new ParamParserData[rawParameters.length];
		
		for (int i = 0; i < rawParameters.length; i++) 
		{
			ParamParserData pp = rawParameters[i];
			
			// for unnamed parameters
			if (pp.getConvertedString().indexOf(':') == -1) 
			{
				// i is the position among all found parameters, named ones included.
				if (m_dqpc != null && m_dqpc.getParameter(i) != null) {
					pp = convertParameterData(m_dqpc.getParameter(i).getName(), pp);
					((DatabaseQueryParamCollectionImpl)m_dqpc).convertToNamedParameter(i);
				}
				else {
					pp = convertParameterData(m_rpc.getNextUnnamedParameter(), pp);
				}
			}
			
			rval[i] = pp;
		}
		
		return rval;
	}
	
	private ParamParserData convertParameterData(String parameterName, ParamParserData pp)
	{
		StringBuffer sb = new StringBuffer();
		String converted = pp.getConvertedString();
		
		if (converted.startsWith(Character.toString(ParamParserConstants.SQL_WILDCARD))) 
		{
			sb.append('%');
		}
		
		// Surrounding wildcards are kept: "%?" with the name p1 becomes "%:p1".
		sb.append(ParamParserConstants.START_PARAM).append(parameterName);
		
		if (converted.endsWith(Character.toString(ParamParserConstants.SQL_WILDCARD))) 
		{
			sb.append('%');
		}
		
		return new ParamParserData(pp, sb.toString());
	}
}
