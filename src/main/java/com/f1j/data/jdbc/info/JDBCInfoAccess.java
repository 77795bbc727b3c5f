/*
 * Adapts the generic JDBC metadata implementation to Access. It reports catalogs, schemas and
 * stored procedures as unsupported, and each listing returns a one-element array holding an
 * unnamed placeholder. Names that begin with a digit always need quoting.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gets information about a connection to a Microsoft Access database.
 */

class JDBCInfoAccess extends JDBCInfoImpl {

    public JDBCInfoAccess( Connection conn ) {
        super( conn );
    }
	
    public CatalogInfo[] getCatalogs() throws SQLException {
        return new CatalogInfo[] { new CatalogInfoImpl( "") };
    }

    public SchemaInfo[] getSchemas( CatalogInfo catalog ) throws SQLException {
        return new SchemaInfo[] { new SchemaInfoImpl( catalog, "") };
    }

    public boolean supportsCatalogs() {
        return false;
    }

    public boolean supportsSchemas() {
        return false;
    }

    public boolean supportsStoredProcedures(){
    	return false;
    }
	
    public boolean requiresQuotesForLeadingDigit() {
        return true;
    }


    /**
     * Both name hooks return null for any schema, consistent with reporting no catalogs or
     * schemas.
     */
    protected String getCatalogName( SchemaInfo schema ) {
        return null;
    }

    protected String getSchemaName( SchemaInfo schema ) {
        return null;
    }
}
