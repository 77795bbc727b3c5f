/*
 * Wraps a JDBC ResultSet so every cursor move, column read and column update goes straight to the
 * wrapped driver object, and any Throwable it raises is handed to the inherited throwSQLException.
 * The static getWrapper factory is the entry point. It finds the creating Statement when none is
 * given, asks that statement's connection metadata for the driver name, and picks either a nested
 * subclass for Microsoft SQL Server drivers or the plain wrapper. The wrapped ResultSet and the
 * optional Statement are fixed at construction and shared by all methods. getStatement and
 * getMetaData hand back wrapped objects, while every other getter returns the driver's own values
 * unchanged. The nested subclass overrides only next(), where it turns one kind of failure into an
 * end-of-rows result.
 */
package com.obvivio.data.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wrapper around a JDBC ResultSet that forwards every call to the wrapped object
 * and reports failures through throwSQLException.
 */
public class AcResultSet extends AcJDBCWrapper implements ResultSet {

    /**
     * The m_resultSet member variable is the JDBC ResultSet being wrapped by this AcResultSet.
     */
    private final ResultSet m_resultSet;
    /**
     * Static, so one logger serves all instances; in this class only getWrapper uses it, to record
     * a SQLException met while choosing the wrapper type before falling back to the plain wrapper.
     */
    static final Logger s_logger = new Logger();
    /**
     * The raw Statement given at construction, possibly null. getStatement prefers it over asking
     * m_resultSet, and it is never reassigned, so it stays the same even after close().
     */
    private final Statement m_stmt;

    /**
     * Returns a wrapper instance to represent the ResultSet.
     * <p>
     * @param resultSet the ResultSet to wrap, may be null
     * @param stmt the Statement that created resultSet, may be null
     * <p>
     * @return the wrapper, or null if resultSet is null
     */
     public static ResultSet getWrapper(ResultSet resultSet, Statement stmt) {
         // Any SQLException from the statement, connection or metadata lookups below is logged and
         // swallowed, so control reaches the default choice at the end; exceptions of other types
         // are not caught here and propagate to the caller.
         try {
             // The creating Statement is looked up only when the caller supplied none; a null
             // resultSet skips the lookup, leaving stmt as given.
             if (resultSet != null && stmt == null) {
               // the statement is not looked up for IBM drivers
               if (resultSet.getClass().getName().indexOf("ibm") == -1) {
                   // Reached only when the driver class name lacks the lowercase text "ibm". The
                   // test is case-sensitive, so a name containing only an uppercase form still
                   // takes this path. When skipped, stmt stays null and the SQL Server check below
                   // is bypassed as well.
                   stmt = resultSet.getStatement();
                }
            }

            // The driver is identified through the Statement's Connection, so with no Statement
            // the check is skipped and the plain AcResultSet is chosen at the end.
            if (stmt != null) {
                java.sql.Connection conn = stmt.getConnection();
                if (conn != null) {
                    // Each link in the chain (connection, then metadata) is null-checked, so a
                    // driver that returns null at any step simply leads to the default wrapper
                    // instead of an exception.
                    DatabaseMetaData metaData = conn.getMetaData();
                    if (metaData!=null) {
                        // The value tested is the driver name from the metadata, not the database
                        // product name, whatever the local variable is called.
                        String productName = metaData.getDriverName();
                        // An object that is already the SQL Server subclass comes back unchanged.
                        // Any other object gets a new MicrosoftSQLServerResultSet around it so
                        // that next() gains the end-of-rows handling. This includes a plain
                        // AcResultSet, which then ends up wrapped a second time.
                        if (com.f1j.data.jdbc.ConnectionInfo.isMicrosoftSQLServer(productName))
                            return  (resultSet instanceof MicrosoftSQLServerResultSet)?
                                    resultSet:
                                    new MicrosoftSQLServerResultSet(resultSet, stmt);
                    }
                }
            }
        }
        catch (SQLException sqlEx) {
            // An AcResultSet object will be constructed as the default implementation.
            s_logger.logException(sqlEx);
        }

        // Default path. A null resultSet yields null, and an existing AcResultSet or subclass is
        // returned as is so that it is not wrapped twice. Anything else is wrapped together with
        // the Statement found above, which may still be null.
        return (resultSet == null ? null : ((resultSet instanceof AcResultSet) ? resultSet : new AcResultSet(resultSet, stmt)));
    }

    /**
     * Returns a wrapper instance to represent the Statement.
     * 
     * <p>This method may be overridden by a sub-class if a special Statement wrapper instance is
     * needed.
     */
    protected Statement getStatementWrapper(Statement stmt) {
        // Returns whatever AcStatement.getWrapper builds for the raw Statement; getStatement is
        // the caller in this class, so overriding this changes what getStatement hands out.
        return AcStatement.getWrapper(stmt);
    }
    
    /**
     * Constructs a wrapper ResultSet object for the underlying JDBC ResultSet object, resultSet
     * <p>
     * @param resultSet the JDBC ResultSet being wrapped.
     * <p>
     * @param stmt the Statement that created resultSet
     */
    protected AcResultSet(ResultSet resultSet, Statement stmt) {
        // Neither argument is checked here; getWrapper is the factory that normally supplies them.
        // With a null resultSet, each forwarding method would hit a NullPointerException, which
        // its catch would pass to throwSQLException.
        m_resultSet = resultSet;
        m_stmt = stmt;
    }

    /**
     * Like every forwarding method in this class, this catches any Throwable from the driver,
     * runtime errors included, and passes it to throwSQLException. The return after the catch runs
     * only if that call comes back normally, and Java needs a return on that path.
     */
    public int getConcurrency() throws SQLException {
    	try { return (m_resultSet.getConcurrency()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	// This 0 is reached only when throwSQLException returns; it is not one of the
    	// ResultSet.CONCUR_ constants a driver would report.
    	return (0);
    }
    
    public int getFetchDirection() throws SQLException {
    	try { return (m_resultSet.getFetchDirection()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	// Fallback for the path where throwSQLException returns; 0 matches none of the
    	// ResultSet.FETCH_ direction constants.
    	return (0);
    }
    
    /**
     * A driver may legitimately report 0 here, meaning it picks the size itself, so this fallback
     * cannot be told apart from a real answer.
     */
    public int getFetchSize() throws SQLException {
    	try { return (m_resultSet.getFetchSize()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    /**
     * JDBC defines 0 as the answer when there is no current row, for example before the first
     * next(), so the fallback below looks the same as that case.
     */
    public int getRow() throws SQLException {
    	try { return (m_resultSet.getRow()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    /**
     * The result says whether cursor moves such as previous() or absolute() are allowed; the
     * wrapper checks nothing itself and leaves rejection of unsupported moves to the driver.
     */
    public int getType() throws SQLException {
    	try { return (m_resultSet.getType()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }

    /**
     * Needs a scrollable result set; on a forward-only one the driver's failure goes through
     * throwSQLException like any other error.
     */
    public void afterLast() throws SQLException {
    	try { m_resultSet.afterLast(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    /**
     * Afterwards the cursor sits before the first row, so a next() is needed before any column can
     * be read.
     */
    public void beforeFirst() throws SQLException {
    	try { m_resultSet.beforeFirst(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Discards pending column updates on the current row in the wrapped result set; the wrapper
     * keeps no copy of pending values, so there is nothing else to reset.
     */
    public void cancelRowUpdates() throws SQLException {
    	try { m_resultSet.cancelRowUpdates(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Clears the warnings on the wrapped result set; getWarnings below reads that same chain, so
     * the two stay consistent.
     */
    public void clearWarnings() throws SQLException {
    	try { m_resultSet.clearWarnings(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Closes only the wrapped result set. m_stmt is neither closed nor cleared, so the creating
     * Statement stays open and getStatement still returns a wrapper for it when one was given.
     */
    public void close() throws SQLException {
    	try { m_resultSet.close(); }
        catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Deletes the current row through the driver; the result set must be updatable, a condition
     * enforced only by the driver.
     */
    public void deleteRow() throws SQLException {
    	try { m_resultSet.deleteRow(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Assumes moveToInsertRow and the update calls were made earlier on this same wrapper; since
     * they all forward to the one wrapped result set, the driver sees them in order.
     */
    public void insertRow() throws SQLException {
    	try { m_resultSet.insertRow(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Leaves the insert row and returns the cursor to the row it was on before moveToInsertRow.
     */
    public void moveToCurrentRow() throws SQLException {
    	try { m_resultSet.moveToCurrentRow(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Starts the insert sequence: column updates after this call fill the insert row until
     * insertRow or moveToCurrentRow.
     */
    public void moveToInsertRow() throws SQLException {
    	try { m_resultSet.moveToInsertRow(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Reloads the current row's values from the database in the wrapped result set, which discards
     * updates not yet sent with updateRow.
     */
    public void refreshRow() throws SQLException {
    	try { m_resultSet.refreshRow(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    	
    /**
     * Sends the pending column updates of the current row to the database through the wrapped
     * driver.
     */
    public void updateRow() throws SQLException {
    	try { m_resultSet.updateRow(); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    /**
     * Returns false when the result set has no rows; the fallback false below looks the same as an
     * empty result.
     */
    public boolean first() throws SQLException {
        try { return (m_resultSet.first()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Answered entirely by the driver; the wrapper tracks no cursor position of its own.
     */
    public boolean isAfterLast() throws SQLException {
        try { return (m_resultSet.isAfterLast()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    public boolean isBeforeFirst() throws SQLException {
        try { return (m_resultSet.isBeforeFirst()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    public boolean isFirst() throws SQLException {
        try { return (m_resultSet.isFirst()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    public boolean isLast() throws SQLException {
        try { return (m_resultSet.isLast()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Moves to the last row; on a forward-only result set the driver's failure goes through
     * throwSQLException.
     */
    public boolean last() throws SQLException {
        try { return (m_resultSet.last()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Row loops call this; for a SQL Server driver getWrapper builds the subclass, whose override
     * calls this method and then inspects the exception it throws.
     */
    public boolean next() throws SQLException {
        try { return (m_resultSet.next()); }
        catch(Throwable ex) { throwSQLException(ex); }
    	// If throwSQLException returns normally, false here ends a while(next()) loop as though
    	// the rows had simply run out.
    	return (false);
    }
    
    /**
     * Moves back one row; this works only when getType reports a scrollable type.
     */
    public boolean previous() throws SQLException {
        try { return (m_resultSet.previous()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Whether deletions are visible here depends on the driver; the wrapper only passes the answer
     * on.
     */
    public boolean rowDeleted() throws SQLException {
        try { return (m_resultSet.rowDeleted()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    public boolean rowInserted() throws SQLException {
        try { return (m_resultSet.rowInserted()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    public boolean rowUpdated() throws SQLException {
        try { return (m_resultSet.rowUpdated()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Reports on the last column read from the wrapped result set. Every getter forwards straight
     * to it, so the flag matches the last getter called on this wrapper.
     */
    public boolean wasNull() throws SQLException {
        try { return (m_resultSet.wasNull()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Primitive getters like this one return 0 for SQL NULL, as JDBC defines, so callers must use
     * wasNull to tell NULL from a real zero.
     */
    public byte getByte(int columnIndex) throws SQLException {
        try { return (m_resultSet.getByte(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	// Fallback value for the path where throwSQLException returns, which also matches what a
    	// NULL column yields.
    	return (0);
    }
    
    public double getDouble(int columnIndex) throws SQLException {
        try { return (m_resultSet.getDouble(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    public float getFloat(int columnIndex) throws SQLException {
        try { return (m_resultSet.getFloat(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    /**
     * The index starts at 1, as in JDBC, and goes to the driver unchanged; an out-of-range index
     * fails in the driver and goes through throwSQLException.
     */
    public int getInt(int columnIndex) throws SQLException {
        try { return (m_resultSet.getInt(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    public long getLong(int columnIndex) throws SQLException {
        try { return (m_resultSet.getLong(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    public short getShort(int columnIndex) throws SQLException {
        try { return (m_resultSet.getShort(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (0);
    }
    
    public void setFetchDirection(int direction) throws SQLException {
        try { m_resultSet.setFetchDirection(direction); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void setFetchSize(int rows) throws SQLException {
        try { m_resultSet.setFetchSize(rows); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Marks the column for NULL in the pending row update; nothing reaches the database until
     * updateRow or insertRow.
     */
    public void updateNull(int columnIndex) throws SQLException {
        try { m_resultSet.updateNull(columnIndex); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Negative values count from the end, as in JDBC: absolute(-1) moves to the last row and
     * absolute(0) to before the first row. The value goes to the driver unchanged.
     */
    public boolean absolute(int row) 
			throws SQLException {
	    try { return(m_resultSet.absolute(row)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    public boolean getBoolean(int columnIndex) throws SQLException {
        try { return (m_resultSet.getBoolean(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Moves relative to the current row; relative(-2) from row 5 lands on row 3, and the driver
     * computes and checks the target.
     */
    public boolean relative(int rows) throws SQLException {
        try { return (m_resultSet.relative(rows)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (false);
    }
    
    /**
     * Returns the driver's array as is; the wrapper neither copies nor checks it.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        try { return (m_resultSet.getBytes(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateByte(int columnIndex, byte value) throws SQLException {
        try { m_resultSet.updateByte(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateDouble(int columnIndex, double value) throws SQLException {
        try { m_resultSet.updateDouble(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateFloat(int columnIndex, float value) throws SQLException {
        try { m_resultSet.updateFloat(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateInt(int columnIndex, int value) throws SQLException {
        try { m_resultSet.updateInt(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateLong(int columnIndex, long value) throws SQLException {
        try { m_resultSet.updateLong(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateShort(int columnIndex, short value) throws SQLException {
        try { m_resultSet.updateShort(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateBoolean(int columnIndex, boolean value) throws SQLException {
        try { m_resultSet.updateBoolean(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateBytes(int columnIndex, byte [] value) throws SQLException {
        try { m_resultSet.updateBytes(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The stream belongs to the driver and is not wrapped. Per JDBC it should be read fully before
     * the next column is read.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        try { return (m_resultSet.getAsciiStream(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        try { return (m_resultSet.getBinaryStream(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    /**
     * Deprecated in java.sql.ResultSet, but still required by the interface, so it is forwarded
     * unchanged.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        try { return (m_resultSet.getUnicodeStream(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    /**
     * The int-length overload; the long-length and no-length forms further down forward to their
     * own driver overloads, so the driver decides which forms it supports.
     */
    public void updateAsciiStream(int columnIndex, InputStream value, int length) throws SQLException {
        try { m_resultSet.updateAsciiStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateBinaryStream(int columnIndex, InputStream value, int length) throws SQLException {
        try { m_resultSet.updateBinaryStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        try { return (m_resultSet.getCharacterStream(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (null);
    }
    
    public void updateCharacterStream(int columnIndex, Reader value, int length) throws SQLException {
        try { m_resultSet.updateCharacterStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The returned object is the driver's own and is not wrapped, unlike the results of
     * getMetaData and getStatement.
     */
    public Object getObject(int columnIndex) throws SQLException {
        try { return (m_resultSet.getObject(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateObject(int columnIndex, Object value) throws SQLException {
        try { m_resultSet.updateObject(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The scale goes to the driver unchanged; it applies to decimal and numeric values.
     */
    public void updateObject(int columnIndex, Object value, int scale) throws SQLException {
        try { m_resultSet.updateObject(columnIndex, value, scale); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
	/**
	 * The name comes from the driver; drivers without named cursors may fail here, and that
	 * failure goes through throwSQLException.
	 */
	public String getCursorName() throws SQLException {
		try { return (m_resultSet.getCursorName()); }
		catch(Throwable ex) { throwSQLException(ex); }
		return(null);
	}
    
    public String getString(int columnIndex) throws SQLException {
        try { return (m_resultSet.getString(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
	
    public void updateString(int columnIndex, String value) throws SQLException {
        try { m_resultSet.updateString(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The label-based overloads mirror the index-based ones; the label is resolved by the driver,
     * so this class does no matching of names.
     */
    public byte getByte(String columnLabel) throws SQLException {
        try { return (m_resultSet.getByte(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
    
    public double getDouble(String columnLabel) throws SQLException {
        try { return (m_resultSet.getDouble(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
    
    public float getFloat(String columnLabel) throws SQLException {
        try { return (m_resultSet.getFloat(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
    
    /**
     * The fallback 0 is never a valid column, since JDBC column indexes start at 1, so it can only
     * arise when throwSQLException returns.
     */
    public int findColumn(String columnLabel) throws SQLException {
        try { return (m_resultSet.findColumn(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
    
    public int getInt(String columnLabel) throws SQLException {
        try { return (m_resultSet.getInt(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
    
    public long getLong(String columnLabel) throws SQLException {
        try { return (m_resultSet.getLong(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
    
    public short getShort(String columnLabel) throws SQLException {
        try { return (m_resultSet.getShort(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }
	
	public void updateNull(String columnLabel) throws SQLException {
        try { m_resultSet.updateNull(columnLabel); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * Returns false for SQL NULL, the same as the fallback below, so wasNull is the only way to
     * tell them apart.
     */
    public boolean getBoolean(String columnLabel) throws SQLException {
        try { return (m_resultSet.getBoolean(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(false);
    }
    
    public byte[] getBytes(String columnLabel) throws SQLException {
        try { return (m_resultSet.getBytes(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateByte(String columnLabel, byte value) throws SQLException {
        try { m_resultSet.updateByte(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateDouble(String columnLabel, double value) throws SQLException {
        try { m_resultSet.updateDouble(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateFloat(String columnLabel, float value) throws SQLException {
        try { m_resultSet.updateFloat(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateInt(String columnLabel, int value) throws SQLException {
        try { m_resultSet.updateInt(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateLong(String columnLabel, long value) throws SQLException {
        try { m_resultSet.updateLong(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateShort(String columnLabel, short value) throws SQLException {
        try { m_resultSet.updateShort(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateBoolean(String columnLabel, boolean value) throws SQLException {
        try { m_resultSet.updateBoolean(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateBytes(String columnLabel, byte [] value) throws SQLException {
        try { m_resultSet.updateBytes(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        try { return (m_resultSet.getBigDecimal(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    /**
     * This scale overload is deprecated in java.sql.ResultSet; it is forwarded unchanged and the
     * driver performs the rounding.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        try { return (m_resultSet.getBigDecimal(columnIndex, scale)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {
        try { m_resultSet.updateBigDecimal(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    /**
     * Array, Blob, Clob, Ref and similar objects are handed back unwrapped, so calls on them go
     * straight to the driver and are not routed through throwSQLException.
     */
    public Array getArray(int columnIndex) throws SQLException {
        try { return (m_resultSet.getArray(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
	
	public Blob getBlob(int columnIndex) throws SQLException {
        try { return (m_resultSet.getBlob(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
	
	public Clob getClob(int columnIndex) throws SQLException {
        try { return (m_resultSet.getClob(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
	/**
	 * Returns null for SQL NULL, as JDBC defines, which looks the same as the fallback below.
	 */
	public java.sql.Date getDate(int columnIndex) throws SQLException {
        try { return (m_resultSet.getDate(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
	
    public void updateDate(int columnIndex, java.sql.Date value) throws SQLException {
        try { m_resultSet.updateDate(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public Ref getRef(int columnIndex) throws SQLException {
        try { return (m_resultSet.getRef(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    /**
     * Assertions run only when enabled; enter and exit must then return true, or an AssertionError
     * is thrown.
     */
    public ResultSetMetaData getMetaData () throws SQLException {
    	assert enter("getMetaData()");
        // Unlike most getters, the driver's metadata is passed through
        // AcResultSetMetaData.getWrapper, so callers receive that class's wrapper.
        try { return (AcResultSetMetaData.getWrapper(m_resultSet.getMetaData())); }
    	catch(Throwable ex) { throwSQLException(ex); }
        finally {
	       // The finally block runs on the normal return and on the failure path alike, so every
	       // traced enter has a matching exit.
	       assert exit("getMetaData()");
	    }
    	return(null);
    }
    
    /**
     * Returns the wrapped result set's warning chain as is; clearWarnings resets that same chain.
     */
    public SQLWarning getWarnings () throws SQLException {
        try { return (m_resultSet.getWarnings()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    /**
     * The time is built by the driver in the JVM's default time zone; the Calendar overloads
     * further down let callers choose the zone.
     */
    public Time getTime(int columnIndex) throws SQLException {
        try { return (m_resultSet.getTime(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateTime(int columnIndex, java.sql.Time value) throws SQLException {
        try { m_resultSet.updateTime(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        try { return (m_resultSet.getTimestamp(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateTimestamp(int columnIndex, java.sql.Timestamp value) throws SQLException {
        try { m_resultSet.updateTimestamp(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        try { return (m_resultSet.getAsciiStream(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        try { return (m_resultSet.getBinaryStream(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        try { return (m_resultSet.getUnicodeStream(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (null);
    }

    public void updateAsciiStream(String columnLabel, InputStream value, int length) throws SQLException {
        try { m_resultSet.updateAsciiStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    public void updateBinaryStream(String columnLabel, InputStream value, int length) throws SQLException {
        try { m_resultSet.updateBinaryStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        try { return (m_resultSet.getCharacterStream(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return (null);
    }

    public void updateCharacterStream(String columnLabel, Reader value, int length) throws SQLException {
        try { m_resultSet.updateCharacterStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public Object getObject(String columnLabel) throws SQLException {
        try { return (m_resultSet.getObject(columnLabel)); }
		catch(Throwable ex) { throwSQLException(ex); }
		return(null);
    }
    
    public void updateObject(String columnLabel, Object value) throws SQLException {
        try { m_resultSet.updateObject(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateObject(String columnLabel, Object value, int scale) throws SQLException {
        try { m_resultSet.updateObject(columnLabel, value, scale); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The type map tells the driver which Java class to use for user-defined SQL types; it is
     * passed through without checks.
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        try { return (m_resultSet.getObject(columnIndex, map)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public String getString(String columnLabel) throws SQLException {
        try { return (m_resultSet.getString(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateString(String columnLabel, String value) throws SQLException {
        try { m_resultSet.updateString(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        try { return (m_resultSet.getBigDecimal(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        try { return (m_resultSet.getBigDecimal(columnLabel, scale)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
	
    public void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException {
        try { m_resultSet.updateBigDecimal(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public Array getArray(String columnLabel) throws SQLException {
        try { return (m_resultSet.getArray(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public Blob getBlob(String columnLabel) throws SQLException {
        try { return (m_resultSet.getBlob(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public Clob getClob(String columnLabel) throws SQLException {
        try { return (m_resultSet.getClob(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public java.sql.Date getDate(String columnLabel) throws SQLException {
        try { return (m_resultSet.getDate(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateDate(String columnLabel, java.sql.Date value) throws SQLException {
        try { m_resultSet.updateDate(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	/**
	 * The Calendar supplies the time zone the driver uses to build the date; it is forwarded and
	 * not copied.
	 */
	public java.sql.Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        try { return (m_resultSet.getDate(columnIndex, calendar)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    public Ref getRef(String columnLabel) throws SQLException {
        try { return (m_resultSet.getRef(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public Time getTime(String columnLabel) throws SQLException {
        try { return (m_resultSet.getTime(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateTime(String columnLabel, Time value) throws SQLException {
        try { m_resultSet.updateTime(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        try { return (m_resultSet.getTime(columnIndex, calendar)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public Timestamp getTimestamp (String columnLabel) throws SQLException {
        try { return (m_resultSet.getTimestamp(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateTimestamp (String columnLabel, Timestamp value) throws SQLException {
        try { m_resultSet.updateTimestamp(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    /**
     * Same as the Calendar-based getDate and getTime: the driver uses the calendar's time zone
     * when building the value.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        try { return (m_resultSet.getTimestamp(columnIndex, calendar)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        try { return (m_resultSet.getObject(columnLabel, map)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    /**
     * The requested type is handed to the driver, which decides which conversions it supports and
     * fails through throwSQLException otherwise.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        try { return (m_resultSet.getObject(columnIndex, type)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        try { return (m_resultSet.getObject(columnLabel, type)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public java.sql.Date getDate(String columnLabel, Calendar calendar) throws SQLException {
        try { return (m_resultSet.getDate(columnLabel, calendar)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public Time getTime(String columnLabel, Calendar calendar) throws SQLException {
        try { return (m_resultSet.getTime(columnLabel, calendar)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public Timestamp getTimestamp (String columnLabel, Calendar calendar) throws SQLException {
        try { return (m_resultSet.getTimestamp(columnLabel, calendar)); }
         catch(Throwable ex) { throwSQLException(ex); }
         return(null);
    }
    
    /**
     * Returns the wrapped creating Statement, falling back to the wrapped ResultSet's own
     * Statement when none was given at construction.
     */
    public Statement getStatement () throws SQLException {
        // The given Statement wins. When none was given, for example when getWrapper skipped the
        // lookup for an "ibm" class name, the wrapped result set is asked at call time instead.
        try { 
            // Passing the raw Statement through getStatementWrapper means callers receive that
            // wrapper rather than the driver's own object; a subclass can change this by
            // overriding it.
            return(getStatementWrapper((m_stmt != null) ? m_stmt : m_resultSet.getStatement())); 
        }
    	catch(Throwable ex) { throwSQLException(ex); }
    	// Reached only if throwSQLException returns; callers then see null, the same as for a
    	// result set with no creating Statement.
    	return(null);
    }
	
    public void updateArray(int columnIndex, Array value) throws SQLException {
        try { m_resultSet.updateArray(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The driver builds the URL; a malformed value fails there and goes through throwSQLException.
     */
    public URL getURL(int columnIndex) throws SQLException {
        try { return (m_resultSet.getURL(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateBlob(int columnIndex, Blob value) throws SQLException {
        try { m_resultSet.updateBlob(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
    public void updateClob(int columnIndex, Clob value) throws SQLException {
        try { m_resultSet.updateClob(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }	
    
    public void updateRef(int columnIndex, Ref value) throws SQLException {
        try { m_resultSet.updateRef(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public URL getURL (String columnLabel) throws SQLException {
        try { return (m_resultSet.getURL(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    public void updateArray(String columnLabel, Array value) throws SQLException {
        try { m_resultSet.updateArray(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    /**
     * The RowId is the driver's own object and is returned unwrapped.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        try { return (m_resultSet.getRowId(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public RowId getRowId (String columnLabel) throws SQLException {
        try { return (m_resultSet.getRowId(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
    public void updateRowId(int columnIndex, RowId value) throws SQLException {
        try { m_resultSet.updateRowId(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
    
    public void updateRowId(String columnLabel, RowId value) throws SQLException {
        try { m_resultSet.updateRowId(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    /**
     * The value is one of the ResultSet holdability constants reported by the driver; the fallback
     * 0 is neither of them.
     */
    public int getHoldability() throws SQLException {
        try { return (m_resultSet.getHoldability()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(0);
    }

    /**
     * Reports the wrapped result set's state; the wrapper keeps no closed flag of its own, so
     * close() and this method stay in step.
     */
    public boolean isClosed() throws SQLException {
        try { return (m_resultSet.isClosed()); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(false);
    }
    
    /**
     * National-character update forwarded as is; whether NCHAR columns are supported is up to the
     * driver.
     */
    public void updateNString(int columnIndex, String value) throws SQLException {
        try { m_resultSet.updateNString(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    public void updateNString(String columnLabel, String value) throws SQLException {
        try { m_resultSet.updateNString(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    public void updateNClob(int columnIndex, NClob value) throws SQLException {
        try { m_resultSet.updateNClob(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    public void updateNClob(String columnLabel, NClob value) throws SQLException {
        try { m_resultSet.updateNClob(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        try { return (m_resultSet.getNClob(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        try { return (m_resultSet.getNClob(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        try { return (m_resultSet.getSQLXML(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
        try { return (m_resultSet.getSQLXML(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
	public void updateSQLXML(int columnIndex, SQLXML value) throws SQLException {
        try { m_resultSet.updateSQLXML(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateSQLXML(String columnLabel, SQLXML value) throws SQLException {
        try { m_resultSet.updateSQLXML(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public String getNString(int columnIndex) throws SQLException {
        try { return (m_resultSet.getNString(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
	public String getNString(String columnLabel) throws SQLException {
        try { return (m_resultSet.getNString(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
        try { return (m_resultSet.getNCharacterStream(columnIndex)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
        try { return (m_resultSet.getNCharacterStream(columnLabel)); }
    	catch(Throwable ex) { throwSQLException(ex); }
    	return(null);
    }
    
	/**
	 * The length is a long here, unlike the older int overloads; each form reaches the driver
	 * overload with the same parameters.
	 */
	public void updateNCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
        try { m_resultSet.updateNCharacterStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateNCharacterStream(String columnLabel, Reader value, long length) throws SQLException {
        try { m_resultSet.updateNCharacterStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateAsciiStream(int columnIndex, InputStream value, long length) throws SQLException {
        try { m_resultSet.updateAsciiStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateBinaryStream(int columnIndex, InputStream value, long length) throws SQLException {
        try { m_resultSet.updateBinaryStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
        try { m_resultSet.updateCharacterStream(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateAsciiStream(String columnLabel, InputStream value, long length) throws SQLException {
        try { m_resultSet.updateAsciiStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateBinaryStream(String columnLabel, InputStream value, long length) throws SQLException {
        try { m_resultSet.updateBinaryStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateCharacterStream(String columnLabel, Reader value, long length) throws SQLException {
        try { m_resultSet.updateCharacterStream(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateBlob(int columnIndex, InputStream value, long length) throws SQLException {
        try { m_resultSet.updateBlob(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateBlob(String columnLabel, InputStream value, long length) throws SQLException {
        try { m_resultSet.updateBlob(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateClob(int columnIndex, Reader value, long length) throws SQLException {
        try { m_resultSet.updateClob(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateClob(String columnLabel, Reader value, long length) throws SQLException {
        try { m_resultSet.updateClob(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateNClob(int columnIndex, Reader value, long length) throws SQLException {
        try { m_resultSet.updateNClob(columnIndex, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateNClob(String columnLabel, Reader value, long length) throws SQLException {
        try { m_resultSet.updateNClob(columnLabel, value, length); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	/**
	 * These no-length forms let the driver read the stream until it ends; they exist only in newer
	 * JDBC drivers, so older ones may fail here.
	 */
	public void updateNCharacterStream(int columnIndex, Reader value) throws SQLException {
        try { m_resultSet.updateNCharacterStream(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateNCharacterStream(String columnLabel, Reader value) throws SQLException {
        try { m_resultSet.updateNCharacterStream(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateAsciiStream(int columnIndex, InputStream value) throws SQLException {
        try { m_resultSet.updateAsciiStream(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateBinaryStream(int columnIndex, InputStream value) throws SQLException {
        try { m_resultSet.updateBinaryStream(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateCharacterStream(int columnIndex, Reader value) throws SQLException {
        try { m_resultSet.updateCharacterStream(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateAsciiStream(String columnLabel, InputStream value) throws SQLException {
        try { m_resultSet.updateAsciiStream(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateBinaryStream(String columnLabel, InputStream value) throws SQLException {
        try { m_resultSet.updateBinaryStream(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateCharacterStream(String columnLabel, Reader value) throws SQLException {
        try { m_resultSet.updateCharacterStream(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateBlob(int columnIndex, InputStream value) throws SQLException {
        try { m_resultSet.updateBlob(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateBlob(String columnLabel, InputStream value) throws SQLException {
        try { m_resultSet.updateBlob(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateClob(int columnIndex, Reader value) throws SQLException {
        try { m_resultSet.updateClob(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateClob(String columnLabel, Reader value) throws SQLException {
        try { m_resultSet.updateClob(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateNClob(int columnIndex, Reader value) throws SQLException {
        try { m_resultSet.updateNClob(columnIndex, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateNClob(String columnLabel, Reader value) throws SQLException {
        try { m_resultSet.updateNClob(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	/**
	 * Takes an existing Blob rather than a stream; the object goes to the driver unwrapped.
	 */
	public void updateBlob(String columnLabel, Blob value) throws SQLException {
        try { m_resultSet.updateBlob(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	public void updateClob(String columnLabel, Clob value) throws SQLException {
        try { m_resultSet.updateClob(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }
	
	public void updateRef(String columnLabel, Ref value) throws SQLException {
        try { m_resultSet.updateRef(columnLabel, value); }
    	catch(Throwable ex) { throwSQLException(ex); }
    }

	
	/**
	 * The AcResultSet.MicrosoftSQLServerResultSet class
	 * <p>
	 * Overrides methods in the AcResultSet class for when the Microsoft SQL Server JDBC driver is
	 * in use.
	 */
	private static class MicrosoftSQLServerResultSet extends AcResultSet {

	    /**
	     * Private, so only code in AcResultSet creates instances, and in the shown code that is
	     * getWrapper's SQL Server branch.
	     */
	    private MicrosoftSQLServerResultSet(ResultSet resultSet, Statement stmt) {
			super(resultSet, stmt);
		}

		/**
	     * Overrides the next() method of AcResultSet.  An SQLException whose cause is
	     * a NullPointerException is treated as the end of the ResultSet iteration, so
	     * false is returned.  Any other SQLException is rethrown.
	     * <p>
	     * @throws SQLException on failure.
	     * <p>
	     * @return A flag value of true if there is a next row and false
	     *         if there are no more rows.
	     */
	    public boolean next() throws SQLException {
	        // Starts as false, so a swallowed exception below yields the same result as running
	        // out of rows.
	        boolean rc = false;
	        
	        try {
	            // super.next() catches any driver Throwable and passes it to throwSQLException.
	            // The check below therefore depends on the exception that comes out carrying the
	            // NullPointerException as its cause.
	            rc = super.next();
	        }
	        catch (SQLException clgInvTrgExc) {
	            // Only this exact cause type is absorbed; for example, an SQLException with no
	            // cause, or with a different cause, is rethrown unchanged.
	            if (clgInvTrgExc.getCause() instanceof NullPointerException) {
	                // A NullPointerException cause means there are no more rows.
	                rc = false;
	            }
	            else {
	                // Rethrowing keeps every other failure visible to the caller, so only the
	                // NullPointerException case is turned into the end of the rows.
	                throw clgInvTrgExc;
	            }
	        }
	        
	        // true only when super.next() returned true; both the absorbed exception and a real
	        // end of rows give false.
	        return(rc);
	    }
	}

	
	////////////////////////////////////////////////////////////////////
	// java.sql.Wrapper METHODS
	////////////////////////////////////////////////////////////////////
	
	/**
     * <p>Unwrap method.</p>
     * 
     * @param iface the Class of the object to return.
     * 
     * @return an object implementing iface, as returned by the wrapped ResultSet.
     *         
     * @throws SQLException
     * 
     */
	@Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The string is built only when assertions are enabled, since the whole assert expression
        // is skipped otherwise.
        assert enter("unwrap(" + iface + ")");
        // Asks the wrapped driver result set, not this wrapper, so unwrap(AcResultSet.class)
        // yields what the driver returns for that class rather than this object.
        try { return (m_resultSet.unwrap(iface)); } 
    	catch (Throwable ex) { throwSQLException(ex); }
        finally {
            assert exit("unwrap(" + iface + ")");
        }
		// Reached only if throwSQLException returns without throwing; callers then get null
		// instead of an object of the requested type.
		return (null);
    }
    
    /**
     * <p>isWrapperFor method.</p>
     * 
     * @param iface the Class to check.
     * 
     * @return whether the wrapped ResultSet implements or wraps iface.
     *         
     * @throws SQLException
     * 
     */
	@Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // As in unwrap, the assert text is built only when assertions are enabled.
        assert enter("isWrapperFor(" + iface + ")");
        // Does not test this wrapper's own type: the answer comes only from the wrapped result
        // set, so asking about AcResultSet gives whatever the driver reports.
        try { return (m_resultSet.isWrapperFor(iface)); } 
    	catch (Throwable ex) { throwSQLException(ex); }
        finally {
            assert exit("isWrapperFor(" + iface + ")");
        }
		// Fallback false for the path where throwSQLException returns, the same as a driver that
		// does not wrap the requested interface.
		return (false);
    }

}
