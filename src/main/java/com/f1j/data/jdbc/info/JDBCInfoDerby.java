package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This version of the {@link JDBCInfo} interface returns information
 * specific to the Derby database.
 */
class JDBCInfoDerby extends JDBCInfoImpl
{
    /**
     * Constructor.
     *
     * @param conn a connection to the database.
     */
    public JDBCInfoDerby (Connection conn)
    {
        super(conn);
    }
    /**
     * Retrieves all the top-most catalogs in the data source.
     *
     * @return an array holding a single empty catalog
     * @see CatalogInfo
     * @throws SQLException in some cases
     */
    public CatalogInfo[] getCatalogs()
    throws SQLException
    {
        // A new array and catalog are built on every call. A single empty-named catalog stands in
        // because catalogs are not supported.
        return new CatalogInfo[] { new CatalogInfoImpl("") };
    }

    /**
     * Are catalogs supported by the data source?
     *
     * @return Flag indicating whether catalogs are supported.
     */
    public boolean supportsCatalogs()
    {
        return false;
    }
    /**
     * Lower-case identifiers must be quoted for Derby.
     *
     * @return true.
     * @throws SQLException never.
     */
    public boolean requiresQuotesForLowerCase () throws SQLException
    {
        // Derby folds unquoted identifiers to upper case. A lower-case name therefore only matches
        // when it is quoted.
        return true;
    }
}
