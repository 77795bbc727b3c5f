package com.f1j.data.jdbc.info;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This object is meant to contain all the information about how a particular
 * database engine does SQL quoting and SQL escaping of identifiers and
 * literals<br>
 * This object is assumed to be immutable, therefore it's methods are not
 * synchronised
 */
public class SQLQuoteInfo {

    /** Default behaviour for SQL92 */
    public static final SQLQuoteInfo SQL_92_SQL_QUOTES = new SQLQuoteInfo();

    /** Used to calculate static final fields */
    private static final String SQL92_START_END_QUOTE = "\"";

    /** Want to be absolutely explicit about what quotes are used when. */
    public static final SQLQuoteInfo QUOTE_EVERYTHING = new SQLQuoteInfo(
            SQL92_START_END_QUOTE, true, true, true, true, "", // extraKeywords
            new HashMap(), new HashMap());

    /** ANSI92 Core Keywords */
    private static final String SQL92_KEYWORDS_CSV =
            "ABSOLUTE,"
                    + "ACTION,"
                    + "ADD,"
                    + "ALL,"
                    + "ALLOCATE,"
                    + "ALTER,"
                    + "AND,"
                    + "ANY,"
                    + "ARE,"
                    + "AS,"
                    + "ASC,"
                    + "ASSERTION,"
                    + "AT,"
                    + "AUTHORIZATION,"
                    + "AVG,"
                    + "BEGIN,"
                    + "BETWEEN,"
                    + "BIT,"
                    + "BIT_LENGTH,"
                    + "BOTH,"
                    + "BY,"
                    + "CALL,"
                    + "CASCADE,"
                    + "CASCADED,"
                    + "CASE,"
                    + "CAST,"
                    + "CATALOG,"
                    + "CHAR,"
                    + "CHAR_LENGTH,"
                    + "CHARACTER,"
                    + "CHARACTER_LENGTH,"
                    + "CHECK,"
                    + "CLOSE,"
                    + "COALESCE,"
                    + "COLLATE,"
                    + "COLLATION,"
                    + "COLUMN,"
                    + "COMMIT,"
                    + "CONDITION,"
                    + "CONNECT,"
                    + "CONNECTION,"
                    + "CONSTRAINT,"
                    + "CONSTRAINTS,"
                    + "CONTAINS,"
                    + "CONTINUE,"
                    + "CONVERT,"
                    + "CORRESPONDING,"
                    + "COUNT,"
                    + "CREATE,"
                    + "CROSS,"
                    + "CURRENT,"
                    + "CURRENT_DATE,"
                    + "CURRENT_PATH,"
                    + "CURRENT_TIME,"
                    + "CURRENT_TIMESTAMP,"
                    + "CURRENT_USER,"
                    + "CURSOR,"
                    + "DATE,"
                    + "DAY,"
                    + "DEALLOCATE,"
                    + "DEC,"
                    + "DECIMAL,"
                    + "DECLARE,"
                    + "DEFAULT,"
                    + "DEFERRABLE,"
                    + "DEFERRED,"
                    + "DELETE,"
                    + "DESC,"
                    + "DESCRIBE,"
                    + "DESCRIPTOR,"
                    + "DETERMINISTIC,"
                    + "DIAGNOSTICS,"
                    + "DISCONNECT,"
                    + "DISTINCT,"
                    + "DO,"
                    + "DOMAIN,"
                    + "DOUBLE,"
                    + "DROP,"
                    + "ELSE,"
                    + "ELSEIF,"
                    + "END,"
                    + "ESCAPE,"
                    + "EXCEPT,"
                    + "EXCEPTION,"
                    + "EXEC,"
                    + "EXECUTE,"
                    + "EXISTS,"
                    + "EXIT,"
                    + "EXTERNAL,"
                    + "EXTRACT,"
                    + "FETCH,"
                    + "FIRST,"
                    + "FLOAT,"
                    + "FOR,"
                    + "FOREIGN,"
                    + "FOUND,"
                    + "FROM,"
                    + "FULL,"
                    + "FUNCTION,"
                    + "GET,"
                    + "GLOBAL,"
                    + "GO,"
                    + "GOTO,"
                    + "GRANT,"
                    + "GROUP,"
                    + "HANDLER,"
                    + "HAVING,"
                    + "HOUR,"
                    + "IDENTITY,"
                    + "IF,"
                    + "IMMEDIATE,"
                    + "IN,"
                    + "INDICATOR,"
                    + "INITIALLY,"
                    + "INNER,"
                    + "INOUT,"
                    + "INPUT,"
                    + "INSENSITIVE,"
                    + "INSERT,"
                    + "INT,"
                    + "INTEGER,"
                    + "INTERSECT,"
                    + "INTERVAL,"
                    + "INTO,"
                    + "IS,"
                    + "ISOLATION,"
                    + "JOIN,"
                    + "KEY,"
                    + "LANGUAGE,"
                    + "LAST,"
                    + "LEADING,"
                    + "LEAVE,"
                    + "LEFT,"
                    + "LEVEL,"
                    + "LIKE,"
                    + "LOCAL,"
                    + "LOOP,"
                    + "LOWER,"
                    + "MATCH,"
                    + "MAX,"
                    + "MIN,"
                    + "MINUTE,"
                    + "MODULE,"
                    + "MONTH,"
                    + "NAMES,"
                    + "NATIONAL,"
                    + "NATURAL,"
                    + "NCHAR,"
                    + "NEXT,"
                    + "NO,"
                    + "NOT,"
                    + "NULL,"
                    + "NULLIF,"
                    + "NUMERIC,"
                    + "OCTET_LENGTH,"
                    + "OF,"
                    + "ON,"
                    + "ONLY,"
                    + "OPEN,"
                    + "OPTION,"
                    + "OR,"
                    + "ORDER,"
                    + "OUT,"
                    + "OUTER,"
                    + "OUTPUT,"
                    + "OVERLAPS,"
                    + "PAD,"
                    + "PARAMETER,"
                    + "PARTIAL,"
                    + "PATH,"
                    + "POSITION,"
                    + "PRECISION,"
                    + "PREPARE,"
                    + "PRESERVE,"
                    + "PRIMARY,"
                    + "PRIOR,"
                    + "PRIVILEGES,"
                    + "PROCEDURE,"
                    + "PUBLIC,"
                    + "READ,"
                    + "REAL,"
                    + "REFERENCES,"
                    + "RELATIVE,"
                    + "REPEAT,"
                    + "RESIGNAL,"
                    + "RESTRICT,"
                    + "RETURN,"
                    + "RETURNS,"
                    + "REVOKE,"
                    + "RIGHT,"
                    + "ROLLBACK,"
                    + "ROUTINE,"
                    + "ROWS,"
                    + "SCHEMA,"
                    + "SCROLL,"
                    + "SECOND,"
                    + "SECTION,"
                    + "SELECT,"
                    + "SESSION,"
                    + "SESSION_USER,"
                    + "SET,"
                    + "SIGNAL,"
                    + "SIZE,"
                    + "SMALLINT,"
                    + "SOME,"
                    + "SPACE,"
                    + "SPECIFIC,"
                    + "SQL,"
                    + "SQLCODE,"
                    + "SQLERROR,"
                    + "SQLEXCEPTION,"
                    + "SQLSTATE,"
                    + "SQLWARNING,"
                    + "SUBSTRING,"
                    + "SUM,"
                    + "SYSTEM_USER,"
                    + "TABLE,"
                    + "TEMPORARY,"
                    + "THEN,"
                    + "TIME,"
                    + "TIMESTAMP,"
                    + "TIMEZONE_HOUR,"
                    + "TIMEZONE_MINUTE,"
                    + "TO,"
                    + "TRAILING,"
                    + "TRANSACTION,"
                    + "TRANSLATE,"
                    + "TRANSLATION,"
                    + "TRIM,"
                    + "UNDO,"
                    + "UNION,"
                    + "UNIQUE,"
                    + "UNKNOWN,"
                    + "UNTIL,"
                    + "UPDATE,"
                    + "UPPER,"
                    + "USAGE,"
                    + "USER,"
                    + "USING,"
                    + "VALUE,"
                    + "VALUES,"
                    + "VARCHAR,"
                    + "VARYING,"
                    + "VIEW,"
                    + "WHEN,"
                    + "WHENEVER,"
                    + "WHERE,"
                    + "WHILE,"
                    + "WITH,"
                    + "WORK,"
                    + "WRITE,"
                    + "YEAR,"
                    + "ZONE,"
                    + "FALSE,"
                    + "TRUE";

    /** SQL92 Core keywords */
    private static final Set s_sql92keywords = new HashSet();
    static {
        // Static fields initialise in textual order, so this runs after SQL_92_SQL_QUOTES and
        // QUOTE_EVERYTHING are already built. No constructor may read this set.
        // SQL92_START_END_QUOTE is a compile-time constant, so it is usable before this point.
        csv2set(SQL92_KEYWORDS_CSV, s_sql92keywords);
    }

    /**
     * Takes a case-inssensitive string, splits up the elements delimited by
     * "," uppercases them and adds then to the set;
     */
    private static void csv2set(String keywordsCSV, Set set) {
        // The whole string is upper-cased once, so a lookup only has to upper-case the candidate.
        // A null string throws NullPointerException here, which is how the public constructor
        // rejects null extra keywords.
        String keywordsCSV_NoCase = keywordsCSV.toUpperCase();

        // Consecutive commas give no empty token, and each token is trimmed, so " top , limit"
        // adds "TOP" and "LIMIT". An empty CSV adds nothing.
        StringTokenizer scanner = new StringTokenizer(
                keywordsCSV_NoCase, ",");
        while (scanner.hasMoreTokens()) {
            set.add(scanner.nextToken().trim());
        }
    }

    /**
     * Every field is final and the keyword set is only filled during construction. That is what
     * lets the hash code be computed once and cached.
     */
    private final String m_startQuote;
    private final String m_endQuote;
    private final boolean m_quoteMixedCase;
    private final boolean m_quoteLowerCase;
    private final boolean m_quoteIfDigitPrefix;
    private final boolean m_quoteAllIdentifiers;

    /** Extra SQL keywords separated by "," (will be forced to upper case) */
    private final String m_extraSQLKeywords;

    /**
     * This set holds only the extra keywords of this instance. The SQL92 ones stay in the shared
     * static set and are checked separately.
     */
    private final Set m_sqlKeywords = new HashSet();

    /**
     * Contains the relevant literal prefixes with appropriate DatabaseMetaData
     * literal codes associated to them.
     */
    private final HashMap m_literalPrefixesMap;

    /**
     * Contains the relevant literal suffixes with appropriate
     * DatabaseMetaData literal codes associated to them.
     */
    private final HashMap m_literalSuffixesMap;

    private final int m_hashCode;

    /**
     * The extra keywords cannot be null, but can be empty. A null or blank
     * start quote means no quoting. Be aware that if a 2 character start quote
     * is supplied it will be returned as-is for start and end quotes
     */
    public SQLQuoteInfo(String startID_Quote, boolean quoteMixed,
            boolean quoteLower, boolean quoteIfDigitPrefix,
            boolean quoteAllIdentifiers, String extraSQLKeywordsCSV,
            HashMap literalPrefixesMap, HashMap literalSuffixesMap) {
        // Null or exactly one space gives empty start and end quotes, so quoting adds nothing
        // around an identifier.
        if (startID_Quote == null || " ".equals(startID_Quote)) {
            // no quote characters at all
            m_startQuote = "";
            m_endQuote = "";
        } else {
            // Any value other than "[" or "{" is used unchanged at both ends, e.g. "`" gives
            // `name`. A two-character value is repeated as-is on both sides.
            m_startQuote = startID_Quote;
            // brackets and braces close with their matching character
            if ("[".equals(startID_Quote)) {
                m_endQuote = "]";
            } else if ("{".equals(startID_Quote)) {
                m_endQuote = "}";
            } else {
                // one or two character start == end quote
                m_endQuote = startID_Quote;
            }
        }
        m_quoteMixedCase = quoteMixed;
        m_quoteLowerCase = quoteLower;
        m_quoteIfDigitPrefix = quoteIfDigitPrefix;
        m_quoteAllIdentifiers = quoteAllIdentifiers;
        m_extraSQLKeywords = extraSQLKeywordsCSV;

        // This must come before calcHashCode, which hashes the filled keyword set.
        csv2set(extraSQLKeywordsCSV, m_sqlKeywords);

        // The maps are kept by reference, not copied, so later changes by the caller show up in
        // getLiteralPrefix and getLiteralSuffix. Equality and hash code ignore them either way.
        m_literalPrefixesMap = literalPrefixesMap;
        m_literalSuffixesMap = literalSuffixesMap;

        // This stays the last step, after every field that calcHashCode reads has been assigned.
        m_hashCode = this.calcHashCode();
    }

    /** Creates the default for sql92 */
    private SQLQuoteInfo() {
        // This builds the same state as the public constructor given "\"", true, false, false,
        // false and "". Both have an empty extra keyword set, so they compare equal and share a
        // hash code.
        m_startQuote = SQL92_START_END_QUOTE;
        m_endQuote = SQL92_START_END_QUOTE;
        m_quoteMixedCase = true;
        m_quoteLowerCase = false;
        m_quoteIfDigitPrefix = false;
        m_quoteAllIdentifiers = false;
        // Unlike instances from the public constructor, this one returns null from
        // getExtraSQLKeywords.
        m_extraSQLKeywords = null;

        m_literalPrefixesMap = new HashMap();
        m_literalSuffixesMap = new HashMap();

        m_hashCode = calcHashCode();
    }

    public boolean isQuoteLowerCase() {
        return m_quoteLowerCase;
    }

    public boolean isQuoteMixedCase() {
        return m_quoteMixedCase;
    }

    public String getStartQuote() {
        return m_startQuote;
    }

    public String getEndQuote() {
        return m_endQuote;
    }

    public boolean isQuoteIfDigitPrefix() {
        return m_quoteIfDigitPrefix;
    }

    public boolean isQuoteAllIdentifiers() {
        return m_quoteAllIdentifiers;
    }

    /**
     * Returns whether the given name is an SQL keyword, case-insensitively
     * 
     * @param nameOfCandidate
     *            will be forced to uppercases then searched for in both the SQL
     *            92 keywords and the extra ones in this object
     */
    public boolean isSqlKeyword(String nameOfCandidate) {
        // A null name throws NullPointerException. Case is ignored because both sets hold only
        // upper-case entries, so "select" matches "SELECT".
        String canididateNoCase = nameOfCandidate.toUpperCase();
        return s_sql92keywords.contains(canididateNoCase)
                || m_sqlKeywords.contains(canididateNoCase);
    }

    /** Returns a CSV of the extra sql keywords specified by this */
    public String getExtraSQLKeywords() {
        return m_extraSQLKeywords;
    }

    @Override
    public int hashCode() {
        return m_hashCode;
    }

    /**
     * Returns the prefix for the corresponding literal code, or an empty string
     * if none exists
     * 
     * @param literalCode
     */
    public String getLiteralPrefix(int literalCode) {
        // Keys must be Integer objects for the lookup to hit. A missing key and a non-String value
        // both give "".
        Object prefixObj = m_literalPrefixesMap.get(new Integer(literalCode));
        String result = "";
        if (prefixObj instanceof String) {
            result = (String) prefixObj;
        }
        return result;
    }

    /**
     * Returns a HashMap copy containing the relevant literal prefixes with
     * appropriate DatabaseMetaData literal codes associated to them. The use of
     * a clone here is to prevent the inner hashMap from being modificable by
     * callers
     */
    public HashMap getAllLiteralPrefixes() {
        // HashMap.clone is shallow: callers get a new map, but its keys and values are the same
        // objects.
        return (HashMap) m_literalPrefixesMap.clone();
    }

    /**
     * Returns the suffix for the corresponding literal code, or an empty string
     * if none exists
     */
    public String getLiteralSuffix(int literalCode) {
        Object suffixObj = m_literalSuffixesMap.get(new Integer(literalCode));
        String result = "";
        if (suffixObj instanceof String) {
            result = (String) suffixObj;
        }
        return result;
    }

    /**
     * Returns a HashMap copy containing the relevant literal suffixes with
     * appropriate DatabaseMetaData literal codes associated to them. The use of
     * a clone here is to prevent the inner hashMap from being modificable by
     * callers
     */
    public HashMap getAllLiteralSuffixes() {
        return (HashMap) m_literalSuffixesMap.clone();
    }

    @Override
    public boolean equals(Object compareWithObj) {
        boolean result = false;

        // The raw extra-keyword CSV is not compared, only the upper-cased set built from it. So
        // extras "a,b" and "B, A" are equal even though getExtraSQLKeywords differs. hashCode
        // leaves out the same fields, which keeps the two consistent.
        if (compareWithObj != null && compareWithObj instanceof SQLQuoteInfo) {
            SQLQuoteInfo compareWith = (SQLQuoteInfo) compareWithObj;
            // more expensive calculations at the end
            if (this.m_startQuote.equals(compareWith.m_startQuote)
                    && this.m_endQuote.equals(compareWith.m_endQuote)
                    && this.m_quoteAllIdentifiers == compareWith.m_quoteAllIdentifiers
                    && this.m_quoteIfDigitPrefix == compareWith.m_quoteIfDigitPrefix
                    && this.m_quoteLowerCase == compareWith.m_quoteLowerCase
                    && this.m_quoteMixedCase == compareWith.m_quoteMixedCase
                    && this.m_sqlKeywords.equals(compareWith.m_sqlKeywords)) {

                // literal prefixes and suffixes are not compared
                result = true;
            }
        }
        return result;
    }

    private int calcHashCode() {
        // The flag weights 1, 2, 4 and 8 give each flag combination a distinct sum from 0 to 15.
        // For example, only quoteAll and quoteMixed set adds 1 + 8 = 9. Integer overflow in the
        // sum just wraps, which is harmless for a hash.
        int result = m_startQuote.hashCode() + m_endQuote.hashCode() +
                (m_quoteAllIdentifiers ? 1 : 0) +
                (m_quoteIfDigitPrefix ? 2 : 0) +
                (m_quoteLowerCase ? 4 : 0) + (m_quoteMixedCase ? 8 : 0) +
                m_sqlKeywords.hashCode();

        return result;
    }

}
