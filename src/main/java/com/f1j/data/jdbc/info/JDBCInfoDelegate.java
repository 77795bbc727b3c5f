/*
 * Forwards every JDBCInfo query to one held JDBCInfo, so a subclass can override only the calls it
 * wants to change and inherit the rest. Each forwarding method reads its target through
 * getDelegate() at call time, so replacing the delegate with setDelegate, or overriding
 * getDelegate, redirects every later call without rebuilding the object. Metadata queries pass the
 * delegate's SQLException straight to the caller. The six refresh overloads instead catch it and
 * hand it to a new Logger, so a refresh never throws a checked exception.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This abstract class serves as the base for classes
 * where every method gets routed to a delegate.
 */
public abstract class JDBCInfoDelegate implements JDBCInfo
{
    /**
     * Not final, so it can be swapped at any time through setDelegate. It must be non-null before
     * any forwarding call, or getDelegate().x() throws NullPointerException.
     */
    private JDBCInfo m_delegate;

    /**
     * Creates an instance routing to the given delegate. Caution:
     * nothing prevents circular dependencies with this
     * usage, so handle with care.
     * @param delegate the delegate
     */
    protected JDBCInfoDelegate(JDBCInfo delegate)
    {
        super();
        // There is no null check here, so a null delegate is stored silently and fails only when a
        // forwarded method is first called.
        m_delegate = delegate;
    }

    /**
     * This function allows you to retrieve the current
     * delegate. 
     * @return the current delegate
     */
    protected JDBCInfo getDelegate() throws SQLException
    {
        // Every forwarding method below goes through this accessor rather than the field, so a
        // subclass override changes all routing at once. If an override throws SQLException, it
        // propagates out of whichever forwarded query called it; in a refresh overload it is
        // caught and logged instead.
        return m_delegate;
    }

    /**
     * This function allows you to modify the current
     * delegate. Beware possible circular dependencies.
     * @param delegate the new delegate
     */
    protected void setDelegate(JDBCInfo delegate)
    {
        // The new delegate takes effect on the next forwarded call. If it routes back to this
        // object, that first call recurses until a StackOverflowError.
        m_delegate = delegate;
    }

    public Connection getConnection() throws SQLException
    {
        // The connection reported is whatever the current delegate returns, not one held by this
        // object.
        return getDelegate().getConnection();
    }

    public String getDatabaseString() throws SQLException
    {
        return getDelegate().getDatabaseString();
    }

    public String getDriverString() throws SQLException
    {
        return getDelegate().getDriverString();
    }

    public String getDatabaseProductName() throws SQLException
    {
        return getDelegate().getDatabaseProductName();
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        return getDelegate().getDatabaseProductVersion();
    }

    public String getDriverName() throws SQLException
    {
        return getDelegate().getDriverName();
    }

    public String getDriverVersion() throws SQLException
    {
        return getDelegate().getDriverVersion();
    }

    public String getURL() throws SQLException
    {
        return getDelegate().getURL();
    }

    public int getMaxTableNameLength() throws SQLException
    {
        return getDelegate().getMaxTableNameLength();
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        return getDelegate().getMaxColumnNameLength();
    }

    public String getSQLKeywords() throws SQLException
    {
        return getDelegate().getSQLKeywords();
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        return getDelegate().getIdentifierQuoteString();
    }

    public boolean noNewlinesInSQL() throws SQLException
    {
        return getDelegate().noNewlinesInSQL();
    }

    public boolean supportsCatalogs() throws SQLException
    {
        // Each capability flag is forwarded on its own, so overriding one of them in a subclass
        // leaves the delegate's answers for the others unchanged.
        return getDelegate().supportsCatalogs();
    }

    public boolean supportsSchemas() throws SQLException
    {
        return getDelegate().supportsSchemas();
    }

    public boolean usesSQLDateOrTime() throws SQLException
    {
        return getDelegate().usesSQLDateOrTime();
    }

    public boolean supportsPackages() throws SQLException
    {
        return getDelegate().supportsPackages();
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return getDelegate().supportsStoredProcedures();
    }

    public boolean supportsLiteralsForStoredProcedureArguments() throws SQLException
    {
        return getDelegate().supportsLiteralsForStoredProcedureArguments();
    }

    public boolean supportsNamedResultSets() throws SQLException
    {
        return getDelegate().supportsNamedResultSets();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return getDelegate().supportsCatalogsInTableDefinitions();
    }

    public boolean requiresQuotesForMixedCase() throws SQLException
    {
        return getDelegate().requiresQuotesForMixedCase();
    }

    public boolean requiresQuotesForLowerCase() throws SQLException
    {
        return getDelegate().requiresQuotesForLowerCase();
    }

    public boolean requiresQuotesForLeadingDigit() throws SQLException
    {
        return getDelegate().requiresQuotesForLeadingDigit();
    }

    public boolean requiresQuotesForAll() throws SQLException
    {
        return getDelegate().requiresQuotesForAll();
    }

    public SQLQuoteInfo getQuoteInfo() throws SQLException
    {
        // This call goes straight to the delegate, not through this object's requiresQuotesFor*
        // methods. A subclass that overrides those flags still gets the delegate's quote info here
        // unless it overrides this too.
        return getDelegate().getQuoteInfo();
    }

    public boolean usesBeginAndEndTagsInSQL() throws SQLException
    {
        return getDelegate().usesBeginAndEndTagsInSQL();
    }

    public boolean usesColonEqualsInSQL() throws SQLException
    {
        return getDelegate().usesColonEqualsInSQL();
    }

    public boolean usesCallStatementInSQL() throws SQLException
    {
        return getDelegate().usesCallStatementInSQL();
    }

    public boolean omitsEmptyParensInSQL() throws SQLException
    {
        return getDelegate().omitsEmptyParensInSQL();
    }

    public String getDefaultCatalogName() throws SQLException
    {
        return getDelegate().getDefaultCatalogName();
    }

    public CatalogInfo[] getCatalogs() throws SQLException
    {
        // Each listing call is forwarded separately. A subclass that overrides getCatalogs still
        // gets the delegate's getSchemas, which receives whatever catalog object the caller passes
        // in.
        return getDelegate().getCatalogs();
    }

    public String getDefaultSchemaName() throws SQLException
    {
        return getDelegate().getDefaultSchemaName();
    }

    public String getDefaultPackageName() throws SQLException
    {
        return getDelegate().getDefaultPackageName();
    }

    public SchemaInfo[] getSchemas(CatalogInfo catalog) throws SQLException
    {
        return getDelegate().getSchemas(catalog);
    }

    public PackageInfo[] getPackages(SchemaInfo schema) throws SQLException
    {
        return getDelegate().getPackages(schema);
    }

    public TableInfo[] getTables(SchemaInfo schema) throws SQLException
    {
        return getDelegate().getTables(schema);
    }

    public ColumnInfo[] getColumns(TableInfo table) throws SQLException
    {
        return getDelegate().getColumns(table);
    }

    public ProcedureInfo[] getProcedureInfo(PackageInfo pkg, String procedureName) throws SQLException
    {
        // procedureName is passed through unchanged, including null; how it is matched is left
        // entirely to the delegate.
        return getDelegate().getProcedureInfo(pkg, procedureName);
    }

    public ProcedureInfo[] getProcedures(PackageInfo pkg) throws SQLException
    {
        return getDelegate().getProcedures(pkg);
    }

    public ParameterInfo[] getParameters(ProcedureInfo procedure) throws SQLException
    {
        return getDelegate().getParameters(procedure);
    }

    public String[] getTableTypes() throws SQLException
    {
        return getDelegate().getTableTypes();
    }

    public void refresh()
    {
        // refresh declares no checked exceptions, so the delegate's SQLException is caught here.
        // The caller sees a normal return whether or not the refresh succeeded.
        try {
            getDelegate().refresh();
        }
        catch (SQLException sqle) {
            // A fresh Logger is created for each failure rather than kept in a field.
            Logger logger = new Logger();
            logger.logException(sqle);
        }
    }

    public void refresh(CatalogInfo catalog)
    {
        try {
            // Same catch-and-log pattern as refresh(); the catalog argument, null included,
            // reaches the delegate unchanged.
            getDelegate().refresh(catalog);
        }
        catch (SQLException sqle) {
            Logger logger = new Logger();
            logger.logException(sqle);
        }
    }

    public void refresh(SchemaInfo schema)
    {
        try {
            getDelegate().refresh(schema);
        }
        catch (SQLException sqle) {
            Logger logger = new Logger();
            logger.logException(sqle);
        }
    }

    public void refresh(PackageInfo pkg)
    {
        try {
            getDelegate().refresh(pkg);
        }
        catch (SQLException sqle) {
            Logger logger = new Logger();
            logger.logException(sqle);
        }
    }

    public void refresh(TableInfo table)
    {
        try {
            getDelegate().refresh(table);
        }
        catch (SQLException sqle) {
            Logger logger = new Logger();
            logger.logException(sqle);
        }
    }

    public void refresh(ProcedureInfo proc)
    {
        try {
            // Only SQLException is caught. Runtime exceptions from the delegate, including the
            // NullPointerException from a null delegate, still reach the caller.
            getDelegate().refresh(proc);
        }
        catch (SQLException sqle) {
            Logger logger = new Logger();
            logger.logException(sqle);
        }
    }
}
