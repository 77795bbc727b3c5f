package com.f1j.data.jdbc.info;

import java.sql.Connection;

/**
 * JDBC meta data for the Informix server
 */
class JDBCInfoInformix extends JDBCInfoStaticSchemas {

	/**
	 * Creates a new JDBCInfoInformix
	 */
	public JDBCInfoInformix(Connection connection) {
		// Only passes the connection on to JDBCInfoStaticSchemas.
		super(connection);
	}

}
