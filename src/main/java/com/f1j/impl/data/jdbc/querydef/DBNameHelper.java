/*
 * Builds SQL text for procedure, table, column and wildcard references, typed literals and
 * strings, and splits a qualified procedure name back into parts. Each formatter joins the
 * non-empty parts with a period and asks isQuoteNeeded whether to wrap each part in the start and
 * end quotes of the SQLQuoteInfo fixed at construction. Four suppress flags drop catalog, schema,
 * table or package parts from later output. Suppressing tables or packages also turns on schema
 * suppression.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.info.JDBCInfo;
import com.f1j.data.jdbc.info.SQLQuoteInfo;

import java.sql.SQLException;

class DBNameHelper {

    private static final String NAME_SEPARATOR = ".";
    private static final String FIELD_WILDCARD = "*";

    private final SQLQuoteInfo m_quoteInfo;

    private boolean m_suppressCatalogs = false;
    private boolean m_suppressSchemas = false;
    private boolean m_suppressTables = false;
    private boolean m_suppressPackages = false;

    /**
     * Falls back to SQLQuoteInfo.QUOTE_EVERYTHING when the driver info throws, so a failed lookup
     * is logged instead of stopping construction.
     */
    DBNameHelper(JDBCInfo info) {
        SQLQuoteInfo quoteInfo = SQLQuoteInfo.QUOTE_EVERYTHING;
        try {
            quoteInfo = info.getQuoteInfo();
        } catch (SQLException exc) {
            Logger.getPackageLogger(getClass()).logException(exc);
        }
        m_quoteInfo = quoteInfo;
    }

    DBNameHelper(SQLQuoteInfo quoteInfo) {
        m_quoteInfo = quoteInfo;
    }

    String getNameSeparator() {
        return NAME_SEPARATOR;
    }

    boolean isSuppressCatalogs() {
        return m_suppressCatalogs;
    }

    void setSuppressCatalogs(boolean suppress) {
        m_suppressCatalogs = suppress;
    }

    boolean isSuppressSchemas() {
        return m_suppressSchemas;
    }

    void setSuppressSchemas(boolean suppress) {
        m_suppressSchemas = suppress;
    }

    boolean isSuppressTables() {
        return m_suppressTables;
    }

    /**
     * Turning this on also suppresses schemas, but turning it off leaves schemas suppressed; call
     * setSuppressSchemas(false) to bring them back.
     */
    void setSuppressTables(boolean suppress) {
        m_suppressTables = suppress;
        if (m_suppressTables) {
            this.setSuppressSchemas(true);
        }
    }

    boolean isSuppressPackages() {
        return m_suppressPackages;
    }

    void setSuppressPackages(boolean suppress) {
        m_suppressPackages = suppress;
        if (m_suppressPackages) {
            this.setSuppressSchemas(true);
        }
    }

    /**
     * Skips null, empty or suppressed parts. The procedure name is always kept and checked
     * non-strictly, so punctuation in it alone never adds quotes.
     */
    String formatProcedure(ProcedureReferenceImpl proc) {
        final TermSeparator ts = new TermSeparator(getNameSeparator());
        final StringBuffer sb = new StringBuffer();
        conditionallyAppendIdentifier(!isSuppressCatalogs(), sb, ts, proc.getCatalog(), true);
        conditionallyAppendIdentifier(!isSuppressSchemas(), sb, ts, proc.getSchema(), true);
        conditionallyAppendIdentifier(!isSuppressPackages(), sb, ts, proc.getPackage(), true);
        conditionallyAppendIdentifier(true, sb, ts, proc.getName(), false);
        return sb.toString();
    }

    /**
     * The alias, if non-empty, follows after a space rather than the separator. With no quoting or
     * suppression, catalog db, schema dbo, table Orders and alias o give db.dbo.Orders o.
     */
    String formatTable(TableReferenceImpl table) {
        final TermSeparator ts = new TermSeparator(getNameSeparator());
        final StringBuffer sb = new StringBuffer();
        conditionallyAppendIdentifier(!isSuppressCatalogs(), sb, ts, table.getCatalog(), true);
        conditionallyAppendIdentifier(!isSuppressSchemas(), sb, ts, table.getSchema(), true);
        conditionallyAppendIdentifier(true, sb, ts, table.getTableName(), true);
        if ((table.getTableAlias() != null) && (table.getTableAlias().length() > 0)) {
            String alias = table.getTableAlias();
            boolean quotesNeeded = isQuoteNeeded(alias, true);
            sb.append(' ').append(quotesNeeded ? (m_quoteInfo.getStartQuote() + alias + m_quoteInfo.getEndQuote()) : alias);
        }
        return sb.toString();
    }

    String formatColumn(ColumnReferenceImpl column) {
        return formatTableBasedTerm(column.getTable(), column.getName());
    }

    String formatWildcard(TableReferenceImpl table) {
        return formatTableBasedTerm(table, FIELD_WILDCARD);
    }

    /**
     * A non-empty alias replaces the whole catalog, schema and table prefix, and table suppression
     * drops that prefix or alias entirely, leaving only the field. Table Orders aliased o with
     * field amount gives o.amount, and the wildcard gives o.*.
     */
    private String formatTableBasedTerm(TableReferenceImpl table, String field) {
        final TermSeparator ts = new TermSeparator(getNameSeparator());
        final StringBuffer sb = new StringBuffer();
        if ((table.getTableAlias() != null) && (table.getTableAlias().length() > 0)) {
            conditionallyAppendIdentifier(!isSuppressTables(), sb, ts, table.getTableAlias(), true);
        } else {
            conditionallyAppendIdentifier(!isSuppressCatalogs(), sb, ts, table.getCatalog(), true);
            conditionallyAppendIdentifier(!isSuppressSchemas(), sb, ts, table.getSchema(), true);
            conditionallyAppendIdentifier(!isSuppressTables(), sb, ts, table.getTableName(), true);
        }
        conditionallyAppendIdentifier(true, sb, ts, field, true);
        return sb.toString();
    }

    /**
     * Adds the type's prefix and suffix only when they are non-empty and not already present, so
     * reformatting its own output changes nothing. A null str stays null.
     */
    String formatTypedLiteral(String str, int type) {
        String literalPrefix = m_quoteInfo.getLiteralPrefix(type);

        String result = str;
        if ((result != null) && (literalPrefix.length() > 0) && !result.startsWith(literalPrefix)) {
            result = literalPrefix + result;
        }
        String literalSuffix = m_quoteInfo.getLiteralSuffix(type);
        if ((result != null) && (literalSuffix.length() > 0) && !result.endsWith(literalSuffix)) {
            result = result + literalSuffix;
        }
        return result;
    }

    String formatString(String str) {
        String result = str;
        if ((result != null) && (result.length() > 0)) {
            final boolean quotesNeeded = isQuoteNeeded(result, true);
            if (quotesNeeded) {
                result = m_quoteInfo.getStartQuote() + result + m_quoteInfo.getEndQuote();
            }
        }
        return result;
    }

    /**
     * Literal values are put inside parentheses with no quoting. An aggregate wraps the formatted
     * term: column amount on alias o with aggregate string MAX gives MAX(o.amount).
     */
    String formatField(QueryFieldImpl f) {
        String fText = null;
        if (f.isLiteral()) {
            fText = '(' + f.getLiteralValue() + ')';
        } else if (f.isWildcard()) {
            fText = formatWildcard(f.getTable());
        } else {
            fText = formatColumn(f.getColumn());
        }

        if (f.isAggregatedFunction()) {
            fText = f.getAggregateType().getString() + '(' + fText + ')';
        }

        return fText;
    }

    /**
     * Appends nothing for a false flag or a null or empty id. Otherwise it writes ts.get(), then
     * the id, quoted if needed.
     */
    private void conditionallyAppendIdentifier(boolean isAppend, StringBuffer sb, TermSeparator ts, String id, boolean strict) {
        if (isAppend && (id != null) && (id.length() > 0)) {
            boolean quotesNeeded = isQuoteNeeded(id, strict);
            sb.append(ts.get()).append(quotesNeeded ? (m_quoteInfo.getStartQuote() + id + m_quoteInfo.getEndQuote()) : id);
        }
    }

    private boolean isQuoteNeeded(final String dbName, boolean strict) {
        boolean quotesNeeded = false;

        final int len = dbName.length();

        if (FIELD_WILDCARD.equals(dbName)) {
            return false;
        }

        // Text that starts or ends with a single quote, square bracket or brace is treated as
        // already delimited and left unquoted.
        if ((len == 0) || ("'[{".indexOf(dbName.charAt(0)) != -1) || ("']}".indexOf(dbName.charAt(dbName.length() - 1)) != -1)) {
            return false;
        }

        // Quote-all, a leading digit when that option is on, or a reserved word forces quotes
        // before any character scan.
        if (m_quoteInfo.isQuoteAllIdentifiers() || (m_quoteInfo.isQuoteIfDigitPrefix() && Character.isDigit(dbName.charAt(0))) || (m_quoteInfo.isSqlKeyword(dbName))) {
            quotesNeeded = true;
        } else {
            final boolean checkMixedCase = m_quoteInfo.isQuoteMixedCase();
            final boolean checkLowerCase = m_quoteInfo.isQuoteLowerCase();
            boolean hasLower = false;
            boolean hasUpper = false;
            for (int i = 0; i < len; i++) {
                final char c = dbName.charAt(i);
                // In strict mode any character other than a letter, digit or connector punctuation
                // forces quotes, so order_id passes but order-id is quoted.
                if (strict && !Character.isLetterOrDigit(c) && (Character.getType(c) != Character.CONNECTOR_PUNCTUATION)) {
                    quotesNeeded = true;
                    break;
                }
                if (checkMixedCase || checkLowerCase) {
                    if (hasUpper == false)
                        hasUpper = Character.isUpperCase(c);
                    if (hasLower == false)
                        hasLower = Character.isLowerCase(c);
                    // With mixed-case quoting only, OrderId is quoted but ORDERID and orderid are
                    // not. With lower-case quoting on, any lower-case letter forces quotes.
                    if ((hasUpper && hasLower) || (checkLowerCase && hasLower)) {
                        quotesNeeded = true;
                        break;
                    }
                }
            }
        }

        return quotesNeeded;
    }

    /**
     * The separator is escaped because split takes a regular expression, where a bare period
     * matches any character. A part that starts and ends with the quotes loses one character at
     * each end, so with double quotes db.dbo."Proc" gives db, dbo and Proc.
     */
    public String[] parseQualifiedProcedureName(String name) {
        // First, split the name to its components.
        String[] elements = name.split("\\" + getNameSeparator());

        // Remove any possible quotes.
        String[] procName = new String[elements.length];
        int index = 0;
        for (String element : elements) {
            if (element.startsWith(m_quoteInfo.getStartQuote()) && element.endsWith(m_quoteInfo.getEndQuote())) {
                element = element.substring(1, element.length() - 1);
            }
            procName[index++] = element;
        }
        return procName;
    }
}
