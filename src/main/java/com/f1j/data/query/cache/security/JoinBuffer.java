/*
 * Join buffer tied to a TableNamespace: it takes its data schema from the namespace and exposes
 * the namespace's table and column names. get and getStringBuffer each start a new line, append a
 * column name, and work on the same shared buffer.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;
import java.util.Iterator;

class JoinBuffer
extends com.obvivio.data.sql.JoinBuffer
{
    JoinBuffer( TableNamespace namespace, Iterator joinTables )
    throws SQLException
    {
        this( namespace, joinTables, null );
    }

    JoinBuffer( TableNamespace namespace, Iterator joinTables,
        StringBuffer sql )
    throws SQLException
    {
        super( joinTables, sql );
        m_tableNamespace = namespace;
        // The schema is set right after construction, so every join built through this buffer uses
        // the namespace's data schema.
        setSchema( namespace.getDataSchemaName() );
    }

    /**
     * @return the clientTableName
     */
    SqlName getClientTableName()
    {
        return m_tableNamespace.getClientTableName();
    }

    /**
     * @return the tableName
     */
    SqlName getTableName()
    {
        return m_tableNamespace.getTableName();
    }

    /**
     * @return the securityIdColumnName
     */
    SqlName getSecurityIdColumnName()
    {
        return m_tableNamespace.getSecurityIdColumnName();
    }

    /**
     * @return the securityIdTableName
     */
    SqlName getSecurityIdTableName()
    {
        return m_tableNamespace.getSecurityIdTableName();
    }

    public String get( String columnName )
    {
        // The column is appended before the text is returned, so each call also leaves the column
        // in the shared buffer.
        return getStringBuffer( columnName ).toString();
    }


    public StringBuffer getStringBuffer( String columnName )
    {
        line();
        append( columnName );
        // Returns the shared buffer itself, not a copy, so anything the caller appends becomes
        // part of the same SQL.
        return m_buf;
    }

    final TableNamespace m_tableNamespace;
}
