/*
 * Recognises stored-procedure call text in two shapes, a brace escape containing "call" and a
 * "begin ... end" block, and pulls out the procedure name and the parameter list. parse and
 * getProcedureName each try the subparsers in array order and use the first whose pattern matches
 * the whole string, returning null when none does. Parameters use a compact notation: a leading
 * ':' marks an input name (':?' and ':!' mark ad hoc ones), any other text is a literal value, and
 * text after the first '|' names an output.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.query.ParamParserImpl;
import com.f1j.data.query.ParameterInfo;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoredProcParser
{
	/**
	 * Group 1 is the text between "call" and the '(' of the argument list, so for "{call
	 * dbo.p(:a)}" it is " dbo.p", leading space included. Neither pattern sets DOTALL, so '.'
	 * stops at line breaks and a statement spread over several lines does not match.
	 */
	private static final Pattern MSSQL_STORED_PROCEDURE_PATTERN = Pattern.compile("\\{.*call(.*)\\(.*\\)\\}", Pattern.CASE_INSENSITIVE);
	/**
	 * When the text before '(' has no '=', group 1 captures the name; otherwise group 2 captures
	 * what follows the '='. For "begin :r := p(:a); end;" group 1 is unset and group 2 is " p".
	 */
	private static final Pattern ORACLE_STORED_PROCEDURE_PATTERN = Pattern.compile("^\\s*begin(?:([^=]+)|.+=(.+))\\(.*\\).*end.*", Pattern.CASE_INSENSITIVE);

	/**
	 * Order matters: the brace form is tried before the begin/end form, and the first match wins.
	 */
	private static final PatternSubParser[] subParsers =
	{
		new PatternSubParser(MSSQL_STORED_PROCEDURE_PATTERN),
		new PatternSubParser(ORACLE_STORED_PROCEDURE_PATTERN),
	};

	public static ParsedParameterInfo[] parse(final String sql)
	{
		ParsedParameterInfo[] parameterInfos = null;
		// A null result means no pattern matched; a matching call with no parameters yields an
		// empty array instead.
		for (int i = 0; (parameterInfos == null) && (i < subParsers.length); i++)
		{
			if (subParsers[i].isStoredProcedure(sql))
			{
				parameterInfos = subParsers[i].getParams(sql);
			}
		}
		return parameterInfos;
	}

	public static String getProcedureName(final String sql)
	{
		String procName = null;
		for (int i = 0; (procName == null) && (i < subParsers.length); i++)
		{
			if (subParsers[i].isStoredProcedure(sql))
			{
				procName = subParsers[i].getProcedureName(sql);
			}
		}
		return procName;
	}

	/**
	 * Get name part of an input parameter of the form :name|output
	 * @param param parameter text
	 * @return name part, or param unchanged if it is not an input parameter
	 */
	public static String getInputNameFromParameter(String param)
	{
		String inputParameterName = param;
		if (isInputParameter(param))
		{
			// For example, ":cust|out" gives "cust", ":?flag" gives "flag" and ":|out" gives null.
			// A '|' can never sit before nameIndex, because those positions hold ':', '?' or '!',
			// so the last branch runs only when there is no '|'.
			int nameIndex = isAdHocParameter(param) ? 2 : 1; // adHoc starts with :? or :!, others start with :

			int splitIndex = param.indexOf('|');
			if (splitIndex == nameIndex)
			{
				inputParameterName = null;
			}
			else if (splitIndex > nameIndex)
			{
				inputParameterName = param.substring(nameIndex, splitIndex);
			}
			else
			{
				inputParameterName = param.substring(nameIndex);
			}
		}
		return inputParameterName;
	}

	/**
	 * Get value part of a literal parameter of the form value|output
	 * @param param parameter text
	 * @return value part, null if the parameter starts with the separator,
	 *         or param unchanged if it is an input parameter
	 */
	public static String getInputValueFromParameter(String param)
	{
		String inputParameterValue = param;
		if (!isInputParameter(param))
		{
			// For "5|out" the value is "5"; for "abc" the whole text is returned.
			int splitIndex = param.indexOf('|');
			if (splitIndex == 0)
			{
				inputParameterValue = null;
			}
			else if (splitIndex > 0)
			{
				inputParameterValue = param.substring(0, splitIndex);
			}
			else
			{
				inputParameterValue = param.substring(0);
			}
		}
		return inputParameterValue;
	}

	public static String getOutputNameFromParameter(String param)
	{
		String outputParameterName = null;
		// indexOf gives -1 when there is no '|', so startIndex is 0 and the result stays null.
		// "5|out" gives "out", and a trailing '|' gives an empty name rather than null.
		int startIndex = param.indexOf('|') + 1;
		if (startIndex > 0)
		{
			outputParameterName = param.substring(startIndex);
		}
		return outputParameterName;
	}

	public static boolean isInputParameter(String parameterIn)
	{
		// Input parameters start with a ':'
		return parameterIn != null && parameterIn.length() > 0 && parameterIn.charAt(0) == ':';
	}

	public static int getParameterCountFromSignature(String signature)
	{
		int paramCount = 0;
		// An '=' after the first character counts as one return value. The text between the last
		// '(' and the last ')' adds one per comma-separated item, so "r = p(a,b)" gives 3 and
		// "p()" gives 0. String.split drops trailing empty items, so "p(a,)" counts only 1.
		if (signature.indexOf('=') > 0)
		{
			++paramCount;
		}
		if (signature.lastIndexOf('(') >= 0)
		{
			String paramList = signature.substring(signature.lastIndexOf('(')+1, signature.lastIndexOf(')'));
			if (paramList.length() > 0)
			{
				paramCount += paramList.split(",").length;
			}
		}
		return paramCount;

	}

	private static boolean isAdHocTrueParameter(String s)
	{
		return s != null && s.length() > 1 && s.charAt(0) == ':' && s.charAt(1) == '?';
	}

	private static boolean isAdHocFalseParameter(String s)
	{
		return s != null && s.length() > 1 && s.charAt(0) == ':' && s.charAt(1) == '!';
	}

	private static boolean isAdHocParameter(String s)
	{
		return isAdHocTrueParameter(s) || isAdHocFalseParameter(s);
	}

	static class ParsedParameterInfo
	{
		private final boolean m_isLiteral;
		private final String m_inputParameterValue;
		private final String m_outputParameterValue;

		private ParsedParameterInfo(boolean isLiteral, String inputParameterValue, String outputParameterValue)
		{
			// A literal whose value is null or empty, as for "|out", reports isLiteral() as false.
			m_isLiteral = (isLiteral && inputParameterValue != null && inputParameterValue.length() > 0);
			m_inputParameterValue = inputParameterValue;
			m_outputParameterValue = outputParameterValue;
		}

		public String getInputParameterValue()
		{
			return m_inputParameterValue;
		}

		public String getOutputParameterValue()
		{
			return m_outputParameterValue;
		}

		public boolean isLiteral()
		{
			return m_isLiteral;
		}
	}

	private static class PatternSubParser
	{
		private final Pattern m_pattern;
		/**
		 * Group 1 is greedy, so it ends at the last '(' that has a ')' somewhere after it;
		 * "p(f(x),y)" splits into group 1 "p(f" and group 2 "x),y".
		 */
		private static final Pattern PARAM_PATTERN = Pattern.compile("(.*)\\((.*)\\).*");

		private PatternSubParser(final Pattern pattern)
		{
			m_pattern = pattern;
		}

		private boolean isStoredProcedure(final String sql)
		{
			return m_pattern.matcher(sql).matches();
		}

		private ParsedParameterInfo[] getParams(final String sql)
		{
			List<ParsedParameterInfo> paramList = new ArrayList<ParsedParameterInfo>();

			Matcher paramMatcher = PARAM_PATTERN.matcher(sql);
			if (paramMatcher.matches() && paramMatcher.groupCount() > 0)
			{
				// does this stored procedure have a return parameter?
				ParamParserImpl simpleParamParser = new ParamParserImpl(true);

				// The first ParameterInfo found in the text before the argument list becomes an
				// output-only entry at index 0, so the return entry precedes every argument entry.
				ParameterInfo[] returnParams = simpleParamParser.getParameterInfo(paramMatcher.group(1));
				if (returnParams.length > 0)
				{
					int i = 0;
					ParsedParameterInfo paramDef =
						new ParsedParameterInfo(
								false,
								null,
								returnParams[i].getName());
					paramList.add(0, paramDef);
				}

				// get the non-return parameters
				if (paramMatcher.groupCount() > 1)
				{
					// Each comma-separated argument becomes one entry, kept in call order;
					// makeParameter chooses between input name and literal by the leading ':'.
					String[] strings = StringHelpers.commaDelimitedToArrayOfStrings(paramMatcher.group(2));
					if (strings != null)
					{
						for (String param : strings)
						{
							ParsedParameterInfo info = makeParameter(param);
							if (info != null)
							{
								paramList.add(info);
							}
						}
					}
				}
			}

			return paramList.toArray(new ParsedParameterInfo[paramList.size()]);
		}

		private String getProcedureName(final String sql)
		{
			String procName = null;
			Matcher m = m_pattern.matcher(sql);
			int groupCount = m.groupCount();
			if (m.matches())
			{
				int groupNum = 1; // first non-empty captured group holds the procedure name
				// For the begin/end pattern, group 1 is null when the call assigns a return value,
				// so the loop moves on to group 2. The returned name keeps any spaces the group
				// captured.
				while (StringHelpers.isNullOrEmpty(procName, true) && groupNum <= groupCount)
				{
					procName = m.group(groupNum);
					++groupNum;
				}
			}
			return procName;
		}

		private ParsedParameterInfo makeParameter(String param)
		{
			ParsedParameterInfo info;
			if (isInputParameter(param))
			{

				info = new ParsedParameterInfo(false, getInputNameFromParameter(param), getOutputNameFromParameter(param));
			}
			else
			{
				info = new ParsedParameterInfo(true, getInputValueFromParameter(param), getOutputNameFromParameter(param));
			}
			return info;
		}

	}
}
