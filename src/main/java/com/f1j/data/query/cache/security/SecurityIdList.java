/*
 * Operations on the security id table of a SecurityModel; each method builds a new SecurityIdTable
 * from the model instead of keeping one. isRestricted reports true when no security id matches a
 * global grant id or when that count cannot be read.
 */
package com.f1j.data.query.cache.security;

import java.sql.SQLException;
import java.util.Iterator;

class SecurityIdList
{
    public static Logger getLogger()
    {
        return new Logger();
    }

    /**
     * @param securityModel
     */
    public SecurityIdList( SecurityModel securityModel )
    {
        m_securityModel = securityModel;
    }


    boolean isRestricted()
    {
        try
        {
            // A count of 0 gives restricted; a count of 3 gives unrestricted.
            return getGlobalGrantIdRowCount() == 0;
        }
        catch ( SQLException e )
        {
            // A failed count is treated as restricted, not as unrestricted.
            return true;
        }
    }


    /**
     * @throws SQLException
     */
    int getGlobalGrantIdRowCount()
    throws SQLException
    {
        return new SecurityIdTable( m_securityModel ).
        getJoinedGlobalGrantIdRowCount();
    }


    /**
     * @param securityIds
     * @throws SQLException
     */
    void insertSecurityIds( Iterator securityIds )
    throws SQLException
    {
        assert getLogger().trace( "inserting security id list from user " );
        SecurityIdTable securityIdTable = new SecurityIdTable(
        m_securityModel );
        securityIdTable.insertAll( securityIds );
        // The debug string is built only when assertions are enabled.
        assert getLogger().trace( "inserted security id list from user " +
        GrantTablesModel.getDebugString( m_securityModel,
        securityIdTable.getTableName() ) );
    }


    /**
     * Drops the security ID table.
     *
     * @throws SQLException
     */
    void dropSecurityIDs()
    throws SQLException
    {
        new SecurityIdTable( m_securityModel ).dropTable();
    }

    final SecurityModel m_securityModel;
}
