/*
 * Builds the ordered list of database query parameters that fill JDBC placeholders, one for each
 * converted parameter whose text contains '?'. Named parameters are looked up by name, unnamed
 * ones by position, and each wrapper records whether the original text began or ended with '%'.
 */
package com.f1j.data.query;

import java.util.ArrayList;
import java.util.List;

class ParamMapCreator
{
	private final DatabaseQueryParamCollection m_parameters;

	ParamMapCreator(DatabaseQueryParamCollection parameters)
	{
		m_parameters = parameters;
	}
	
	ParameterWrapper[] createParameterMap(ParamParserData[] raw, ParameterInfo[] rawParameterInfo)
	{
		List<ParameterWrapper> rval = new ArrayList<ParameterWrapper>();
		
		for (int i = 0; i < raw.length; i++) 
		{
			// Add parameters that need a jdbc placeholder
			if (raw[i].getConvertedString().contains("?")) 
			{
				DatabaseQueryParameter p = null;
				if (rawParameterInfo[i].isNamedParameter()) {
					p = m_parameters.getNamedParameter(rawParameterInfo[i].getName());
				}
				
				else {
					// i counts all found parameters, named ones included.
					p = m_parameters.getParameter(i);
				}
				
				if (p == null) {
					throw new RuntimeException("Parameter " + rawParameterInfo[i].getName() + " found but no matching named database query parameter present.");
				}
				
				rval.add(new ParameterWrapper(p, 
						raw[i].getOriginalString().startsWith(Character.toString(ParamParserConstants.SQL_WILDCARD)), 
						raw[i].getOriginalString().endsWith(Character.toString(ParamParserConstants.SQL_WILDCARD))));
			}

		}
		
		return rval.toArray(new ParameterWrapper[rval.size()]);
	}
}
