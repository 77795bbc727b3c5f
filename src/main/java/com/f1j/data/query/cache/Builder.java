/*
 * Supplies the connection, schema names and cached SQL query metadata that SQL builders for one
 * cached query need, leaving table name and query metadata to subclasses. The connection and
 * metadata are created lazily and kept in fields: getConnection hands the current connection to
 * the data cache and stores whatever comes back, and getSqlQueryMetaData builds metadata once from
 * the table name, query metadata and connection. reset and closeConnection release the connection
 * through the data cache, and reset also drops the metadata so the next request rebuilds it.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.Database;
import com.obvivio.data.sql.SqlName;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.sql.QueryMetaData;
import com.f1j.data.sql.SQLBuilder;
import com.f1j.util.Group;

import java.sql.SQLException;

public abstract class Builder implements Database.SchemaNaming
{
  private final DataCache m_dataCache;
  /**
   * Null until the first getConnection, and again after reset or closeConnection.
   */
  private JdbcDatabase.Connection m_connection;
  /**
   * Explicit primary schema; null means the connection's default is used.
   */
  private SqlName m_schemaName;
  private QueryMetaData m_queryMetaData;

  public Builder( DataCache dataCache )
  {
    m_dataCache = dataCache;
  }

  public SqlName getDefaultSchemaName() throws SQLException
  {
    return getConnection().getDefaultSchemaName();
  }

  /**
   * schema name for primary tables
   */
  public SqlName getSchemaName() throws SQLException
  {
    // The fallback fetches a connection through getConnection if none is held.
    return m_schemaName == null ? getDefaultSchemaName() : m_schemaName;
  }

  /**
   * schema name for secondary tables
   */
  public SqlName getSecondarySchemaName() throws SQLException
  {
    return getConnection().getDefaultSchemaName();
  }

  public void setSchemaName( SqlName schemaName )
  {
    m_schemaName = schemaName;
  }

  void reset() throws SQLException
  {
    // Metadata is cleared first, so it is rebuilt later even if closing the connection throws.
    m_queryMetaData = null;
    if( m_connection != null )
    {
      // Closed without an isOpen check, unlike closeConnection.
      getDataCache().close( m_connection );
      m_connection = null;
    }
  }

  public QueryMetaData getSqlQueryMetaData() throws SQLException
  {
    return getSqlQueryMetaData( true );
  }

  public QueryMetaData getSqlQueryMetaData( boolean initialize ) throws SQLException
  {
    // The initialize flag only takes effect on the first call; later calls return the cached
    // metadata whatever flag they pass.
    if( m_queryMetaData == null )
    {
      m_queryMetaData = createSqlQueryMetaData( initialize );
    }
    return m_queryMetaData;
  }

  DataCache getDataCache()
  {
    return m_dataCache;
  }

  protected QueryMetaData createSqlQueryMetaData( boolean initialize )
    throws SQLException
  {
    return new QueryMetaData( getTableName(), getQueryMetaData(), getConnection(), initialize );
  }

  public JdbcDatabase.Connection getConnection() throws SQLException
  {
    // The data cache receives the current connection, possibly null, and its result replaces the
    // field.
    return m_connection = getDataCache().getJdbcConnection( m_connection );
  }

  public JdbcDatabase.Connection getOpenConnection() throws SQLException
  {
    final JdbcDatabase.Connection connection = getConnection();
    getDataCache().open( connection );
    return connection;
  }

  void closeConnection() throws SQLException
  {
    // Only an open connection is closed, but the reference is cleared either way.
    if( m_connection != null && m_connection.isOpen() )
    {
      getDataCache().close( m_connection );
    }
    m_connection = null;
  }

  public abstract SqlName getTableName();

  public abstract com.f1j.data.query.QueryMetaData getQueryMetaData();

  public Group getGroup()
  {
    return getDataCache().getGroup();
  }

  public SQLBuilder createSQLBuilder() throws SQLException
  {
    return createSQLBuilder( getSchemaName() );
  }

  public SQLBuilder createSQLBuilder( SqlName schemaName ) throws SQLException
  {
    return createSQLBuilder( schemaName, null );
  }

  public SQLBuilder createSQLBuilder( SqlName schemaName, SortingModelInfo sortingInfo ) throws SQLException
  {
    return createSQLBuilder( schemaName, sortingInfo, true );
  }

  public SQLBuilder createSQLBuilder( SqlName schemaName, SortingModelInfo sortingInfo, boolean initialize )
    throws SQLException
  {
    final QueryMetaData md = getSqlQueryMetaData( initialize );
    // Sorting info is converted to its SQL form against the same metadata and with the same
    // initialize flag.
    final com.f1j.data.sql.SortingModelInfo sqlMi = new com.f1j.data.sql.SortingModelInfo( sortingInfo, md, initialize );
    final SQLBuilder queryBuilder = new SQLBuilder( md, sqlMi );
    // Only this overload chain sets a schema on the builder; the overloads taking only sorting
    // info leave it unset.
    queryBuilder.setSchemaName( schemaName );
    return queryBuilder;
  }

  public SQLBuilder createSQLBuilder( SortingModelInfo sortingInfo ) throws SQLException
  {
    return createSQLBuilder( sortingInfo, true );
  }

  public SQLBuilder createSQLBuilder( SortingModelInfo sortingInfo, boolean initialize ) throws SQLException
  {
    final QueryMetaData md = getSqlQueryMetaData( initialize );
    final com.f1j.data.sql.SortingModelInfo sqlMi = new com.f1j.data.sql.SortingModelInfo( sortingInfo, md, initialize );
    return new SQLBuilder( md, sqlMi );
  }

}
