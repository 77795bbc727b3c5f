package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Derby metadata exposed as a data cache: one fixed empty catalog holding one schema, "APP". The
 * product and driver strings are constants and never queried from the connection.
 */
class JDBCInfoDataCache extends JDBCInfoDerby
{
    private final CatalogInfo[] m_catalogs; // catalogs are not supported; a single empty catalog is exposed
    private final SchemaInfo[] m_schemas;

    JDBCInfoDataCache(Connection conn)
    {
        super(conn);

        m_catalogs = new CatalogInfo[] { new CatalogInfoImpl("") };
        // The schema's parent is the array's own catalog, so getSchemas and getTables only match
        // this exact pair.
        m_schemas = new SchemaInfo[] { new SchemaInfoImpl(m_catalogs[0], "APP") };
    }

    /**
     * Retrieves the name of this data cache.
     *
     * @return the name of this data cache
     */
    public String getDatabaseProductName() throws SQLException
    {
        return "e.Spreadsheet Data Cache";
    }

    /**
     * Retrieves the version number of this data cache.
     *
     * @return the version number of this data cache
     */
    public String getDatabaseProductVersion() throws SQLException
    {
        return "14.0.4.119090";
    }

    /**
     * Retrieves the name by which internal data cache JDBC driver
     * acts for
     * accessing the data cache.
     *
     * @return the name of this data cache JDBC driver
     */
    public String getDriverName() throws SQLException
    {
        return "e.Spreadsheet Data Cache Pseudodriver";
    }

    /**
     * Retrieves the version number of this data cache JDBC driver.
     *
     * @return the version number of this data cache JDBC driver
     */
    public String getDriverVersion() throws SQLException
    {
        // The driver version is always the product version, so changing the product version
        // changes both.
        return getDatabaseProductVersion();
    }

    /**
     * Retrieves the fictitious URL of this data cache.
     *
     * @return the fictitious URL
     */
    public String getURL() throws SQLException
    {
        return "Data Objects";
    }

    /**
     * Stored procedures are not supported by the data cache.
     *
     * @return false
     */
    public boolean supportsStoredProcedures() throws SQLException
    {
        return false;
    }
    
    /**
     * Determines whether a data cache supports catalog names in table
     * definitions.
     *
     * @return false
     */
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return false;
    }

    /**
     * Are catalogs supported by the data cache?
     *
     * @return Flag indicating whether catalogs are supported.
     */
    public boolean supportsCatalogs()
    {
        return false;
    }

    /**
     * Are schemas supported by the data cache?
     *
     * @return Flag indicating whether schemas are supported.
     */
    public boolean supportsSchemas()
    {
        return false;
    }

    /**
     * Retrieves the catalogs in the data cache.
     *
     * @return an array holding the single empty catalog
     * @see CatalogInfo
     * @throws SQLException in some cases
     */
    public CatalogInfo[] getCatalogs() throws SQLException
    {
        // The same array instance is returned on every call. JDBCInfoDerby builds a new one each
        // time instead.
        return m_catalogs;
    }

    /**
     * Retrieves the schemas for this catalog.
     *
     * @param cat the parent catalog
     * @return the data cache schema for its own catalog, otherwise
     * an empty array (also for <code>null</code>).
     * @see SchemaInfo
     * @throws SQLException in some cases
     */
    public SchemaInfo[] getSchemas(CatalogInfo cat) throws SQLException
    {
        // Null, or any catalog not equal to the fixed empty one, gets a new empty array rather
        // than the shared schema array.
        return cat == null || !cat.equals(m_catalogs[0]) ? new SchemaInfo[0] : m_schemas;
    }
    
    /**
     * Retrieves the packages in a given schema.
     *
     * @return an empty array; packages are not supported
     */
    public PackageInfo[] getPackages(SchemaInfo scheme) throws SQLException
    {
        return new PackageInfo[0];
    }


    /**
     * Retrieves the tables in a given schema.
     *
     * @param schema the parent schema
     * @return the tables of the data cache schema, otherwise
     * an empty array (also for <code>null</code>).
     * @see TableInfo
     * @throws SQLException in some cases
     */
    public TableInfo[] getTables(SchemaInfo schema) throws SQLException
    {
        // Only the APP schema reaches the Derby table lookup. Null or any other schema gets an
        // empty array without touching the connection.
        return schema == null || !schema.equals(m_schemas[0]) ? new TableInfo[0] : super.getTables(schema);
    }
}
