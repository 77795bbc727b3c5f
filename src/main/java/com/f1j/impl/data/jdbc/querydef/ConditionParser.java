package com.f1j.impl.data.jdbc.querydef;

import com.f1j.util.DateTime;
import com.f1j.util.Group;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Turns a criteria string into SQL condition text. The field name is put before the first term and
 * after each AND or OR, unless that AND closes a BETWEEN.
 */
class ConditionParser {

	ConditionParser(Group group) {

		m_group = group;
	}
	
    /**
     * <P>
     * Replace any date or time values found in the condition with their JDBC escape form,
     * for DATE, TIME and TIMESTAMP columns only.</P>
     * 
     * @param strCondition string of the ConstrainByCriteria
     * @param group F1Book group
     * @param sqlType sql data type of the column
     * @return condition with the date values replaced by JDBC date strings
     */
    static String makeJDBCDates(Group group, String strCondition, int sqlType) {

        // Null conditions and non-date column types come back unchanged.
        if  (strCondition != null && (sqlType == Types.DATE || sqlType == Types.TIME || 
        		sqlType == Types.TIMESTAMP)) {

        	final String[] strCriteria = splitConditionString(strCondition);
        	for (int i = 0; i < strCriteria.length; i++) {
        		// Try to create a datetime starting from the token and working the way down
        		DateTime dt = null;
        		String strDate = null;
        		// Tries the longest run of tokens first. A date that spans spaces or delimiters is
        		// then matched whole rather than by its first token.
        		for (int j = strCriteria.length - 1; j >= i; j--) {
        			String strCandidate = mergeString(strCriteria, i, j);
        			dt = DateTime.createDateTime(group, strCandidate);
        			if (dt != null) {
        				strDate = strCandidate.trim();
        				// Jumps past the tokens used up by the date. The outer loop's i++ then
        				// resumes at the next token.
        				i = j;
        				break;
        			}
        		}
        		if (dt != null && strDate != null) {
        			String strJDBCDate = "";
        			if (sqlType == Types.DATE) {
        				strJDBCDate = dt.getJDBCDateString();
        			} else if (sqlType == Types.TIME) {
        				strJDBCDate = dt.getJDBCTimeString();
        			} else {
        				strJDBCDate = dt.getJDBCTimeStampString();
        			}
        			// \Q and \E make regex characters in the date text match literally.
        			strCondition = strCondition.replaceFirst("\\Q"+ strDate + "\\E", strJDBCDate);
        		}
        	}
        }
        return strCondition;
    }

	/**
	 * Creates a string from a string[] starting at start down to end 
	 * @param strArray
	 * @param start
	 * @param end
	 * @return resulting string
	 */
	static String mergeString(String[] strArray, int start, int end) {
		
		final StringBuffer sbResult = new StringBuffer();
		for (int i = start; i <= end; i++) {
			sbResult.append(strArray[i]);
		}
		return sbResult.toString();
	}

	/**
	 * creates a string array containing all tokens in the condition string
     * @param strCondition
     * @return the tokens, delimiters included
     */
	private static String[] splitConditionString(String strCondition) {
		
		// Delimiters are kept as tokens, so merging adjacent tokens rebuilds the exact original
		// text. For example, "a >= 5" gives "a", " ", ">", "=", " ", "5".
		final StringTokenizer stCondition = new StringTokenizer(strCondition, " (),<>=", true);
		final List vecTokens = new ArrayList();
		while (stCondition.hasMoreTokens()) {
			vecTokens.add(stCondition.nextToken());
		}
		final String[] strConditionArray = (String[]) vecTokens.toArray(new String[vecTokens.size()]);
		return strConditionArray;
	}

	/**
	 * Parse the ConstrainByCriteria of a connection string into ultimate SQL
	 * @param condition ConstrainByCriteria string
	 * @param fieldName current field name surrounded by quotes
	 * @param sqlType sql data type of fieldname 
	 * @return SQL where clause consisting of all conditions
	 */
	String parseCondition(String condition, String fieldName, int sqlType) {

		final StringBuffer sbReturn = new StringBuffer();
		condition = condition != null ? condition.trim() : "";
		// A null or blank condition yields an empty string.
		if (condition.length() <= 0) return sbReturn.toString();
		
		condition = makeJDBCDates(m_group, condition, sqlType);
		
		char cQuote = QUOTE_NULL;
		sbReturn.append(getFieldTerm(fieldName, condition));

		// parse the conditions substituting the query field name if required
		int iState = STATE_SCAN;
		for (int i = 0, iConditionLength = condition.length(); i < iConditionLength; i++) {
			final char ch = condition.charAt(i);
			String strFound;
			switch(iState) {
			case STATE_SCAN:
				if (ch == QUOTE_SINGLE || ch == QUOTE_DOUBLE) {
					iState = STATE_IN_QUOTE;
					cQuote = ch;
				} else if ((strFound = findString(i, condition, KEYWORD_SEARCH_STRINGS, true)) != null) {

					// Moves i to the keyword's last character. With field X, "> 5 AND < 10"
					// becomes "X> 5 AND X< 10".
					i += strFound.length() - 1;
					sbReturn.append(strFound);
					// The AND after BETWEEN joins its two bounds, so no field name is inserted
					// until that AND is consumed.
					if (strFound.equalsIgnoreCase(ConditionParser.BETWEEN_COMMAND)) {
						// don't do substitutions when in between
						iState = STATE_IN_BETWEEN;
					} else if (i + 1 < iConditionLength) {

						// Copies the character after the keyword. The field term is then worked
						// out from the rest of the condition.
						sbReturn.append(condition.charAt(++i));
						sbReturn.append(getFieldTerm(fieldName, condition.substring(i)));
					}
					continue;
				}
				break;
				
			case STATE_IN_QUOTE:
				// Keywords inside quoted text are ignored until the same quote character closes
				// it.
				if (ch == cQuote) iState = STATE_SCAN;
				break;
				
			case STATE_IN_BETWEEN:
				if (null != (strFound = findString(i, condition, BETWEEN_CONJUNCTION, true))) {
					iState = STATE_SCAN;
					i += strFound.length() - 1;
					sbReturn.append(strFound);
					continue;
				}
			}
			
			// Every character not taken as a keyword is copied as is.
			sbReturn.append(ch);
		}

		return sbReturn.toString();
	}

	private static final int STATE_SCAN = 0;
	private static final int STATE_IN_QUOTE = 1;
	private static final int STATE_IN_BETWEEN = 2;
	
	/**
	 * Marks that no quote is open.
	 */
	private static final char QUOTE_NULL = (char) 0;
	private static final char QUOTE_SINGLE = '\'';
	private static final char QUOTE_DOUBLE = '\"';
	
	/**
	 * Returns a term suitable for the beginning of a query statement. This takes into account the
	 * appropriate punctuation to provide a condition for the query.
	 * @param fieldName name of the field or column being queried surrounded by quotes if necessary
	 * @param fieldTerm defines the value of the field or column for a particular query, ex: = 10
	 * @return appropriate term connecting the fieldName with the field term
	 */
	private String getFieldTerm(String fieldName, String fieldTerm) {

		StringBuffer sbTerm = new StringBuffer();
		fieldTerm = fieldTerm.trim();
		// An empty term or an ad hoc term (":?" or ":!") yields "", so no field name is written.
		if (fieldTerm.length() > 0 && !checkForAdHoc(fieldTerm)) {

			sbTerm.append(fieldName);
			// handle the beginning of the term to check for proper beginning punctuation
			char c = fieldTerm.charAt(0);
			// A literal, number, '?' marker, ':' variable or '{' escape needs "=". For example,
			// "10" with field X gives "X=". A comparison operator follows the name directly, and
			// any other word is set off by a space.
			if (c == QUOTE_SINGLE || c == QUOTE_DOUBLE || c == '?' || c == ':' || c == '{' || Character.isDigit(c)) {
				// if term starts with a string, number or variable, then add EQUAL sign
				sbTerm.append('=');
			} else if (c != '=' && c != '<' && c != '>') {
				sbTerm.append(' ');
			}
		}
		return sbTerm.toString();
	}

	/**
	 * Check to see if the field term is an adhoc question
	 * @param strTerm field or column name
	 * @return true if an adhoc field/column, false otherwise
	 */
	private boolean checkForAdHoc(String strTerm) {

		// -- Check for ad hoc query, which is not added to criteria(:? or :!)--
		return (strTerm != null && strTerm.length() > 1 && strTerm.charAt(0) == ':' && (strTerm.charAt(1) == '?' || strTerm.charAt(1) == '!'));
	}

	/**
	 * Find the given stringTerms contained in orig when searching from[start].
	 * If wholeWord is true, only stringTerms that match a whole word will
	 * be matched, eg if orig = "blue sky" and stringTerms = 
	 * {"bl", "blue"}, only "blue" would be matched.  If wholeWord 
	 * is false, "bl" would be matched.  Whole words are defined to be 
	 * a string bracketed immediately on both sides by whitespace, or the
	 * start and end of the string.  The search is not case sensitive.
	 * @param offset offset from which to start the search
	 * @param orig string to search
	 * @param stringTerms array of string to search for
	 * @param wholeWord true if only whole words should be matched
	 * @return first match of the stringTerms, null if none found.
	 */
	private String findString(int offset, String orig, String[] stringTerms, boolean wholeWord) {
		for (int i = 0; i < stringTerms.length; i++) {
			int len = stringTerms[i].length();
			if (offset + len <= orig.length()) {
				if (stringTerms[i].equalsIgnoreCase(orig.substring(offset, offset + len))) {
					// A whole word must be bounded by whitespace or the ends of the string. "AND"
					// inside "BRAND" is not matched, and neither is "AND" directly after ')'.
					if (!wholeWord || (offset == 0 || Character.isWhitespace(orig.charAt(offset - 1))) &&
									  (offset + len == orig.length() || Character.isWhitespace(orig.charAt(offset + len)))) {
						return stringTerms[i];
					}
				}
			}
		}
		return null;
	}

	private final static String BETWEEN_COMMAND = "BETWEEN";
	/**
	 * The first match in array order is returned.
	 */
	private final static String[] KEYWORD_SEARCH_STRINGS = { BETWEEN_COMMAND, "AND", "OR" };
	private final static String[] BETWEEN_CONJUNCTION = { "AND" };
	
	private final Group m_group;
	
}
