/*
 * Scans SQL one character at a time with a three-state machine to find parameters, recording each
 * one's text and its [start, end) span. Outside quotes it recognises named parameters starting
 * with ':' (and, for stored procedures, '|') and unnamed '?' markers (and '|' for stored
 * procedures); quoted text is skipped. A named parameter is measured by matching the parameter
 * pattern at its prefix, and a '%' directly around a parameter is taken into its span. Results are
 * in source order, which positional lookups elsewhere depend on.
 */
package com.f1j.data.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class ParamFinder searches a sql statement for parameters
 */
class ParamFinder
{
	/**
	 * The instances serve only as markers compared with ==.
	 */
	private static class State
	{
		private static final State DEFAULT_STATE = new State(); // accepting characters
		private static final State PARAMETER_STATE = new State(); // accepting [A-Za-z0-9_]
		private static final State QUOTE_STATE = new State(); // ignoring characters
	}

	/**
	 * Open and close quote characters pair by position: '[' closes with ']', and each quote closes
	 * with itself.
	 */
	private static final String s_openQuoteChars = "['\"`";
	private static final String s_closeQuoteChars = "]'\"`";

	static ParamParserData[] findParameters(String s, boolean storedProc) 
	{
		State state = State.DEFAULT_STATE;
		// Index of the parameter's first character, which is the '%' when one comes directly
		// before the ':'.
		int startParam = -1;
		List<ParamParserData> tmpParameters = new ArrayList<ParamParserData>();
		Pattern p = ParamParserConstants.PARAM_PATTERN_ADHOCCOLUMNS_NOT_REQUIRED;
		int length = s.length();
		char closingQuote = '"';
		
		for (int i = 0; i < length; i++) 
		{
			char c = s.charAt(i);
			
			// default state looks for parameter prefixes
			if (state == State.DEFAULT_STATE) {
				// The character after ':' is handled in parameter state, so the '?' of an adhoc
				// ":?name" is never taken as an unnamed marker.
				boolean isNamedParam = isPossibleNamedInOrInOutParameter(i, s);
				// '|' followed by a word character is a named output parameter only for stored
				// procedures and only when the ':' check failed.
				boolean isNamedOut = (storedProc && !isNamedParam && isPossibleNamedOutParameter(i, s));
				
				if (isNamedParam || isNamedOut) {
					startParam = (isNamedParam && isPreviousCharacter('%', i, s)) ? i - 1 : i;
					state = State.PARAMETER_STATE;
				}

				else if (c == ParamParserConstants.PARAM_MARKER || (storedProc && c == ParamParserConstants.START_OUTPUT)) {
					// Unnamed markers are taken at once; constructUnnamedParam widens the span
					// over a '%' on either side.
					tmpParameters.add(constructUnnamedParam(i, s));
				}
				
				else if (isOpenQuoteChar(c)) {
					state = State.QUOTE_STATE;
					closingQuote = getCloseQuoteChar(c);
				}
			}
			
			// When in quote state, check final quote and return to default state
			else if (state == State.QUOTE_STATE) 
			{
				if (c == closingQuote) {
					state = State.DEFAULT_STATE;
				}				
			}
			
			// When in param state, check pattern and return to default state
			else if (state == State.PARAMETER_STATE) {
				// Here i is one past the prefix, so the substring starts at the prefix for the
				// anchored pattern. Example: in "a = :id and", ':' is at 4; at i = 5 the match is
				// ":id", i becomes 6, and the loop resumes at 7.
				Matcher m = p.matcher(s.substring(i - 1));

				if (m.find()) {
					tmpParameters.add(constructNamedParam(startParam, m.group(), s));
					i += m.group().length() - 2;// -2 since the "i + 1" does one extra
				}

				// With no match, the prefix is dropped and scanning goes on in default state.
				state = State.DEFAULT_STATE;
			}
		}
		
		return tmpParameters.toArray(new ParamParserData[tmpParameters.size()]);
	}

	private static ParamParserData constructNamedParam(int start, String match, String sql)
	{
		// The match starts at the prefix, so one is added for a leading '%'. Example: "%:n%" with
		// start 10 and match ":n%" gives end 14.
		int end = start + match.length() + (sql.charAt(start) == '%' ? 1 : 0);
		return new ParamParserData(sql.substring(start, end), start, end, null);
	}

	private static ParamParserData constructUnnamedParam(int i, String sql)
	{
		int start = isPreviousCharacter('%', i, sql) ? i-1 : i;
		int end = isNextCharacter('%', i, sql) ? i+1 : i; 
		
		// end is inclusive here, hence the + 1. Example: "%?%" with '?' at 5 gives start 4 and
		// substring(4, 7).
		return new ParamParserData(sql.substring(start, end + 1), start, end + 1, null);
	}

	private static boolean isOpenQuoteChar(char c)
	{
		int idx = s_openQuoteChars.indexOf(c);
		return (idx >= 0);
	}

	private static char getCloseQuoteChar(char c)
	{
		int idx = s_openQuoteChars.indexOf(c);
		// Called only after isOpenQuoteChar succeeded, so idx is never negative.
		return s_closeQuoteChars.charAt(idx);
	}
	
	private static boolean isPreviousCharacter(char c, int i, String sql)
	{
		return (i > 0 && sql.charAt(i - 1) == c);
	}
	
	private static boolean isNextCharacter(char c, int i, String sql)
	{
		return (i + 1 < sql.length() && sql.charAt(i + 1) == c);
	}

	private static boolean isPossibleNamedInOrInOutParameter(int i, String sql)
	{
		return (sql.charAt(i) == ParamParserConstants.START_PARAM && i + 1 < sql.length() && 
				(Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_' ||
						sql.charAt(i + 1) == ParamParserConstants.ADHOC_TRUE_MARKER || 
						sql.charAt(i + 1) == ParamParserConstants.ADHOC_FALSE_MARKER));
	}

	private static boolean isPossibleNamedOutParameter(int i, String sql)
	{
		return (sql.charAt(i) == ParamParserConstants.START_OUTPUT && i + 1 < sql.length() &&
				(Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_'));
	}
}
