/*
 * Security id table with one VARCHAR(1024) primary-key column. Its TableBuilder produces the
 * create and drop DDL through a DDLHandler, a one-parameter insert, and a count query joining the
 * global grant id table on grant id = security id. insertAll empties the table, inserts the
 * distinct ids and commits. getJoinedGlobalGrantIdRowCount gives 0 when either table is missing or
 * the count is null.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.jdbc.ColumnInfo;
import com.obvivio.data.jdbc.DDLHandler;
import com.obvivio.data.jdbc.Handler;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

class SecurityIdTable
extends AbstractSecurityTable
{
    /**
     * @param securityModel
     * @throws SQLException
     */
    public SecurityIdTable( SecurityModel securityModel )
    throws SQLException
    {
        // The table name comes from the namespace's security id table name.
        this( securityModel, new TableBuilder( securityModel.getSqlNamespace(),
        securityModel.getSqlNamespace().getSecurityIdTableName() ) );
    }

    protected static class TableBuilder
    extends AbstractSecurityTable.TableBuilder
    {

        Iterator getColumnInfos()
        {
            return m_handler.getColumnInfos().iterator();
        }

        /**
         * @throws SQLException
         */
        protected TableBuilder( SqlNamespace sqlNamespace, SqlName tableName )
        throws SQLException
        {
            super( sqlNamespace, tableName );
            // The column list is built after super(), since createColumnInfos reads the security
            // id column name that the base builder provides.
            m_handler = new DDLHandler(
            createColumnInfos( sqlNamespace ),
            sqlNamespace.getClientTableName() );
        }

        Collection createColumnInfos( SqlNamespace sqlNamespace )
        {
            Collection columnInfos = new ArrayList( 1 );
            // The constraint name is the column name with "_PK" appended, so a column SEC_ID gives
            // constraint SEC_ID_PK.
            columnInfos.add( new ColumnInfo( getSecurityIdColumnName(),
            "VARCHAR(1024) NOT NULL CONSTRAINT "
            + getSecurityIdColumnName().append( "_PK" ).getIdentifier()
            + " PRIMARY KEY" ) );
            return columnInfos;
        }

        public Handler getHandler()
        {
            return m_handler;
        }


        /**
         * @see com.f1j.data.query.cache.security.AbstractSecurityTable.TableBuilder
         *      #getCreateTable()
         */
        public String getCreateTable()
        {
            return ( String ) m_handler.getCreate( m_schemaName,
            getTableName() );
        }

        public String getDropTable()
        {
            return ( String ) m_handler.getDrop(
            m_schemaName, getTableName() );
        }

        /**
         * @see com.f1j.data.query.cache.security.AbstractSecurityTable.TableBuilder
         *      #getInsert()
         */
        public String getInsert()
        {
            // One placeholder, matching the single column, so each id is one execution of this
            // statement.
            return "INSERT INTO " +
            getSecurityIdTableNameQualified().getIdentifier() + " VALUES (?)";
        }

        /**
         * @see com.f1j.data.query.cache.security.AbstractSecurityTable.TableBuilder
         *      #getSelect()
         */
        public String getSelect()
        {
            // Counts matching pairs: security ids {a, b} against global grant ids {b, c} give 1.
            // The security ids are unique by the primary key, but repeated grant ids in the global
            // table would each count.
            return "SELECT COUNT(*) FROM " +
            getGlobalGrantIdTableNameQualified().getIdentifier() + ", " +
            getSecurityIdTableNameQualified().getIdentifier() +
            " WHERE " + getGrantIdColumnNameQualified().getIdentifier() +
            " = " + getSecurityIdColumnNameQualified().getIdentifier();
        }

        /**
         * Field initializers run after the superclass constructor returns, so getDataSchemaName()
         * is called on a base builder that is already set up.
         */
        final private SqlName m_schemaName = getDataSchemaName();
        final private DDLHandler m_handler;
    }

    protected SecurityIdTable( SecurityModel securityModel,
        TableBuilder tableBuilder )
    throws SQLException
    {
        super( securityModel, tableBuilder );
    }


    /**
     * @see com.f1j.data.query.cache.security.AbstractSecurityTable#insertAll(java.util.Iterator)
     */
    public void insertAll( Iterator securityIds )
    throws SQLException
    {
        // clear the contents of this table
        resetTableContents();
        // insert the distinct ids
        super.insertAll( Collections.addAll( new HashSet(), securityIds )
        .iterator() );
        // commit changes to this table
        commit();
    }


    /**
     * @throws SQLException
     */
    int getJoinedGlobalGrantIdRowCount()
    throws SQLException
    {
        try
        {
            TableBuilder tableBuilder = ( TableBuilder ) getTableBuilder();
            // Both tables are checked first, so a missing table gives 0 instead of a failed query.
            if ( exists()
            && exists( tableBuilder.getDataSchemaName(),
            tableBuilder.getGlobalGrantIdTableName() ) )
            {
                Integer integer = getInteger( getTableBuilder().getSelect() );
                assert getLogger().trace( "getJoinedGlobalGrantIdRowCount: "
                + integer );
                // A null result, for example when no row comes back, counts as 0.
                return ( integer == null ) ? 0 : integer.intValue();
            }
            else
            {
                return 0;
            }
        }
        catch ( NumberFormatException e )
        {
            // A NumberFormatException raised while reading the count gives 0; SQLExceptions still
            // propagate to the caller.
            assert getLogger().trace(
            "GlobalGrantIdRowCount: threw exception (see next message)" );
            assert getLogger().throwing( e );
            return 0;
        }
    }
}
