/*
 * Wraps another Builder, sharing its data cache and taking table name, query metadata, schema name
 * and connection from it, while keeping its own cached SQL query metadata.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.sql.SqlName;
import com.f1j.data.query.QueryMetaData;

import java.sql.SQLException;

public class BuilderDecorator extends Builder
{
  private final Builder m_builder;

  public BuilderDecorator( Builder builder )
  {
    super( builder.getDataCache() );
    m_builder = builder;
  }

  public SqlName getTableName()
  {
    return m_builder.getTableName();
  }

  public QueryMetaData getQueryMetaData()
  {
    return m_builder.getQueryMetaData();
  }

  public SqlName getSchemaName() throws SQLException
  {
    return m_builder.getSchemaName();
  }

  public JdbcDatabase.Connection getConnection() throws SQLException
  {
    return m_builder.getConnection();
  }

}
