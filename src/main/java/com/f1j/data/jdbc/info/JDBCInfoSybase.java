/*
 * Sybase takes the static-schema behaviour unchanged, adding only a public constructor that passes
 * the connection up.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;

class JDBCInfoSybase extends JDBCInfoStaticSchemas
{
	/********************************************
	 *
	 * Constructor
	 *
	 * @param connection
	 *
	 *******************************************/
	public JDBCInfoSybase(Connection connection)
	{
		super( connection );
	}

}
