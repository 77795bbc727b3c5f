/*
 * Wraps a driver's ResultSetMetaData and forwards each column question to it, handing any
 * Throwable to the inherited throwSQLException. getWrapper is the entry point: null stays null, an
 * existing AcResultSetMetaData is returned as is, and anything else gets a new wrapper that holds
 * the driver object in a final field. Column methods have no trace, while unwrap and isWrapperFor
 * are bracketed by assert-guarded enter and exit calls and get their answers from the wrapped
 * driver object.
 */
package com.obvivio.data.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class AcResultSetMetaData extends AcJDBCWrapper
		implements ResultSetMetaData {
	/**
	 * AcPreparedStatement.getMetaData relies on the null case: a statement without metadata yields
	 * null rather than a wrapper around null.
	 */
	public static ResultSetMetaData getWrapper(
			ResultSetMetaData resultSetMetaData) throws SQLException {
		if( resultSetMetaData == null ) {
			return null;
		}
		if( resultSetMetaData instanceof AcResultSetMetaData ) {
			return resultSetMetaData;
		}
		return new AcResultSetMetaData(resultSetMetaData);
	}
	protected AcResultSetMetaData(ResultSetMetaData resultSetMetaData) {
		// super() takes no delegate here, so the wrapped object lives only in m_resultSetMetaData,
		// and unwrap and isWrapperFor below delegate to it explicitly.
		super();
		m_resultSetMetaData = resultSetMetaData;
	}

	@Override
	public int getColumnCount() throws SQLException {
		try {
			// Column methods pass the column number on as given, with JDBC numbering starting at
			// 1; the driver reports an out-of-range column, and that error passes through
			// throwSQLException. The 0, false or null after that call is only a compile-time
			// fallback.
			return m_resultSetMetaData.getColumnCount();
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getColumnDisplaySize(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getColumnType(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getPrecision(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public int getScale(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getScale(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public int isNullable(int column) throws SQLException {
		try {
			// The int is passed through unchanged and is meant to be columnNoNulls, columnNullable
			// or columnNullableUnknown; the fallback 0 equals columnNoNulls, but a caller sees it
			// only if throwSQLException returns.
			return m_resultSetMetaData.isNullable(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isAutoIncrement(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isCaseSensitive(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isCurrency(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isDefinitelyWritable(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isReadOnly(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isSearchable(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isSigned(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		try {
			return m_resultSetMetaData.isWritable(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getCatalogName(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getColumnClassName(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getColumnLabel(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getColumnName(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getColumnTypeName(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getSchemaName(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public String getTableName(int column) throws SQLException {
		try {
			return m_resultSetMetaData.getTableName(column);
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		assert( enter("unwrap(" + iface + ")") );
		T result;
		try {
			// The request goes to the wrapped driver object, so unwrap(AcResultSetMetaData.class)
			// is answered by the driver rather than by this wrapper's own class.
			result = m_resultSetMetaData.unwrap(iface);
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		} finally {
			assert( exit("unwrap(" + iface + ")") );
		}
		return result;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		assert( enter("isWrapperFor(" + iface + ")") );
		boolean result;
		try {
			// The driver object also answers this, so the result reflects what the driver wraps,
			// not whether this wrapper exists; false is the compile-time fallback.
			result = m_resultSetMetaData.isWrapperFor(iface);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		} finally {
			assert( exit("isWrapperFor(" + iface + ")") );
		}
		return result;
	}

	/**
	 * Final and set once in the constructor; getWrapper never passes null here.
	 */
	private final ResultSetMetaData	m_resultSetMetaData;
}
