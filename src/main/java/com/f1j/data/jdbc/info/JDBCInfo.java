/*
 * Declares the metadata contract for one database connection. It covers database and driver
 * descriptions, name-length limits, quoting rules, SQL syntax flags, and a browsable hierarchy:
 * catalogs give schemas, schemas give packages and tables, tables give columns, packages give
 * procedures, and procedures give parameters. Each getter can throw SQLException. The refresh
 * overloads mirror those hierarchy levels, so a caller can ask for one catalog, schema, package,
 * table or procedure to be reloaded instead of everything.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gets information about a connection by executing SQL queries to get meta-data
 * about the target database.
 */

public interface JDBCInfo {

    /**
     * Reserved int equal to the smallest value an int can hold, which keeps it apart from ordinary
     * scale numbers.
     */
    final public static int NULL_SCALE_VALUE=Integer.MIN_VALUE; 
    
    
    public Connection getConnection() throws SQLException;

    public String getDatabaseString() throws SQLException;

    public String getDriverString() throws SQLException;

    public String getDatabaseProductName() throws SQLException;

    public String getDatabaseProductVersion() throws SQLException;

    public String getDriverName() throws SQLException;

    public String getDriverVersion() throws SQLException;

    public String getURL() throws SQLException;

    public int getMaxTableNameLength() throws SQLException;

    public int getMaxColumnNameLength() throws SQLException;

    public String getSQLKeywords() throws SQLException;
    
    public String getIdentifierQuoteString() throws SQLException;

    public boolean noNewlinesInSQL() throws SQLException;

    public boolean supportsCatalogs() throws SQLException;

    public boolean supportsSchemas() throws SQLException;

    public boolean supportsPackages() throws SQLException;

    public boolean supportsStoredProcedures() throws SQLException;

    public boolean supportsLiteralsForStoredProcedureArguments() throws SQLException;

    public boolean supportsNamedResultSets() throws SQLException;

    public boolean supportsCatalogsInTableDefinitions() throws SQLException;

    public boolean requiresQuotesForMixedCase() throws SQLException;

    public boolean requiresQuotesForLowerCase() throws SQLException;
    /** 
     * Indicates whether quotes are required for certain objects whose names begin with digits, or contain certain punctuation marks. 
     */
    public boolean requiresQuotesForLeadingDigit() throws SQLException;

    public boolean requiresQuotesForAll() throws SQLException;
    
    public SQLQuoteInfo getQuoteInfo() throws SQLException;

    public boolean usesBeginAndEndTagsInSQL() throws SQLException;
    
    public boolean usesColonEqualsInSQL() throws SQLException;
        
    public boolean usesCallStatementInSQL() throws SQLException; 

    public boolean omitsEmptyParensInSQL() throws SQLException;
    
    public boolean usesSQLDateOrTime() throws SQLException;
    
    public String getDefaultCatalogName() throws SQLException;
        
    public CatalogInfo[] getCatalogs() throws SQLException;
    
    public String getDefaultSchemaName() throws SQLException;

    public String getDefaultPackageName() throws SQLException;

    public SchemaInfo[] getSchemas(CatalogInfo catalog) throws SQLException;
    
    public PackageInfo[] getPackages(SchemaInfo schema) throws SQLException;

    public TableInfo[] getTables(SchemaInfo schema) throws SQLException;

    public ColumnInfo[] getColumns(TableInfo table) throws SQLException;

    /**
     * Unlike getProcedures, this takes a name as well as the package, so implementations can
     * narrow the result to matching procedures.
     */
    public ProcedureInfo[] getProcedureInfo(PackageInfo packageInfo, String name) throws SQLException;

    public ProcedureInfo[] getProcedures(PackageInfo packageInfo) throws SQLException;
    
    public ParameterInfo[] getParameters(ProcedureInfo procedureInfo) throws SQLException;

    public String[] getTableTypes() throws SQLException;
    
    
    /**
     * None of the refresh overloads declares SQLException, unlike every getter, so implementations
     * cannot throw that checked exception from them.
     */
    public void refresh();
    
    public void refresh(CatalogInfo catalog);
        
    public void refresh(TableInfo table);
    
    public void refresh(SchemaInfo schema);
    
    public void refresh(PackageInfo packageInfo);
    
    public void refresh(ProcedureInfo procedureInfo);
    
}
