/*
 * Assembles join SQL in the shared JoinBuffer: a SELECT fragment over the user client's stored
 * table, with its query fields qualified by that table name, followed by one fragment per
 * GrantTable. The constructor builds every fragment, and getSql links the table fragments onto the
 * select fragment, closes the group and writes it all into the buffer. Each table fragment's
 * GrantTableJoinBuffer shares the JoinBuffer's StringBuffer and namespace.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlBuffer;
import com.obvivio.data.sql.SqlName;
import com.f1j.data.query.QueryField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class JoinBuilder
{
    public interface UserClientInfo
    {
        /**
         * @throws SQLException
         */
        SqlName getStoredTableName()
        throws SQLException;

        QueryField [] getFields();
    }

    /**
     * @throws SQLException
     */
    public JoinBuilder( JoinBuffer buffer,
        Iterator tables, SqlName schema, UserClientInfo clientFields )
    throws SQLException
    {
        m_buffer = buffer;
        m_schema = schema;
        m_tables = createTableFragments( tables );
        m_fragment = createUserClientTableFragment( clientFields ).
        add( m_buffer.fragment( '\n' ) );
    }

    /**
     * @throws SQLException
     */
    String getSql()
    throws SQLException
    {
        int numberOfTables = m_tables.size();
        for ( int i = 0; i < numberOfTables; i++ )
        {
            // Flags give whether there are several tables and whether this is the first; with
            // three tables the calls get (true, true), (true, false), (true, false) and then a
            // ')'. With one table they get (false, true) and no ')'.
            getTableFragment( i ).appendTo( m_fragment, numberOfTables > 1,
            i == 0 );
        }
        // With no tables nothing is appended and no ')' is added, so the result is the select
        // fragment alone.
        if ( numberOfTables > 1 )
        {
            m_fragment.add( m_buffer.fragment( ')' ) );
        }
        return m_buffer.appendAll( m_fragment ).toString();
    }

    /**
     * @param clientFields
     * @throws SQLException
     */
    private SqlBuffer.Fragment createUserClientTableFragment(
        JoinBuilder.UserClientInfo clientFields )
    throws SQLException
    {
        SqlName storedTableName = clientFields.getStoredTableName();
        Iterator fieldNames = collectQueryFieldNames( storedTableName,
        clientFields );
        SqlBuffer.FieldListFragment fieldList = m_buffer.new FieldListFragment(
        m_schema, fieldNames );
        return m_buffer.new SelectFragment( storedTableName, fieldList );
    }

    /**
     * @param storedTableName
     * @param clientFields
     */
    private Iterator collectQueryFieldNames( SqlName storedTableName,
        UserClientInfo clientFields )
    {
        Iterator fieldNames =
        QueryField.FieldNameCollector.collectFieldNames( clientFields.getFields() );
        // Field names become names qualified by the stored table, so a field x of stored table S
        // is written as S.x.
        return SqlName.collectQualifiedSqlNames( storedTableName, fieldNames );
    }

    /**
     * @param ti
     */
    private GrantTableJoinBuffer.TableFragment getTableFragment( int ti )
    {
        // The cast holds because createTableFragments only adds results of tableFragment, which
        // are TableFragment instances.
        return ( GrantTableJoinBuffer.TableFragment ) m_tables.get( ti );
    }

    /**
     * @param tables
     * @throws SQLException
     */
    private ArrayList createTableFragments( Iterator tables )
    throws SQLException
    {
        ArrayList joinTables = new ArrayList();
        while ( tables.hasNext() )
        {
            // The iterator must yield GrantTable objects; anything else fails this cast.
            GrantTable table = ( GrantTable ) tables.next();
            joinTables.add( tableFragment( table ) );
        }
        return joinTables;
    }

    SqlBuffer.Fragment tableFragment( GrantTable table )
    throws SQLException
    {
        // Passing m_buffer's StringBuffer makes every table fragment write into the same SQL text
        // as the rest of the join.
        GrantTableJoinBuffer gtjb = new GrantTableJoinBuffer(
        m_buffer.m_tableNamespace, table, table.getFieldSet().getFields(),
        m_buffer.getStringBuffer() );
        return gtjb.new TableFragment();
    }

    final JoinBuffer m_buffer;

    final SqlName m_schema;

    final SqlBuffer.Fragment m_fragment;

    final ArrayList m_tables;
}
