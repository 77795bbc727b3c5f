/*
 * Replaces each parameter span with its converted text, adding up the length change so that later
 * spans, recorded against the original string, stay aligned.
 */
package com.f1j.data.query;

class ParamSplicer
{

	static String spliceParameterData(String originalString, ParamParserData[] rawParameters)
	{
		String rval = originalString;
		int adjustment = 0;
		
		for (int i = 0; i < rawParameters.length; i++) 
		{
			ParamParserData pp = rawParameters[i];
			
			rval = rval.substring(0, pp.getStart() + adjustment) + pp.getConvertedString() + rval.substring(pp.getEnd() + adjustment);
			adjustment += pp.getConvertedString().length() - pp.getOriginalString().length();
		}
		
		return rval;
	}

}
