package com.f1j.data.query;

import com.f1j.ss.DefinedName;
import com.f1j.util.Group;

public class ParamHelper
{
	/**
	 * Strips one prefix character, or two for ":?" and ":!", so ":?city" gives "city". Other
	 * strings come back unchanged.
	 */
	public static String getNameFromParameter(String str)
	{
		String rval = str;
		if (isParameter(str))
			rval = str.substring(isAdHocParameter(str) ? 2 : 1);
		return rval;
	}
	
	static boolean isInputOutputParameterName(String value)
	{
		// The whole string must be "name|name" made of word characters.
		return value.matches("\\w+\\|\\w+");
	}

	/**
	 * Determine if the given String c is a database parameter or not.
	 * @param c A String containing the character to compare
	 * @return true if a valid database parameter, otherwise false
	 */
	public static boolean isParameter(String c)
	{
		return (c != null &&
				c.length() > 0 &&
				(c.charAt(0) == ParamParserConstants.START_PARAM || c.charAt(0) == ParamParserConstants.START_OUTPUT));
	}

	/**
	 * isAdHocTrueParameter
	 * Determines if the parameter is an adhoc parameter that means to include the condition.
	 * Basically it looks for :?something
	 */
	public static boolean isAdHocTrueParameter(String param)
	{

		return (param != null &&
				param.length() > 1 &&
				param.charAt(0) == ParamParserConstants.START_PARAM &&
				param.charAt(1) == ParamParserConstants.ADHOC_TRUE_MARKER);
	}

	/**
	 * isAdHocFalseParameter
	 * Determines if the parameter is an adhoc parameter that means to exclude the condition.
	 * Basically it looks for :!something
	 */
	public static boolean isAdHocFalseParameter(String param)
	{

		return (param != null &&
				param.length() > 1 &&
				param.charAt(0) == ParamParserConstants.START_PARAM &&
				param.charAt(1) == ParamParserConstants.ADHOC_FALSE_MARKER);
	}

	public static boolean isAdHocParameter(String param)
	{
		return (isAdHocTrueParameter(param) || isAdHocFalseParameter(param));
	}

	/**
	 * isValidName
	 * Checks to see if the name given, without its parameter prefix, is a valid defined name.
	 */
	public static boolean isValidName(Group group, String input)
	{
		// The prefix is stripped after trimming; input that is only a prefix, such as ":", yields
		// false.
		input = input.trim();
		if (input.length() <= 0) {
			return false;
		}

		// If this is an adhoc parameter, ensure the name is of the form :?xxxxx or :!xxxxx
		if (ParamHelper.isAdHocParameter(input)) {
			input = input.substring(2);
		}
		// If this is just a parameter, ensure the name is of the form :xxxxx
		else if (ParamHelper.isParameter(input)) {
			input = input.substring(1);
		}

		if (input.length() <= 0) {
			return false;
		}

		// The lock covers only the DefinedName check and is released even if it throws.
		group.getLock();
		try {
			if (DefinedName.isValidName(group, input)) {
				return true;
			}
		}
		finally {
			group.releaseLock();
		}
		return false;
	}
}
