/*
 * Forwards each JDBC Statement call one to one to a single driver statement held in a final field,
 * and keeps no other state. A call enters through a public method and reaches m_statement. On the
 * way out, result sets pass through getResultSetWrapper and the connection through
 * AcConnection.getWrapper, while plain values, warnings and arrays come back as the driver gave
 * them. Failures of any kind leave through throwSQLException of the base class. The enter and exit
 * traces sit inside assert statements, so they run only when assertions are enabled.
 */
package com.obvivio.data.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Wraps a driver Statement so that any Throwable the driver raises, Errors and runtime exceptions
 * included, is passed to throwSQLException. The execute calls are also bracketed by enter and exit
 * traces. Result sets and the connection come back wrapped. Instances come from getWrapper, since
 * the constructor is protected.
 */
public class AcStatement extends AcJDBCWrapper
		implements Statement {
	/**
	 * Null stays null, and a statement that is already an AcStatement is returned unchanged, so
	 * repeated calls never stack one wrapper on another.
	 */
	public static Statement getWrapper(Statement statement) {
		if( statement == null ) {
			return null;
		}
		if( statement instanceof AcStatement ) {
			return statement;
		}
		// A new wrapper is made on every call with an unwrapped statement, so passing the same
		// driver statement twice gives two distinct wrappers around it.
		return new AcStatement(statement);
	}

	/**
	 * The wrapped driver statement.
	 */
	private final Statement m_statement;

	/**
	 * Subclasses call this with their own driver statement; the null and already-wrapped checks
	 * happen only in getWrapper, not here.
	 */
	protected AcStatement(Statement statement) {
		m_statement = statement;
	}

	/**
	 * Wraps a result set of this statement. Null stays null.
	 */
	protected ResultSet getResultSetWrapper(ResultSet resultSet) {
		// AcResultSet is given this wrapper rather than m_statement as the statement of the result
		// set; a subclass may override this to wrap result sets differently.
		return AcResultSet.getWrapper(resultSet, this);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// enter must return true or the assert itself throws AssertionError; with assertions
		// disabled, neither enter nor exit is evaluated at all.
		assert( enter("executeQuery()") );
		ResultSet result;
		try {
			result = getResultSetWrapper(m_statement.executeQuery(sql));
		} catch( Throwable t ) {
			// The compiler cannot see that throwSQLException ends the method, so result must be
			// definitely assigned; this null is returned only if throwSQLException returns
			// normally.
			result = null;
			throwSQLException(t);
		} finally {
			// In finally, so the exit trace runs after a result and also while the exception from
			// throwSQLException is in flight; an exception thrown by exit would replace that one.
			assert( exit("executeQuery()") );
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		assert( enter("executeUpdate()") );
		int result;
		try {
			result = m_statement.executeUpdate(sql);
		} catch( Throwable t ) {
			// Zero is the same definite-assignment fallback; a caller cannot tell it from a real
			// update count of 0.
			result = 0;
			throwSQLException(t);
		} finally {
			assert( exit("executeUpdate()") );
		}
		return result;
	}

	@Override
	public void close() throws SQLException {
		try {
			// close is not traced, and a failure while closing the driver statement goes to
			// throwSQLException like any other.
			m_statement.close();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		int result;
		try {
			result = m_statement.getMaxFieldSize();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			m_statement.setMaxFieldSize(max);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		int result;
		try {
			result = m_statement.getMaxRows();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		try {
			// Settings go straight to the driver and no copy is kept here, so the matching getters
			// read the driver's current value each time.
			m_statement.setMaxRows(max);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			m_statement.setEscapeProcessing(enable);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		int result;
		try {
			result = m_statement.getQueryTimeout();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			m_statement.setQueryTimeout(seconds);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void cancel() throws SQLException {
		try {
			m_statement.cancel();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		SQLWarning result;
		try {
			// The warning chain is the driver's own object; only result sets and the connection
			// are wrapped.
			result = m_statement.getWarnings();
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void clearWarnings() throws SQLException {
		try {
			m_statement.clearWarnings();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		try {
			m_statement.setCursorName(name);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		// Only the driver's boolean comes back here; a result set it announces must be fetched
		// with getResultSet, which wraps it.
		assert( enter("execute()") );
		boolean result;
		try {
			result = m_statement.execute(sql);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		} finally {
			assert( exit("execute()") );
		}
		return result;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		ResultSet result;
		try {
			// The current result set is wrapped again through getResultSetWrapper on every call,
			// not cached in this wrapper.
			result = getResultSetWrapper(m_statement.getResultSet());
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		int result;
		try {
			result = m_statement.getUpdateCount();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		boolean result;
		try {
			// Not traced, although it moves the driver to its next result; a result set wrapper
			// obtained earlier still wraps the driver's previous result set.
			result = m_statement.getMoreResults();
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		try {
			m_statement.setFetchDirection(direction);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		int result;
		try {
			result = m_statement.getFetchDirection();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		try {
			m_statement.setFetchSize(rows);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		int result;
		try {
			result = m_statement.getFetchSize();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		int result;
		try {
			result = m_statement.getResultSetConcurrency();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public int getResultSetType() throws SQLException {
		int result;
		try {
			result = m_statement.getResultSetType();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		try {
			m_statement.addBatch(sql);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public void clearBatch() throws SQLException {
		try {
			m_statement.clearBatch();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// Traced like the execute calls; the array of update counts is the driver's own and is
		// returned unwrapped.
		assert( enter("executeBatch()") );
		int[] result;
		try {
			result = m_statement.executeBatch();
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		} finally {
			assert( exit("executeBatch()") );
		}
		return result;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection result;
		try {
			// The driver's connection is passed through AcConnection.getWrapper on each call, and
			// that method decides how null or an already wrapped connection is handled.
			result = AcConnection.getWrapper(m_statement.getConnection());
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		boolean result;
		try {
			result = m_statement.getMoreResults(current);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		ResultSet result;
		try {
			// Generated keys arrive as a result set, so they are wrapped the same way as query
			// results.
			result = getResultSetWrapper(m_statement.getGeneratedKeys());
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		// Every executeUpdate overload uses the same trace label, so the trace does not show which
		// overload ran; the execute overloads do the same.
		assert( enter("executeUpdate()") );
		int result;
		try {
			result = m_statement.executeUpdate(sql, autoGeneratedKeys);
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		} finally {
			assert( exit("executeUpdate()") );
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		assert( enter("executeUpdate()") );
		int result;
		try {
			result = m_statement.executeUpdate(sql, columnIndexes);
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		} finally {
			assert( exit("executeUpdate()") );
		}
		return result;
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		assert( enter("executeUpdate()") );
		int result;
		try {
			result = m_statement.executeUpdate(sql, columnNames);
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		} finally {
			assert( exit("executeUpdate()") );
		}
		return result;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		assert( enter("execute()") );
		boolean result;
		try {
			result = m_statement.execute(sql, autoGeneratedKeys);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		} finally {
			assert( exit("execute()") );
		}
		return result;
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		assert( enter("execute()") );
		boolean result;
		try {
			result = m_statement.execute(sql, columnIndexes);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		} finally {
			assert( exit("execute()") );
		}
		return result;
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		assert( enter("execute()") );
		boolean result;
		try {
			result = m_statement.execute(sql, columnNames);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		} finally {
			assert( exit("execute()") );
		}
		return result;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		int result;
		try {
			result = m_statement.getResultSetHoldability();
		} catch( Throwable t ) {
			result = 0;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public boolean isClosed() throws SQLException {
		boolean result;
		try {
			// The wrapper has no closed flag of its own; this reports the driver statement's
			// state.
			result = m_statement.isClosed();
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		try {
			m_statement.setPoolable(poolable);
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public boolean isPoolable() throws SQLException {
		boolean result;
		try {
			result = m_statement.isPoolable();
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		try {
			m_statement.closeOnCompletion();
		} catch( Throwable t ) {
			throwSQLException(t);
		}
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		boolean result;
		try {
			result = m_statement.isCloseOnCompletion();
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		T result;
		try {
			// unwrap and isWrapperFor ask only the driver statement, so they answer about its
			// class chain, and unwrap returns the driver's object without an AcStatement around
			// it.
			result = m_statement.unwrap(iface);
		} catch( Throwable t ) {
			result = null;
			throwSQLException(t);
		}
		return result;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		boolean result;
		try {
			result = m_statement.isWrapperFor(iface);
		} catch( Throwable t ) {
			result = false;
			throwSQLException(t);
		}
		return result;
	}
}
