/*
 * Keeps the Oracle metadata behaviour but fixes the SQL syntax flags to constants: calls use a
 * call statement, and there are no begin/end tags, no colon-equals, no named result sets and no
 * literal procedure arguments.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;

/**
 * Gets information about a connection to an Oracle database.
 */

public class JDBCInfoActuateOracle extends JDBCInfoOracle {

    public JDBCInfoActuateOracle( Connection conn ) {
        super( conn );
    }

    public boolean usesBeginAndEndTagsInSQL() {
        return false;
    }
   
    public boolean usesCallStatementInSQL() {
        return true;
    }
    
    public boolean usesColonEqualsInSQL() {
        return false;
    }
    
    public boolean supportsNamedResultSets() {
        return false;
    }
    
    public boolean supportsLiteralsForStoredProcedureArguments() {
        return false;
    }

    
    
}
