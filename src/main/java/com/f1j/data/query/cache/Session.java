/*
 * Builds and tears down per-session database schemas. A Factory holds one session id, handler list
 * and command stack shared by every Session it hands out. Its first getConnection call sets the
 * schemas up through a short-lived FactorySession, and destroySession removes them. Setup and
 * teardown run through a DataAgent, which works on the session data schema and owns an Agent for
 * the session app schema. Each agent creates or drops its schema and makes synonyms against the
 * matching non-session schema, reading names and connections from the enclosing Session.
 */
package com.f1j.data.query.cache;

import com.obvivio.data.jdbc.Connection;
import com.obvivio.data.jdbc.Handler;
import com.obvivio.data.jdbc.Schema;
import com.obvivio.data.sql.SqlName;
import com.obvivio.util.PatternSelector;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class Session
{
    public static Logger getLogger()
    { return new Logger(); }

    /**
     * Matches any name starting with "$AC_", the prefix shared by both schema constants in
     * SchemaNaming.
     */
    private static String[] getSystemTableFilter()
    { return new String[] { "^\\$AC_.*" }; }

    private class Agent
        extends Schema
    {
        // when set, the $AC_ system objects are left out of the name listings
        private boolean m_filtered;

        /**
         * Works on the session app schema, named by the session connection's SchemaNaming.
         */
        Agent()
        throws SQLException
        { this( getSessionAppSchemaName() ); }

        /**
         * The naming and the open connection both come from the enclosing Session, so its
         * connection must be set before any Agent is built.
         */
        Agent( SqlName schemaName )
        throws SQLException
        { super( getSessionConnection().getSchemaNaming(), schemaName, getSessionConnection().getOpenConnection() ); }

        void setFiltered( boolean filtered )
        { m_filtered = filtered; }

        /**
         * The schema this agent was built for; setup creates it and destroy drops it.
         */
        SqlName getSessionSchema()
        throws SQLException
        { return getSchemaName(); }

        /**
         * The default schema from the database's plain getConnection() naming rather than the
         * session's; teardown switches to it before dropping.
         */
        SqlName getNonSessionSchema()
        throws SQLException
        { return Session.this.getDefaultSchemaName(); }

        /**
         * Closing an agent only flushes commits on the session connection; the connection stays
         * open until Session.close.
         */
        public void close()
        throws SQLException
        { getSessionConnection().flushCommit(); }

        /**
         * With filtering off, null is passed as the pattern list; setup and destroy turn filtering
         * off before they list names.
         */
        public java.util.Iterator getTableNames( SqlName filter )
        throws SQLException
        { return new PatternSelector( m_filtered ? getSystemTableFilter() : null ).reject( super.getTableNames( filter )); }

        public java.util.Iterator getViewNames( SqlName filter )
        throws SQLException
        { return new PatternSelector( m_filtered ? getSystemTableFilter() : null ).reject( super.getViewNames( filter )); }

        public java.util.Iterator getSynonymNames( SqlName filter )
        throws SQLException
        { return new PatternSelector( m_filtered ? getSystemTableFilter() : null ).reject( super.getSynonymNames( filter )); }

        public java.util.Iterator getNames( SqlName filter, String types[] )
        throws SQLException
        { return new PatternSelector( m_filtered ? getSystemTableFilter() : null ).reject( super.getNames( filter, types )); }
    };

    /**
     * Agent for the session data schema that also owns m_appAgent, so one object drives both
     * session schemas: data schema first on setup, last on destroy.
     */
    private class DataAgent
        extends Agent
    {
        final Agent m_appAgent;

        DataAgent()
        throws SQLException
        { super( getSessionSchemaNaming().getDataSchemaName() );
          m_appAgent = new Agent(); }

        /**
         * The data counterpart is the data schema name of the non-session naming, which is the
         * bare $AC_sys_data when that naming has no session id.
         */
        SqlName getNonSessionSchema()
        { return getNonSessionSchemaNaming().getDataSchemaName(); }

        private java.util.Iterator getHandlers()
        { return getFactory().getHandlers().iterator(); }

        // the data agent leaves the current schema unchanged
        public void setCurrentSchema( SqlName schemaName )
        throws SQLException
        {
            // Because of this, the setCurrentSchema steps in setup(agent) and destroy(agent) take
            // effect only for the app agent.
            return;
        }

        private void createSynonyms( java.util.Iterator names, SqlName nameFrom, SqlName schemaTo )
        throws SQLException
        {
            // Builds a handler collection from the listed names, this agent, the registered
            // handlers and a synonym collector for nameFrom to schemaTo; executeAll runs it and
            // commit then ends the work.
            Handler.Collection applicator = Handler.Collection.collectCreate( names, this, nameFrom, schemaTo, getHandlers(), new Connection.CreateSynonymCollector( nameFrom, schemaTo ));
            executeAll( applicator.getIterator(), applicator.getCollector());
            commit();
        }

        public void createTableSynonyms( SqlName schemaFm, SqlName schemaTo )
        throws SQLException
        { createSynonyms( getTableNames( schemaFm ), schemaFm, schemaTo ); }

        public void createViewSynonyms( SqlName schemaFm, SqlName schemaTo )
        throws SQLException
        { createSynonyms( getViewNames( schemaFm ), schemaFm, schemaTo ); }

        void setup()
        throws SQLException
        {
            // Data schema first, then app schema; each call flushes commits when it ends, even on
            // failure.
            setup( this );
            setup( m_appAgent );
        }

        void setup( Agent agent )
        throws SQLException
        {
            // The trace call runs only when assertions are enabled.
            assert getLogger().trace( "Session." + ( agent instanceof DataAgent ? "Data" : "App" ) + "Agent setup" );

            try {
                // Filtering is turned off so that every name listing made during setup includes
                // $AC_ objects.
                agent.setFiltered( false );

                agent.createSchema();

                // Table and view synonyms are made against the agent's non-session schema after
                // its own schema exists.
                agent.createTableSynonyms( agent.getNonSessionSchema());
                agent.createViewSynonyms( agent.getNonSessionSchema());

                agent.setCurrentSchema( agent.getSessionSchema());
            } catch( SQLException exception ) {
                getLogger().logException( exception );
                throw exception;
            } finally {
                // This close is the enclosing DataAgent's, so it flushes the session connection
                // whichever agent was set up.
                close();
            }
        }


        void destroy()
        throws SQLException
        {
            // The app schema goes first, then pending commands run, then the data schema; if app
            // teardown throws, the commands and data teardown are skipped.
            destroy( m_appAgent );
            getFactory().runCommands();
            destroy( this );
        }


        void destroy( Agent agent )
        throws SQLException
        {
            assert getLogger().trace( "Session." + ( agent instanceof DataAgent ? "Data" : "App" ) + "Agent destroy" );

            try {
                agent.setFiltered( false );

                // Everything in the session schema is dropped before the schema itself.
                drop( agent );

                // The current schema moves to the non-session one before dropSchema; for the data
                // agent this step does nothing.
                agent.setCurrentSchema( agent.getNonSessionSchema());
                agent.dropSchema();
            } catch( SQLException exception ) {
                getLogger().logException( exception );
                throw exception;
            } finally {
                close();
            }
        }

        void drop( Agent agent )
        throws SQLException
        { agent.dropAll( agent.getSessionSchema(), null ); }
    };


    /**
     * Both FactorySession.setup and destroy obtain their agent through this hook.
     */
    protected DataAgent createDataAgent()
    throws SQLException
    { return new DataAgent(); }


    /**
     * Holds the session id, handlers and pending commands shared by a session's
     * connections; sets the session schemas up on the first connection and
     * tears them down again on destroy.
     */
    static class Factory
    {
        /**
         * Short-lived session used only for setup and teardown; unlike a plain Session, it opens
         * its own connection in the constructor, which the agents need.
         */
        static class FactorySession
            extends Session
        {
            public FactorySession( JdbcDatabase jdbcDatabase, Factory factory )
            throws SQLException
            {
                super( jdbcDatabase, factory );
                setConnection( jdbcDatabase.getConnection( this ));
            }

            void setup()
            throws SQLException
            {
                assert getLogger().trace( "Session.Agent setup" );

                DataAgent agent = createDataAgent();

                try {
                    agent.setup();
                } finally {
                    // This only flushes commits; setupSession closes the connection afterwards.
                    agent.close();
                }
            }

            void destroy()
            throws SQLException
            {
                assert getLogger().trace( "Session.Agent destroy" );

                DataAgent agent = createDataAgent();

                try {
                    agent.destroy();
                } catch( SQLException exception ) {
                    getLogger().logException( exception );
                    throw exception;
                } finally {
                    agent.close();
                }
            }

            /**
             * Empty overrides, so create and drop on this session do not switch the current
             * schema.
             */
            void create() {}
            void drop() {}
        }

        static void setupSession( JdbcDatabase jdbcDatabase, Factory instance )
        throws SQLException
        {
            final FactorySession session = new FactorySession( jdbcDatabase, instance );

            try {
                session.setup();
            } finally {
                session.close();
            }
        }

        static void destroySession( JdbcDatabase jdbcDatabase, Factory instance )
        throws SQLException
        {
            final FactorySession session = new FactorySession( jdbcDatabase, instance );

            try {
                session.destroy();
            } finally {
                session.close();
            }
        }

        private final LinkedList m_commands = new LinkedList();
        private final Collection m_handlers = new ArrayList();
        private final SessionId m_sessionId;

        private boolean m_started;


        Factory( SessionId sessionId )
        { m_sessionId = sessionId; }

        public SessionId getSessionId()
        { return m_sessionId; }

        JdbcDatabase.Connection getConnection( JdbcDatabase jdbcDatabase )
        throws SQLException
        {
            if( !m_started ) {
                // The flag is set before setup runs, so later calls do not retry a failed setup,
                // and destroySession will still attempt teardown.
                m_started = true;

                setupSession( jdbcDatabase, this );
            }

            // Each call returns a connection for a new Session sharing this factory's id, handlers
            // and commands.
            return jdbcDatabase.getConnection( new Session( jdbcDatabase, this ));
        }

        void destroySession( JdbcDatabase jdbcDatabase )
        throws SQLException
        {
            // Teardown runs only once setup has started, and the flag clears only when teardown
            // succeeds, so a failed destroy can run again.
            if( m_started ) {
                destroySession( jdbcDatabase, this );
                m_started = false;
            }
        }

        void setHandlers( Collection handlers )
        { removeHandlers(); m_handlers.addAll( handlers ); }

        void addHandler( Handler handler )
        { m_handlers.add( handler ); }

        Collection getHandlers()
        { return m_handlers; }

        void removeHandlers()
        { m_handlers.clear(); }


        void addCommand( Runnable runnable )
        {
            // Null is refused here so runCommands never calls run on null.
            if( runnable == null ) throw new NullPointerException( "Command cannot be null" );

            m_commands.add( runnable );
        }

        void runCommands()
        throws SQLException
        {
            try {
                // Commands run last-added first: adding A, B, C runs C, B, A.
                while( !m_commands.isEmpty()) {
                    ((Runnable)m_commands.removeLast()).run();
                }
            }
            catch( UndeclaredThrowableException thrown ) {
                // Runnable.run can throw only unchecked exceptions, so a wrapped SQLException is
                // unwrapped and rethrown as itself.
                throw (SQLException)thrown.getCause();
            }
            finally {
                // If a command fails, the ones not yet run are discarded.
                m_commands.clear();
            }
        }

    };

    protected final Factory m_factory;
    private final JdbcDatabase  m_jdbcDatabase;
    private JdbcDatabase.Connection m_connection;

    /**
     * The id check runs only with assertions enabled; the connection stays unset here, and
     * FactorySession sets it in its constructor.
     */
    private Session( JdbcDatabase jdbcDatabase, Factory factory )
    {
        assert factory.m_sessionId != null : "Attempted to construct a Session with a null sessionId.";
        m_factory = factory;
        m_jdbcDatabase = jdbcDatabase;
    }


    void setConnection( JdbcDatabase.Connection connection )
    { m_connection = connection; }

    public JdbcDatabase.Connection getSessionConnection()
    { return m_connection; }

    /**
     * The cast requires the connection's naming to be this package's SchemaNaming; any other
     * naming raises ClassCastException.
     */
    SchemaNaming getSessionSchemaNaming()
    { return (SchemaNaming)getSessionConnection().getSchemaNaming(); }

    /**
     * Uses the database's plain connection rather than the session's, giving the naming outside
     * the session.
     */
    SchemaNaming getNonSessionSchemaNaming()
    { return (SchemaNaming)m_jdbcDatabase.getConnection().getSchemaNaming(); }

    Factory getFactory()
    { return m_factory; }

    public void addCommand( Runnable runnable )
    { getFactory().addCommand( runnable ); }

    public void addHandler( Handler handler )
    { getFactory().addHandler( handler ); }

    public void removeHandlers()
    { getFactory().removeHandlers(); }


    public SessionId getSessionId()
    { return getFactory().m_sessionId; }

    SqlName getDefaultSchemaName()
    throws SQLException
    { return getNonSessionSchemaNaming().getDefaultSchemaName(); }

    /**
     * Resolves through SchemaNaming.getDefaultSchemaName, which with a session id yields the
     * $AC_app name suffixed with that id.
     */
    SqlName getSessionAppSchemaName()
    throws SQLException
    { return getSessionSchemaNaming().getDefaultSchemaName(); }

    void create()
    throws SQLException
    {
        assert getLogger().trace( "Session.Agent create" );

        Agent agent = new Agent();

        try {
            // Makes the session app schema current; the agent's close flushes commits but leaves
            // the connection open.
            agent.setCurrentSchema( getSessionAppSchemaName());
        } finally {
            agent.close();
        }
    }

    void drop()
    throws SQLException
    {
        assert getLogger().trace( "Session.Agent drop" );

        Agent agent = new Agent();

        try {
            // Switches back to the non-session default schema.
            agent.setCurrentSchema( getDefaultSchemaName() );
        } finally {
            agent.close();
        }
    }

    /**
     * Closes the session connection itself, unlike an agent's close.
     */
    void close()
    throws SQLException
    { getSessionConnection().close(); }

    public String toString()
    { return "Session(" + getSessionId() + ')'; }
}
