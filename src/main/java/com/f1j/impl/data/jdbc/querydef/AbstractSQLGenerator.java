package com.f1j.impl.data.jdbc.querydef;

import com.obvivio.util.Debug;

import java.sql.SQLException;

public abstract class AbstractSQLGenerator implements SQLGenerator {
	
	// Fields.
	
	protected final DBNameHelper m_nameHelper;
	protected final JDBCQueryDefImpl m_model;

	/**
	 * Creates an instance of the class.
	 * @param model Associated JDBC query definition
	 */
	public AbstractSQLGenerator(JDBCQueryDefImpl model) {
		super();
		m_model = model;
		m_nameHelper = new DBNameHelper(m_model.getJDBCInfo());
		
		// If a capability query throws, the exception is only logged and the flag stays true, so
		// that condition alone suppresses nothing.
		boolean jdbcSupportsCatalogs = true;
		try {
			jdbcSupportsCatalogs = m_model.getJDBCInfo().supportsCatalogs();
		} catch (SQLException e) {
			Debug.logException(e);
		}
		
		boolean jdbcSupportsSchemas = true;
		try{
			jdbcSupportsSchemas = m_model.getJDBCInfo().supportsSchemas();
		} catch(SQLException e){
			Debug.logException(e);
		}
		
		// Change query to suppress catalogs if they were suppressed 
		// directly or if they're not supported by the underlying JDBC 
		// driver or URL, or if they are unnecessary because 
		// schemas are suppressed and supported:
		m_nameHelper.setSuppressCatalogs(m_model.isSuppressCatalogs()
				|| !jdbcSupportsCatalogs 
				|| m_model.isSuppressSchemas() && jdbcSupportsSchemas);
		
		// Change query to suppress schemas if they were suppressed
		// directly or if they're not supported by the underlying JDBC
		// driver or URL:
		m_nameHelper.setSuppressSchemas(m_model.isSuppressSchemas()
				|| !jdbcSupportsSchemas);
		
		m_nameHelper.setSuppressTables(m_model.isSuppressTables());
	}
}
