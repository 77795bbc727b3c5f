/*
 * Derives per-session schema names on top of a default Database.SchemaNaming. With a session id
 * set, the app and data names get '_' plus the id appended. Without one, it falls back to the
 * default's name and the bare data name. Session casts connection namings to this class to read
 * these names.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.Database;
import com.obvivio.data.sql.SqlName;

import java.sql.SQLException;

public class SchemaNaming
    implements Database.SchemaNaming
{
    public static final SqlName AC_SCHEMA_PREFIX = new SqlName("$AC_app");
    public static final SqlName DATA_SCHEMA_NAME = new SqlName("$AC_sys_data");

    private final Database.SchemaNaming m_defaultSchemaNaming;
    private SessionId m_sessionId;

    public SchemaNaming( Database.SchemaNaming defaultSchemaNaming )
    {
        assert defaultSchemaNaming != null : "A defaultSchemaNaming instance must be supplied";
        m_defaultSchemaNaming = defaultSchemaNaming;
    }

    public SessionId getSessionId()
    { return m_sessionId; }

    public void setSessionId( SessionId sessionId )
    { m_sessionId = sessionId; }

    public SqlName getAppSchemaName()
    throws SQLException
    {
        // The default naming is used only when the id is null or empty; for example, id "Session"
        // gives the $AC_app prefix with "_Session" appended.
        return ( SessionId.isNullOrEmpty( m_sessionId )
                 ? m_defaultSchemaNaming.getDefaultSchemaName()
                 : AC_SCHEMA_PREFIX.append( '_' + m_sessionId.toString()  ));
    }

    public SqlName getDataSchemaName()
    {
        // Unlike the app name, the empty-id case keeps the fixed $AC_sys_data name instead of
        // asking the default naming.
        return ( SessionId.isNullOrEmpty( m_sessionId )
                 ? DATA_SCHEMA_NAME
                 : DATA_SCHEMA_NAME.append( '_' + m_sessionId.toString() ));
    }

    public SqlName getDefaultSchemaName()
    throws SQLException
    { return getAppSchemaName(); }
}
