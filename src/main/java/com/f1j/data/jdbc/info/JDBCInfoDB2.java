package com.f1j.data.jdbc.info;

import java.sql.Connection;

/**
 * Gets information about a connection to an IBM DB2 database.
 */

class JDBCInfoDB2 extends JDBCInfoStaticSchemas {

    public JDBCInfoDB2( Connection conn ) {
        super( conn );
    }
  
    /**
     * Fixed at true rather than read from the connection.
     */
    public boolean noNewlinesInSQL() {
        return true;
    }
    
}
