/*
 * Extends the base JDBC database so that each connection can be tied to a cache Session. On
 * construction a connection binds itself to the session and passes the session id to its schema
 * naming. It creates the session after the connection opens and drops it before the connection
 * closes. Connections made without a session act like plain base connections with a null session
 * id.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.ConnectionInfo;

import java.sql.SQLException;

public class JdbcDatabase extends com.obvivio.data.jdbc.JdbcDatabase {

    /**
     * Connection
     */
    public class Connection extends com.obvivio.data.jdbc.JdbcDatabase.Connection {

        Connection(Session session) {
            super (new SchemaNaming(JdbcDatabase.this.m_connectionInfo));
            m_session = session;
            if (m_session != null) {
                m_session.setConnection (this);
            }
            ((SchemaNaming) getSchemaNaming ()).
                    setSessionId (m_session == null ? null : m_session.getSessionId ());
        }

        public SessionId getSessionId() {
            return m_session != null ? m_session.getSessionId ()
                    : null;
        }

        public Session getSession() {
            return m_session;
        }

        /**
         * open
         * @throws SQLException
         */
        public void open () throws SQLException {
            super.open ();
            if (m_session != null) {
                m_session.create ();
            }
        }

        /**
         * close
         * @throws SQLException
         */
        public void close () throws SQLException {
            try {
                if (m_session != null) {
                    m_session.drop ();
                }
            } finally {
                // The finally block closes the base connection even when dropping the session
                // throws.
                super.close ();
            }
        }
        /* PRIVATE */
        private final Session m_session;

    }

    JdbcDatabase(ConnectionInfo connectionInfo) throws ClassNotFoundException {
        super (connectionInfo);
    }

    /**
     * getConnection
     * @return Connection
     */
    public synchronized com.obvivio.data.jdbc.JdbcDatabase.Connection getConnection () {
        // The no-argument form yields a connection with no session.
        return getConnection (null);
    }

    /**
     * getConnection
     * @param session Session
     * @return Connection
     */
    public synchronized Connection getConnection (Session session) {
        // Each call builds a new Connection; none is reused.
        return new Connection(session);
    }

}
