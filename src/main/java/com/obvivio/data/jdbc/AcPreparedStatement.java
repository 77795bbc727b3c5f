/*
 * Wraps a driver's PreparedStatement so that each call is forwarded to it and any Throwable the
 * driver raises, checked or not, is handed to the inherited throwSQLException. The static
 * getWrapper is the entry point: it leaves null and already-wrapped statements as they are, and
 * otherwise builds a wrapper that gives the same driver object to the AcStatement superclass and
 * to its own typed field. The execute methods, executeQuery, getMetaData and getGeneratedKeys are
 * bracketed by enter and exit inside assert statements, so that tracing runs only when assertions
 * are enabled. Result sets and result-set metadata pass through wrapper factories before they are
 * returned, so callers get wrapped objects rather than raw driver ones.
 */
package com.obvivio.data.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Each overridden method follows one pattern: call the driver inside try, and on any Throwable
 * call throwSQLException. Where a value must be returned, a fallback is assigned or returned after
 * that call only so the method compiles, and it reaches the caller only if throwSQLException
 * returns normally.
 */
public class AcPreparedStatement extends AcStatement
		implements PreparedStatement {
	/**
	 * Returns null for null input and returns the argument itself when it is already an
	 * AcPreparedStatement, so wrapping twice adds no second layer; for example
	 * getWrapper(getWrapper(ps)) is the same object the inner call made.
	 */
	public static PreparedStatement getWrapper(
			PreparedStatement preparedStatement) {
		if( preparedStatement == null ) {
			return null;
		}
		if( preparedStatement instanceof AcPreparedStatement ) {
			return preparedStatement;
		}
		return new AcPreparedStatement(preparedStatement);
	}
	/**
	 * Callers outside this package and its subclasses must go through getWrapper. The same driver
	 * object goes to super and to m_preparedStatement, which keeps it typed as PreparedStatement
	 * so the parameter and execute methods need no cast.
	 */
	protected AcPreparedStatement(PreparedStatement preparedStatement) {
		super(preparedStatement);
		m_preparedStatement = preparedStatement;
	}

	@Override
	public int executeUpdate() throws SQLException {
		// Because of the assert form, enter runs and its label is built only when assertions are
		// enabled; enter must then return true, or an AssertionError is thrown before the driver
		// is called.
		assert( enter("executeUpdate()") );
		int result;
		try {
			result = m_preparedStatement.executeUpdate();
		} catch( Throwable t ) {
			// Assigning 0 before throwSQLException keeps result definitely assigned for the
			// compiler; the value is returned only if throwSQLException comes back without
			// throwing.
			result = 0;
			throwSQLException(t);
		} finally {
			// exit sits in finally, so with assertions enabled it runs after both a normal return
			// and a failure, pairing with the enter above; an AssertionError from here would
			// replace any exception already in flight.
			assert( exit("executeUpdate()") );
		}
		return result;
	}

	@Override
	public void addBatch() throws SQLException {
		try {
			// Adds the currently set parameter values to the driver's batch, with no trace, unlike
			// the execute methods.
			m_preparedStatement.addBatch();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void clearParameters() throws SQLException {
		try {
			m_preparedStatement.clearParameters();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public boolean execute() throws SQLException {
		assert( enter("execute()") );
		boolean result;
		try {
			result = m_preparedStatement.execute();
		} catch( Throwable t ) {
			// false is the fallback for the same definite-assignment reason as in executeUpdate;
			// the driver's own result is true only when the first result is a ResultSet.
			result = false;
			throwSQLException(t);
		} finally {
			assert( exit("execute()") );
		}
		return result;
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			// Like every setter below, this forwards its arguments unchanged, with no trace and no
			// check of parameterIndex; the driver decides whether the index is in range, and its
			// error comes back through throwSQLException.
			m_preparedStatement.setByte(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			m_preparedStatement.setDouble(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			m_preparedStatement.setFloat(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			m_preparedStatement.setInt(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			m_preparedStatement.setNull(parameterIndex, sqlType);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			m_preparedStatement.setLong(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			m_preparedStatement.setShort(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			m_preparedStatement.setBoolean(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			m_preparedStatement.setBytes(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			// The int-length and long-length overloads each go to the matching driver overload;
			// the wrapper never converts one length type to the other.
			m_preparedStatement.setAsciiStream(parameterIndex, x, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			m_preparedStatement.setBinaryStream(parameterIndex, x, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		try {
			m_preparedStatement.setUnicodeStream(parameterIndex, x, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		try {
			m_preparedStatement
					.setCharacterStream(parameterIndex, reader, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			m_preparedStatement.setObject(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		try {
			// If the typed call fails for any reason, the value is set again with no target type,
			// so the driver picks the SQL type from the Java class of x; for example, a driver
			// that rejects the given targetSqlType still gets x set.
			m_preparedStatement.setObject(parameterIndex, x, targetSqlType);
		} catch( Throwable t ) {
			// Try it without targetSqlType
			try {
				m_preparedStatement.setObject(parameterIndex, x);
			} catch( Throwable ft ) {
				// When the retry also fails, the first exception t is reported and ft is dropped,
				// so the caller sees why the typed call failed rather than why the untyped one
				// did.
				throwSQLException(t);
			}
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		try {
			// Unlike the three-argument form, this one has no untyped retry, and a failure goes
			// straight to throwSQLException.
			m_preparedStatement.setObject(parameterIndex, x, targetSqlType,
					scaleOrLength);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
			m_preparedStatement.setAsciiStream(parameterIndex, x, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		try {
			m_preparedStatement.setBinaryStream(parameterIndex, x, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		try {
			m_preparedStatement
					.setCharacterStream(parameterIndex, reader, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
			// The length-free stream overloads leave it to the driver to read the stream to its
			// end.
			m_preparedStatement.setAsciiStream(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		try {
			m_preparedStatement.setBinaryStream(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		try {
			m_preparedStatement.setCharacterStream(parameterIndex, reader);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		try {
			m_preparedStatement.setNCharacterStream(parameterIndex, value);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			m_preparedStatement.setClob(parameterIndex, reader);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		try {
			m_preparedStatement.setBlob(parameterIndex, inputStream);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			m_preparedStatement.setNClob(parameterIndex, reader);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		try {
			m_preparedStatement.setNull(parameterIndex, sqlType, typeName);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			m_preparedStatement.setString(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		try {
			m_preparedStatement.setBigDecimal(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			m_preparedStatement.setArray(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			m_preparedStatement.setBlob(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			m_preparedStatement.setClob(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			m_preparedStatement.setDate(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			m_preparedStatement.setRef(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		assert( enter("getMetaData()") );
		ResultSetMetaData result;
		try {
			// The driver's metadata goes through AcResultSetMetaData.getWrapper, which keeps null
			// as null, so a driver that cannot describe the result before execution yields null
			// here, not a wrapper around null.
			result = AcResultSetMetaData.getWrapper(m_preparedStatement
					.getMetaData());
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		} finally {
			assert( exit("getMetaData()") );
		}
		return result;
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			m_preparedStatement.setTime(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		try {
			m_preparedStatement.setTimestamp(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		try {
			m_preparedStatement.setDate(parameterIndex, x, cal);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		try {
			m_preparedStatement.setTime(parameterIndex, x, cal);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		try {
			m_preparedStatement.setTimestamp(parameterIndex, x, cal);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		assert( enter("executeQuery()") );
		ResultSet result;
		try {
			// The driver's ResultSet is handed to the inherited getResultSetWrapper before it is
			// returned; the null fallback reaches the caller only if throwSQLException returns.
			result = getResultSetWrapper(m_preparedStatement.executeQuery());
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		} finally {
			assert( exit("executeQuery()") );
		}
		return result;
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			m_preparedStatement.setURL(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		ParameterMetaData result;
		try {
			// Wrapped by AcParameterMetaData.getWrapper; unlike getMetaData, this call has no
			// enter or exit trace.
			result = AcParameterMetaData.getWrapper(m_preparedStatement
					.getParameterMetaData());
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			m_preparedStatement.setRowId(parameterIndex, x);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNString(int parameterIndex, String value)
			throws SQLException {
		try {
			m_preparedStatement.setNString(parameterIndex, value);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		try {
			m_preparedStatement
					.setNCharacterStream(parameterIndex, value, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			m_preparedStatement.setNClob(parameterIndex, value);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			m_preparedStatement.setClob(parameterIndex, reader, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		try {
			m_preparedStatement.setBlob(parameterIndex, inputStream, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		try {
			m_preparedStatement.setNClob(parameterIndex, reader, length);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		try {
			m_preparedStatement.setSQLXML(parameterIndex, xmlObject);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		try {
			// Because the value is returned straight from try, the trailing return 0 exists only
			// because the compiler treats throwSQLException as a call that may return.
			return m_preparedStatement.getResultSetHoldability();
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		}
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		try {
			// current is passed through untouched; it is one of Statement's CLOSE_CURRENT_RESULT,
			// KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS constants, which decide what happens to
			// result sets that are already open.
			return m_preparedStatement.getMoreResults(current);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		}
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		// The trace label embeds the SQL text and flag and is built only with assertions enabled.
		// JDBC states that the SQL-string execute methods cannot be called on a PreparedStatement,
		// so a driver that rejects the call reports it through the caught Throwable.
		assert( enter("executeUpdate(" + sql + ", " + autoGeneratedKeys + ")"));
		try {
			return m_preparedStatement.executeUpdate(sql, autoGeneratedKeys);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		} finally {
			assert( exit("executeUpdate(" + sql + ", " + autoGeneratedKeys
					+ ")"));
		}
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		assert( enter("execute(" + sql + ", " + autoGeneratedKeys + ")") );
		try {
			return m_preparedStatement.execute(sql, autoGeneratedKeys);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		} finally {
			assert( exit("execute(" + sql + ", " + autoGeneratedKeys + ")") );
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		// Only the length of columnIndexes goes into the label, not the indexes themselves; for
		// example {1, 3} appears as 2.
		assert( enter("executeUpdate(" + sql + ", "
				+ columnIndexes.length + ")") );
		try {
			return m_preparedStatement.executeUpdate(sql, columnIndexes);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		} finally {
			assert( exit("executeUpdate(" + sql + ", "
					+ columnIndexes.length + ")") );
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes)
			throws SQLException {
		assert( enter("execute(" + sql + ", "
				+ columnIndexes.length + ")") );
		try {
			return m_preparedStatement.execute(sql, columnIndexes);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		} finally {
			assert( exit("execute(" + sql + ", "
					+ columnIndexes.length + ")") );
		}
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		assert( enter("getGeneratedKeys()") );
		try {
			// Generated keys come back as a ResultSet, so they pass through getResultSetWrapper as
			// executeQuery's results do; the return in try is evaluated before finally, so exit
			// fires after the value is computed.
			return getResultSetWrapper(m_preparedStatement.getGeneratedKeys());
		} catch( Throwable t ) {
			throwSQLException(t);
			return null;
		} finally {
			assert( exit("getGeneratedKeys()") );
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		// columnNames is also labelled by its length; for example {"id", "code"} appears as 2.
		assert( enter("executeUpdate(" + sql + ", "
				+ columnNames.length + ")") );
		try {
			return m_preparedStatement.executeUpdate(sql, columnNames);
		} catch( Throwable t ) {
			throwSQLException(t);
			return 0;
		} finally {
			assert( exit("executeUpdate(" + sql + ", "
					+ columnNames.length + ")") );
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		assert( enter("execute(" + sql + ", "
				+ columnNames.length + ")") );
		try {
			return m_preparedStatement.execute(sql, columnNames);
		} catch( Throwable t ) {
			throwSQLException(t);
			return false;
		} finally {
			assert( exit("execute(" + sql + ", "
					+ columnNames.length + ")") );
		}
	}

	/**
	 * Final and set only in the constructor, so it is never null in a wrapper built through
	 * getWrapper, which returns before constructing when its input is null.
	 */
	private final PreparedStatement	m_preparedStatement;
}
