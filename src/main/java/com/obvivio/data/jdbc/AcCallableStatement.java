/*
 * Wraps a driver-supplied CallableStatement so that each JDBC call made on it is forwarded to the
 * wrapped object, and any throwable the driver raises is handed to throwSQLException from the
 * parent wrapper. getWrapper is the entry point: it returns null for null, returns the same object
 * if it is already wrapped, and otherwise builds a new wrapper. The constructor passes the
 * statement to the parent and also keeps a typed reference for the callable-only methods. Result
 * sets from executeQuery, getGeneratedKeys and getOracleRefCursor, and the parameter metadata, are
 * wrapped again on the way out, while OUT-parameter values and LOB objects are returned exactly as
 * the driver gives them. The execute-style methods and the cursor lookup log entry and exit
 * through assert statements, so that tracing runs only when assertions are enabled.
 */
package com.obvivio.data.jdbc;

import com.obvivio.util.Debug;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Adds the named-parameter setters, the OUT-parameter getters and the out-registration calls of
 * CallableStatement on top of what AcPreparedStatement provides. Each method here follows one
 * pattern: try the call on the wrapped statement, catch Throwable, pass it to throwSQLException,
 * then return a typed default if that call comes back.
 */
public
class AcCallableStatement extends AcPreparedStatement implements CallableStatement {

  /**
   * The same object the parent receives, held with its CallableStatement type so
   * registerOutParameter and the OUT getters can reach it without a cast. It is final, so one
   * wrapper forwards to one driver statement for its whole life.
   */
  private
  final CallableStatement m_callableStatement ;

  /**
   * Protected so callers go through getWrapper, which screens out null and already-wrapped
   * statements before this constructor runs.
   */
  protected
  AcCallableStatement (CallableStatement callableStatement) {
    // The parent gets the same statement, so the inherited PreparedStatement and Statement methods
    // act on the same driver object as the methods in this class.
    super (callableStatement) ;
    m_callableStatement = callableStatement ;
  }

  /**
   * Each delegating method in this class reads the driver statement through this accessor rather
   * than through the field directly.
   */
  protected
  CallableStatement getJavaCallableStatement () {
    return m_callableStatement ;
  }


  // ****************************************************************************************************
  //  Static method serving as constructor
  // ****************************************************************************************************
  public static
  CallableStatement getWrapper (CallableStatement callableStatement) {
    // For example, passing null yields null, and passing an AcCallableStatement yields that same
    // instance, so wrapping twice never stacks two layers. Any other driver statement gets a fresh
    // wrapper around it.
    return callableStatement == null ? null : callableStatement instanceof AcCallableStatement ? callableStatement : new AcCallableStatement(callableStatement) ;
  }

  /**
   * Reads OUT parameter parameterIndex as an Object and hands it out as a wrapped ResultSet when
   * the driver returned one. Unlike the other getters, this method declares no SQLException: a
   * failure or a non-cursor value ends with getResultSetWrapper being called with null. The
   * parameter must have been registered and the statement executed before this call.
   */
  public
  ResultSet getOracleRefCursor (int parameterIndex) {
    ResultSet result = null ;
    // The enter and exit calls run only when assertions are enabled, so with assertions off no
    // trace string is even built.
    assert enter("getOracleRefCursor(" + parameterIndex + ")") ;
    try {
      // The value is read as a plain Object because the cursor's class depends on the driver; the
      // instanceof test below decides whether it can be used as a result set.
      Object object = getJavaCallableStatement().getObject(parameterIndex) ;
      if (object instanceof ResultSet) {
        result = (ResultSet) object ;
        // anything else is not a cursor; just return null
      }
    }
    catch (Throwable t) {
      // Every throwable, errors included, is absorbed here. result is set to null so the final
      // wrapping step gets the same input as it does for a non-cursor value.
      result = null ;
      // The throwable is dumped for debugging only when assertions are enabled; otherwise the
      // failure leaves no trace and the caller just sees the null outcome.
      assert Debug.dumpDebugInfo(t, "ignore any and all exceptions that come from the above block, and return null") ;
    }
    finally {
      // Placed in finally so the exit trace pairs with the entry trace on both the normal path and
      // the failure path.
      assert exit("getOracleRefCursor(" + parameterIndex + ")") ;
    }
    // Wrapping happens outside the try block, so a real cursor gets the same wrapper as result
    // sets from executeQuery. What comes back for null is decided by getResultSetWrapper.
    return getResultSetWrapper(result) ;
  }


  /**
   * Reports whether the last OUT parameter read was SQL NULL. Because each getter here reads the
   * driver directly, the JDBC sequence of a getter followed by this call holds: getInt returning 0
   * and wasNull returning true means the value was NULL, not zero.
   */
  public
  boolean wasNull () throws SQLException {
    // false is what the caller receives if throwSQLException comes back instead of throwing.
    boolean result = false ;
    try {
      result = getJavaCallableStatement().wasNull() ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * In every primitive getter, the local starts at 0 and is set back to 0 in the catch. A failed
   * read that does not end in an exception from throwSQLException therefore yields 0, the same
   * value JDBC gives for SQL NULL; only wasNull separates the two.
   */
  public
  byte getByte (int parameterIndex) throws SQLException {
    byte result = 0 ;
    try {
      result = getJavaCallableStatement().getByte(parameterIndex) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Same pattern as getByte. A NULL or failed read gives 0.0, so callers needing to tell a real
   * zero apart must check wasNull.
   */
  public
  double getDouble (int parameterIndex) throws SQLException {
    double result = 0 ;
    try {
      result = getJavaCallableStatement().getDouble(parameterIndex) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  float getFloat (int parameterIndex) throws SQLException {
    float result = 0 ;
    try {
      result = getJavaCallableStatement().getFloat(parameterIndex) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The caller must have registered this index with a compatible type, for example Types.INTEGER,
   * before execution; the conversion itself is done by the driver.
   */
  public
  int getInt (int parameterIndex) throws SQLException {
    int result = 0 ;
    try {
      result = getJavaCallableStatement().getInt(parameterIndex) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  long getLong (int parameterIndex) throws SQLException {
    long result = 0 ;
    try {
      result = getJavaCallableStatement().getLong(parameterIndex) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  short getShort (int parameterIndex) throws SQLException {
    short result = 0 ;
    try {
      result = getJavaCallableStatement().getShort(parameterIndex) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * false doubles as the SQL NULL value and as the fallback after a failure, mirroring 0 in the
   * numeric getters.
   */
  public
  boolean getBoolean (int parameterIndex) throws SQLException {
    boolean result = false ;
    try {
      result = getJavaCallableStatement().getBoolean(parameterIndex) ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Reference getters like this one start from null and reset to null in the catch, so null stands
   * both for SQL NULL and for a failure that throwSQLException did not rethrow. The array is
   * passed on just as the driver returns it.
   */
  public
  byte[] getBytes (int parameterIndex) throws SQLException {
    byte[] result = null ;
    try {
      result = getJavaCallableStatement().getBytes(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Must be called for each OUT or INOUT parameter before the statement is executed, so that the
   * typed getters on the same index can read the value back. sqlType is a java.sql.Types constant.
   * Failures go to throwSQLException and nothing is returned.
   */
  public
  void registerOutParameter (int parameterIndex, int sqlType) throws SQLException {
    try {
      getJavaCallableStatement().registerOutParameter(parameterIndex, sqlType) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The scale matters for numeric types. For example, registering with Types.DECIMAL and scale 2
   * fixes two digits after the point in the value that getBigDecimal later returns.
   */
  public
  void registerOutParameter (int parameterIndex, int sqlType, int scale) throws SQLException {
    try {
      getJavaCallableStatement().registerOutParameter(parameterIndex, sqlType, scale) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Returns the driver's object unwrapped. A cursor read this way comes back as the driver's own
   * ResultSet, whereas getOracleRefCursor routes it through getResultSetWrapper.
   */
  public
  Object getObject (int parameterIndex) throws SQLException {
    Object result = null ;
    try {
      result = getJavaCallableStatement().getObject(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Any SQL type the driver can render as text may be read here; the string is not trimmed or
   * altered by the wrapper.
   */
  public
  String getString (int parameterIndex) throws SQLException {
    String result = null ;
    try {
      result = getJavaCallableStatement().getString(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The typeName form serves user-defined and REF types, where the type code alone does not name
   * the SQL type.
   */
  public
  void registerOutParameter (int parameterIndex, int sqlType, String typeName) throws SQLException {
    try {
      getJavaCallableStatement().registerOutParameter(parameterIndex, sqlType, typeName) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  BigDecimal getBigDecimal (int parameterIndex) throws SQLException {
    BigDecimal result = null ;
    try {
      result = getJavaCallableStatement().getBigDecimal(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The map gives the Java class to use for each named SQL user-defined type and is passed on
   * unchanged. An empty map leaves the mapping to the driver.
   */
  public
  Object getObject (int parameterIndex, Map<String, Class<?>> map) throws SQLException {
    Object result = null ;
    try {
      result = getJavaCallableStatement().getObject(parameterIndex, map) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The caller-chosen scale is forwarded unchanged. This two-argument form is deprecated in JDBC
   * in favour of the single-argument getBigDecimal.
   */
  public
  BigDecimal getBigDecimal (int parameterIndex, int scale) throws SQLException {
    BigDecimal result = null ;
    try {
      result = getJavaCallableStatement().getBigDecimal(parameterIndex, scale) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Array, Blob, Clob and Ref values from these getters are driver objects returned without a
   * wrapper. Calls made on them go straight to the driver, without this package's tracing or
   * exception handling.
   */
  public
  Array getArray (int parameterIndex) throws SQLException {
    Array result = null ;
    try {
      result = getJavaCallableStatement().getArray(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Blob getBlob (int parameterIndex) throws SQLException {
    Blob result = null ;
    try {
      result = getJavaCallableStatement().getBlob(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Clob getClob (int parameterIndex) throws SQLException {
    Clob result = null ;
    try {
      result = getJavaCallableStatement().getClob(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The Calendar-less date and time getters leave time-zone handling to the driver's default. The
   * Calendar overloads further down hand a Calendar to the driver for building the value.
   */
  public
  Date getDate (int parameterIndex) throws SQLException {
    Date result = null ;
    try {
      result = getJavaCallableStatement().getDate(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Ref getRef (int parameterIndex) throws SQLException {
    Ref result = null ;
    try {
      result = getJavaCallableStatement().getRef(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Time getTime (int parameterIndex) throws SQLException {
    Time result = null ;
    try {
      result = getJavaCallableStatement().getTime(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Timestamp getTimestamp (int parameterIndex) throws SQLException {
    Timestamp result = null ;
    try {
      result = getJavaCallableStatement().getTimestamp(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The Calendar is forwarded as is. The driver uses its time zone when the database value carries
   * no zone of its own.
   */
  public
  Date getDate (int parameterIndex, Calendar cal) throws SQLException {
    Date result = null ;
    try {
      result = getJavaCallableStatement().getDate(parameterIndex, cal) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Time getTime (int parameterIndex, Calendar cal) throws SQLException {
    Time result = null ;
    try {
      result = getJavaCallableStatement().getTime(parameterIndex, cal) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Timestamp getTimestamp (int parameterIndex, Calendar cal) throws SQLException {
    Timestamp result = null ;
    try {
      result = getJavaCallableStatement().getTimestamp(parameterIndex, cal) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * From here on most getters and setters take parameterName instead of parameterIndex. They keep
   * the same pattern and the same defaults as the index forms, and the driver resolves the name.
   */
  public
  byte getByte (String parameterName) throws SQLException {
    byte result = 0 ;
    try {
      result = getJavaCallableStatement().getByte(parameterName) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  double getDouble (String parameterName) throws SQLException {
    double result = 0 ;
    try {
      result = getJavaCallableStatement().getDouble(parameterName) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  float getFloat (String parameterName) throws SQLException {
    float result = 0 ;
    try {
      result = getJavaCallableStatement().getFloat(parameterName) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  int getInt (String parameterName) throws SQLException {
    int result = 0 ;
    try {
      result = getJavaCallableStatement().getInt(parameterName) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  long getLong (String parameterName) throws SQLException {
    long result = 0 ;
    try {
      result = getJavaCallableStatement().getLong(parameterName) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  short getShort (String parameterName) throws SQLException {
    short result = 0 ;
    try {
      result = getJavaCallableStatement().getShort(parameterName) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  boolean getBoolean (String parameterName) throws SQLException {
    boolean result = false ;
    try {
      result = getJavaCallableStatement().getBoolean(parameterName) ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  byte[] getBytes (String parameterName) throws SQLException {
    byte[] result = null ;
    try {
      result = getJavaCallableStatement().getBytes(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Named setters belong only to CallableStatement, which is why they are implemented here rather
   * than inherited. Each one forwards the value and hands failures to throwSQLException.
   */
  public
  void setByte (String parameterName, byte value) throws SQLException {
    try {
      getJavaCallableStatement().setByte(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setDouble (String parameterName, double value) throws SQLException {
    try {
      getJavaCallableStatement().setDouble(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setFloat (String parameterName, float value) throws SQLException {
    try {
      getJavaCallableStatement().setFloat(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Named form of OUT registration. As with the index form, it must run before execution for the
   * matching named getter to return the value.
   */
  public
  void registerOutParameter (String parameterName, int sqlType) throws SQLException {
    try {
      getJavaCallableStatement().registerOutParameter(parameterName, sqlType) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setInt (String parameterName, int value) throws SQLException {
    try {
      getJavaCallableStatement().setInt(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Binds SQL NULL. The sqlType from java.sql.Types tells the driver which type of NULL to send.
   */
  public
  void setNull (String parameterName, int sqlType) throws SQLException {
    try {
      getJavaCallableStatement().setNull(parameterName, sqlType) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Named counterpart of the scale overload, for example Types.NUMERIC with scale 4 for a value
   * read back with four decimal places.
   */
  public
  void registerOutParameter (String parameterName, int sqlType, int scale) throws SQLException {
    try {
      getJavaCallableStatement().registerOutParameter(parameterName, sqlType, scale) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setLong (String parameterName, long value) throws SQLException {
    try {
      getJavaCallableStatement().setLong(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setShort (String parameterName, short value) throws SQLException {
    try {
      getJavaCallableStatement().setShort(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBoolean (String parameterName, boolean value) throws SQLException {
    try {
      getJavaCallableStatement().setBoolean(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBytes (String parameterName, byte[] value) throws SQLException {
    try {
      getJavaCallableStatement().setBytes(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The driver builds the URL from the DATALINK value; the wrapper does not parse or check it.
   */
  public
  URL getURL (int parameterIndex) throws SQLException {
    URL result = null ;
    try {
      result = getJavaCallableStatement().getURL(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Both the int-length overload and the long-length overload below forward the count unchanged,
   * while the no-length overloads further down leave the driver to read the stream to its end. The
   * stream is consumed by the driver, not by this wrapper.
   */
  public
  void setAsciiStream (String parameterName, InputStream value, int length) throws SQLException {
    try {
      getJavaCallableStatement().setAsciiStream(parameterName, value, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBinaryStream (String parameterName, InputStream value, int length) throws SQLException {
    try {
      getJavaCallableStatement().setBinaryStream(parameterName, value, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setCharacterStream (String parameterName, Reader reader, int length) throws SQLException {
    try {
      getJavaCallableStatement().setCharacterStream(parameterName, reader, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  Object getObject (String parameterName) throws SQLException {
    Object result = null ;
    try {
      result = getJavaCallableStatement().getObject(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The driver picks the SQL type from the object's class. The overloads below let the caller fix
   * the target type and, for numeric types, the scale.
   */
  public
  void setObject (String parameterName, Object value) throws SQLException {
    try {
      getJavaCallableStatement().setObject(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setObject (String parameterName, Object value, int targetSqlType) throws SQLException {
    try {
      getJavaCallableStatement().setObject(parameterName, value, targetSqlType) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setObject (String parameterName, Object value, int targetSqlType, int scale) throws SQLException {
    try {
      getJavaCallableStatement().setObject(parameterName, value, targetSqlType, scale) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  String getString (String parameterName) throws SQLException {
    String result = null ;
    try {
      result = getJavaCallableStatement().getString(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  void registerOutParameter (String parameterName, int sqlType, String typeName) throws SQLException {
    try {
      getJavaCallableStatement().registerOutParameter(parameterName, sqlType, typeName) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The typeName is needed for NULLs of user-defined or REF types, where the type code alone is
   * ambiguous.
   */
  public
  void setNull (String parameterName, int sqlType, String typeName) throws SQLException {
    try {
      getJavaCallableStatement().setNull(parameterName, sqlType, typeName) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Binds the string as ordinary character data; setNString below is the national-character
   * variant.
   */
  public
  void setString (String parameterName, String value) throws SQLException {
    try {
      getJavaCallableStatement().setString(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  BigDecimal getBigDecimal (String parameterName) throws SQLException {
    BigDecimal result = null ;
    try {
      result = getJavaCallableStatement().getBigDecimal(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  void setBigDecimal (String parameterName, BigDecimal value) throws SQLException {
    try {
      getJavaCallableStatement().setBigDecimal(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  URL getURL (String parameterName) throws SQLException {
    URL result = null ;
    try {
      result = getJavaCallableStatement().getURL(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * RowId values are returned as driver objects; their form and lifetime depend on the database.
   */
  public
  RowId getRowId (int parameterIndex) throws SQLException {
    RowId result = null ;
    try {
      result = getJavaCallableStatement().getRowId(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  RowId getRowId (String parameterName) throws SQLException {
    RowId result = null ;
    try {
      result = getJavaCallableStatement().getRowId(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  void setRowId (String parameterName, RowId value) throws SQLException {
    try {
      getJavaCallableStatement().setRowId(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The N-prefixed setters and getters carry national character set data, such as NCHAR and NCLOB
   * columns, and forward exactly like their plain counterparts.
   */
  public
  void setNString (String parameterName, String value) throws SQLException {
    try {
      getJavaCallableStatement().setNString(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setNCharacterStream (String parameterName, Reader value, long length) throws SQLException {
    try {
      getJavaCallableStatement().setNCharacterStream(parameterName, value, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setNClob (String parameterName, NClob value) throws SQLException {
    try {
      getJavaCallableStatement().setNClob(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The reader is handed to the driver, which reads up to length characters into the CLOB
   * parameter.
   */
  public
  void setClob (String parameterName, Reader reader, long length) throws SQLException {
    try {
      getJavaCallableStatement().setClob(parameterName, reader, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBlob (String parameterName, InputStream inputStream, long length) throws SQLException {
    try {
      getJavaCallableStatement().setBlob(parameterName, inputStream, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setNClob (String parameterName, Reader reader, long length) throws SQLException {
    try {
      getJavaCallableStatement().setNClob(parameterName, reader, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Returns the driver's NClob unwrapped, with null for SQL NULL or an unthrown failure.
   */
  public
  NClob getNClob (int parameterIndex) throws SQLException {
    NClob result = null ;
    try {
      result = getJavaCallableStatement().getNClob(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  NClob getNClob (String parameterName) throws SQLException {
    NClob result = null ;
    try {
      result = getJavaCallableStatement().getNClob(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  void setSQLXML (String parameterName, SQLXML value) throws SQLException {
    try {
      getJavaCallableStatement().setSQLXML(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * SQLXML objects are passed through untouched. Reading their content happens on the driver's
   * object.
   */
  public
  SQLXML getSQLXML (int parameterIndex) throws SQLException {
    SQLXML result = null ;
    try {
      result = getJavaCallableStatement().getSQLXML(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  SQLXML getSQLXML (String parameterName) throws SQLException {
    SQLXML result = null ;
    try {
      result = getJavaCallableStatement().getSQLXML(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  String getNString (int parameterIndex) throws SQLException {
    String result = null ;
    try {
      result = getJavaCallableStatement().getNString(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  String getNString (String parameterName) throws SQLException {
    String result = null ;
    try {
      result = getJavaCallableStatement().getNString(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The Reader comes from the driver and is read directly by the caller, outside this wrapper's
   * exception handling.
   */
  public
  Reader getNCharacterStream (int parameterIndex) throws SQLException {
    Reader result = null ;
    try {
      result = getJavaCallableStatement().getNCharacterStream(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Reader getNCharacterStream (String parameterName) throws SQLException {
    Reader result = null ;
    try {
      result = getJavaCallableStatement().getNCharacterStream(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Reader getCharacterStream (int parameterIndex) throws SQLException {
    Reader result = null ;
    try {
      result = getJavaCallableStatement().getCharacterStream(parameterIndex) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Reader getCharacterStream (String parameterName) throws SQLException {
    Reader result = null ;
    try {
      result = getJavaCallableStatement().getCharacterStream(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The Blob and Clob object forms forward an existing LOB, while the stream and reader forms
   * build the value from data the driver reads.
   */
  public
  void setBlob (String parameterName, Blob value) throws SQLException {
    try {
      getJavaCallableStatement().setBlob(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setClob (String parameterName, Clob value) throws SQLException {
    try {
      getJavaCallableStatement().setClob(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setAsciiStream (String parameterName, InputStream value, long length) throws SQLException {
    try {
      getJavaCallableStatement().setAsciiStream(parameterName, value, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBinaryStream (String parameterName, InputStream value, long length) throws SQLException {
    try {
      getJavaCallableStatement().setBinaryStream(parameterName, value, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setCharacterStream (String parameterName, Reader reader, long length) throws SQLException {
    try {
      getJavaCallableStatement().setCharacterStream(parameterName, reader, length) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * With no length given, the driver reads the stream until it is exhausted.
   */
  public
  void setAsciiStream (String parameterName, InputStream value) throws SQLException {
    try {
      getJavaCallableStatement().setAsciiStream(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBinaryStream (String parameterName, InputStream value) throws SQLException {
    try {
      getJavaCallableStatement().setBinaryStream(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setCharacterStream (String parameterName, Reader reader) throws SQLException {
    try {
      getJavaCallableStatement().setCharacterStream(parameterName, reader) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setNCharacterStream (String parameterName, Reader value) throws SQLException {
    try {
      getJavaCallableStatement().setNCharacterStream(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Same as the length form of setClob, but the amount of data is fixed by reading the reader to
   * its end.
   */
  public
  void setClob (String parameterName, Reader reader) throws SQLException {
    try {
      getJavaCallableStatement().setClob(parameterName, reader) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setBlob (String parameterName, InputStream inputStream) throws SQLException {
    try {
      getJavaCallableStatement().setBlob(parameterName, inputStream) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setNClob (String parameterName, Reader reader) throws SQLException {
    try {
      getJavaCallableStatement().setNClob(parameterName, reader) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The URL is sent as a DATALINK value. A null URL is passed through to the driver rather than
   * checked here.
   */
  public
  void setURL (String parameterName, URL value) throws SQLException {
    try {
      getJavaCallableStatement().setURL(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  Array getArray (String parameterName) throws SQLException {
    Array result = null ;
    try {
      result = getJavaCallableStatement().getArray(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Blob getBlob (String parameterName) throws SQLException {
    Blob result = null ;
    try {
      result = getJavaCallableStatement().getBlob(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Clob getClob (String parameterName) throws SQLException {
    Clob result = null ;
    try {
      result = getJavaCallableStatement().getClob(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * Named counterpart of getDate(int); the time zone is the driver's default.
   */
  public
  Date getDate (String parameterName) throws SQLException {
    Date result = null ;
    try {
      result = getJavaCallableStatement().getDate(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The date is bound with the driver's default time zone; the Calendar overload below allows a
   * different one.
   */
  public
  void setDate (String parameterName, Date value) throws SQLException {
    try {
      getJavaCallableStatement().setDate(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  Ref getRef (String parameterName) throws SQLException {
    Ref result = null ;
    try {
      result = getJavaCallableStatement().getRef(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Time getTime (String parameterName) throws SQLException {
    Time result = null ;
    try {
      result = getJavaCallableStatement().getTime(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  void setTime (String parameterName, Time value) throws SQLException {
    try {
      getJavaCallableStatement().setTime(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  Timestamp getTimestamp (String parameterName) throws SQLException {
    Timestamp result = null ;
    try {
      result = getJavaCallableStatement().getTimestamp(parameterName) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  void setTimestamp (String parameterName, Timestamp value) throws SQLException {
    try {
      getJavaCallableStatement().setTimestamp(parameterName, value) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * The Calendar goes to the driver together with the name, as in the index-based overloads.
   */
  public
  Time getTime (String parameterName, Calendar cal) throws SQLException {
    Time result = null ;
    try {
      result = getJavaCallableStatement().getTime(parameterName, cal) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  Timestamp getTimestamp (String parameterName, Calendar cal) throws SQLException {
    Timestamp result = null ;
    try {
      result = getJavaCallableStatement().getTimestamp(parameterName, cal) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The Calendar tells the driver which time zone to use when converting the date for the
   * database.
   */
  public
  void setDate (String parameterName, Date value, Calendar cal) throws SQLException {
    try {
      getJavaCallableStatement().setDate(parameterName, value, cal) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setTime (String parameterName, Time value, Calendar cal) throws SQLException {
    try {
      getJavaCallableStatement().setTime(parameterName, value, cal) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  void setTimestamp (String parameterName, Timestamp value, Calendar cal) throws SQLException {
    try {
      getJavaCallableStatement().setTimestamp(parameterName, value, cal) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  public
  Date getDate (String parameterName, Calendar cal) throws SQLException {
    Date result = null ;
    try {
      result = getJavaCallableStatement().getDate(parameterName, cal) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The type map applies only to this read; it does not change any connection-wide mapping.
   */
  public
  Object getObject (String parameterName, Map<String, Class<?>> map) throws SQLException {
    Object result = null ;
    try {
      result = getJavaCallableStatement().getObject(parameterName, map) ;
    }
    catch (Throwable t) {
      result = null ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * The driver answers with ResultSet.HOLD_CURSORS_OVER_COMMIT or
   * ResultSet.CLOSE_CURSORS_AT_COMMIT. The fallback 0 matches neither, so it cannot be mistaken
   * for a real setting.
   */
  public
  int getResultSetHoldability () throws SQLException {
    int result = 0 ;
    try {
      result = getJavaCallableStatement().getResultSetHoldability() ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    return result ;
  }

  /**
   * current is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS and
   * decides what happens to the result set already open. false means the next result is an update
   * count or there is none.
   */
  public
  boolean getMoreResults (int current) throws SQLException {
    boolean result = false ;
    try {
      result = getJavaCallableStatement().getMoreResults(current) ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    return result ;
  }

  public
  int executeUpdate (String sql, int autoGeneratedKeys) throws SQLException {
    int result = 0 ;
    // The trace message holds the full SQL text and the flag value, for example
    // executeUpdate(INSERT ..., 1).
    assert enter("executeUpdate(" + sql + ", " + autoGeneratedKeys + ")") ;
    try {
      result = getJavaCallableStatement().executeUpdate(sql, autoGeneratedKeys) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    finally {
      // In finally, so the exit trace is written whether the call returns or throwSQLException
      // throws.
      assert exit("executeUpdate(" + sql + ", " + autoGeneratedKeys + ")") ;
    }
    return result ;
  }

  /**
   * The boolean from the driver is true when the first result is a result set and false for an
   * update count or no result.
   */
  public
  boolean execute (String sql, int autoGeneratedKeys) throws SQLException {
    boolean result = false ;
    assert enter("execute(" + sql + ", " + autoGeneratedKeys + ")") ;
    try {
      result = getJavaCallableStatement().execute(sql, autoGeneratedKeys) ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    finally {
      assert exit("execute(" + sql + ", " + autoGeneratedKeys + ")") ;
    }
    return result ;
  }

  /**
   * The trace message records only how many key columns were asked for, for example 3 for {1, 2,
   * 5}, not the indexes themselves.
   */
  public
  int executeUpdate (String sql, int[] columnIndexes) throws SQLException {
    int result = 0 ;
    assert enter("executeUpdate(" + sql + ", " + (columnIndexes.length) + ")") ;
    try {
      result = getJavaCallableStatement().executeUpdate(sql, columnIndexes) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    finally {
      assert exit("executeUpdate(" + sql + ", " + (columnIndexes.length) + ")") ;
    }
    return result ;
  }

  public
  boolean execute (String sql, int[] columnIndexes) throws SQLException {
    boolean result = false ;
    assert enter("execute(" + sql + ", " + (columnIndexes.length) + ")") ;
    try {
      result = getJavaCallableStatement().execute(sql, columnIndexes) ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    finally {
      assert exit("execute(" + sql + ", " + (columnIndexes.length) + ")") ;
    }
    return result ;
  }

  /**
   * Returns the keys from the last execution that asked for them, passed through
   * getResultSetWrapper so callers get the same result-set wrapper as from executeQuery.
   */
  public
  ResultSet getGeneratedKeys () throws SQLException {
    assert enter("getGeneratedKeys()") ;
    try {
      return getResultSetWrapper(getJavaCallableStatement().getGeneratedKeys()) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
    finally {
      assert exit("getGeneratedKeys()") ;
    }
    // Reached only when throwSQLException comes back instead of throwing; otherwise the return
    // inside the try ends the method.
    return null ;
  }

  /**
   * As with the index form, the trace message counts the column names, for example 2 for {"ID",
   * "CODE"}.
   */
  public
  int executeUpdate (String sql, String[] columnNames) throws SQLException {
    int result = 0 ;
    assert enter("executeUpdate(" + sql + ", " + (columnNames.length) + ")") ;
    try {
      result = getJavaCallableStatement().executeUpdate(sql, columnNames) ;
    }
    catch (Throwable t) {
      result = 0 ;
      throwSQLException(t) ;
    }
    finally {
      assert exit("executeUpdate(" + sql + ", " + (columnNames.length) + ")") ;
    }
    return result ;
  }

  /**
   * Mirrors executeUpdate with column names but returns the driver's flag for whether a result set
   * came first.
   */
  public
  boolean execute (String sql, String[] columnNames) throws SQLException {
    boolean result = false ;
    assert enter("execute(" + sql + ", " + (columnNames.length) + ")") ;
    try {
      result = getJavaCallableStatement().execute(sql, columnNames) ;
    }
    catch (Throwable t) {
      result = false ;
      throwSQLException(t) ;
    }
    finally {
      assert exit("execute(" + sql + ", " + (columnNames.length) + ")") ;
    }
    return result ;
  }

  /**
   * Index-based setter placed in this class so the URL is bound through the typed callable
   * reference.
   */
  public
  void setURL (int parameterIndex, URL url) throws SQLException {
    try {
      getJavaCallableStatement().setURL(parameterIndex, url) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
  }

  /**
   * Unlike the OUT-parameter objects, the parameter metadata is wrapped on the way out through
   * AcParameterMetaData.getWrapper.
   */
  public
  ParameterMetaData getParameterMetaData () throws SQLException {
    assert enter("getParameterMetaData()") ;
    try {
      return AcParameterMetaData.getWrapper(getJavaCallableStatement().getParameterMetaData()) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
    finally {
      assert exit("getParameterMetaData()") ;
    }
    return null ;
  }

  /**
   * Takes no SQL text: it runs the call the statement was prepared with, and the rows come back
   * through getResultSetWrapper. null is returned only if throwSQLException does not throw.
   */
  public
  ResultSet executeQuery () throws SQLException {
    assert enter("executeQuery()") ;
    try {
      return getResultSetWrapper(getJavaCallableStatement().executeQuery()) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
    finally {
      assert exit("executeQuery()") ;
    }
    return null ;
  }

  /**
   * The driver converts the OUT value to the requested class, for example Integer.class or
   * LocalDate.class. There is no local variable; null comes back only after a failure that was not
   * rethrown.
   */
  public
  <T> T getObject (int parameterIndex, Class<T> type) throws SQLException {
    try {
      return getJavaCallableStatement().getObject(parameterIndex, type) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
    return null ;
  }

  /**
   * Named form of the typed getter, with the same conversion by the driver and the same null
   * fallback.
   */
  public
  <T> T getObject (String parameterName, Class<T> type) throws SQLException {
    try {
      return getJavaCallableStatement().getObject(parameterName, type) ;
    }
    catch (Throwable t) {
      throwSQLException(t) ;
    }
    return null ;
  }
}
