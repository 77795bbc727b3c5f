package com.f1j.data.query;

import java.util.regex.Matcher;

class ParamInfoCreator
{
	/**
	 * One ParameterInfo per found parameter, in the same order, built from the original text.
	 */
	static ParameterInfo[] getParameterInfo(ParamParserData[] parserData)
	{
		ParameterInfo[] rval = new ParameterInfo[parserData.length];

		for (int i = 0; i < parserData.length; i++)
			rval[i] = createParameterInfo(parserData[i].getOriginalString());

		return rval;
	}

	private static String stripWildcardCharacter(String s)
	{
		// Only a leading '%' is removed; a trailing one is absorbed by the pattern's optional "%".
		// s must not be empty.
		return (s.charAt(0) == ParamParserConstants.SQL_WILDCARD) ? s.substring(1) : s;
	}

	/**
	 * This creates parameter informaton. If the value is not a named parameter, it gets an empty name.
	 *
	 * @param param the parameter as found in the sql
	 * @return the parameter information
	 */
	private static ParameterInfo createParameterInfo(String param)
	{
		param = stripWildcardCharacter(param);
		ParameterInfo rval;
		int flags = 0x20;
		Matcher matcher = ParamParserConstants.PARAM_PATTERN_ADHOCCOLUMNS_NOT_REQUIRED.matcher(param);

		// named parameter
		if (matcher.matches())
		{
			String name = null;
			String column = null;
			flags |= 4;

			// input/output type - :xxxxx|yyyyy
			if (matcher.group(1) != null)
			{
				name = matcher.group(1);
				// 3 combines the bits set separately for ':' and '|' parameters below.
				flags |= 3;
			}
			// normal type with optional wildcard - %:xxxxx%
			else if (matcher.group(4) != null)
			{
				name = matcher.group(4);
				if (matcher.group(3).charAt(0) == ParamParserConstants.START_OUTPUT) {
					flags |= 2;
				}
				else {
					flags |= 1;
				}
			}
			// adhoc type with optional column :?xxxxx(column) or :!xxxxx(column)
			else if (matcher.group(7) != null)
			{
				flags |= 1;
				name = matcher.group(7);
				flags |= matcher.group(6).charAt(0) == ParamParserConstants.ADHOC_TRUE_MARKER ? 8
						: 16;
				// Backslash escapes are removed, so "a\)b" becomes "a)b"; an absent or empty
				// column stays null.
				column = (matcher.group(8) != null && matcher.group(8).length() > 0) ? matcher.group(8).replaceAll("\\\\(.)", "$1") : null;
			}

			rval = new ParameterInfo(flags, name);
			rval.setColumn(column);
		}
		else
		{
			assert param.contains(Character.toString(ParamParserConstants.PARAM_MARKER))
			|| param.contains(Character.toString(ParamParserConstants.START_OUTPUT)) : "If the parameter is not named, then it should be represented by a '?' or a '|'";

			// An unnamed '|' gets bit 2 and '?' bit 1, with an empty name.
			flags |= param.contains(Character.toString(ParamParserConstants.START_OUTPUT)) ? 2 : 1;
			rval = new ParameterInfo(flags, "");
		}

		return rval;
	}

}
