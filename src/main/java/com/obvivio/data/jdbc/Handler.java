/*
 * Lets pluggable handlers supply create or drop objects for individual global table names, with a
 * fallback collector for names no handler claims. Collection pairs an iterator of names with a
 * collector and runs Collections.collect over them. CreateCollector and DropCollector walk the
 * handler list in order and ask each handler for getCreate or getDrop until one returns non-null.
 * Because Collector.collect declares no checked exception, handler failures are wrapped in
 * UndeclaredThrowableException there and turned back into SQLException by Collection.collect.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public interface Handler
{
    //<owner.object>.object>.object>;<annex.table> or
    //<owner.object>.object>.object>;<annex.table>;<annex.column> or  etc
    public abstract Object getCreate(SqlName dstSchema, SqlName globalTableName)
        throws SQLException;

    public abstract Object getDrop(SqlName dstSchema, SqlName globalTableName)
        throws SQLException;

    static public class Collection
    {
        static public Iterator collect(final Iterator globalTableNames, final Collections.Collector collector)
            throws SQLException
        {
            // Unwraps the SQLException that Collector.collect wrapped, so callers see the checked
            // exception again.
            try { return Collections.collect(globalTableNames, collector); }
            catch(UndeclaredThrowableException e) { throw (SQLException)e.getCause(); }
        }

        /**
         * Handlers build their objects for dstSchema; srcSchema is only stored in the collector.
         */
        static public Collection collectCreate(
            final Iterator globalTableNames, final Connection newDbc, final SqlName srcSchema, final SqlName dstSchema, final Iterator handlers, final Collections.Collector collector
            )
            throws SQLException
        { return new Collection(globalTableNames, new CreateCollector(newDbc, srcSchema, dstSchema, handlers, collector)); }

        /**
         * Passes srcSchema as both source and destination, so drop handlers receive the source
         * schema.
         */
        static public Collection collectDrop(
            final Iterator globalTableNames, final Connection newDbc, final SqlName srcSchema, final Iterator handlers, final Collections.Collector collector
            )
            throws SQLException
        { return new Collection(globalTableNames, new DropCollector(newDbc, srcSchema, srcSchema, handlers, collector)); }

            Collection(final Iterator globalTableNames, final Collections.Collector collector)
            { m_iterator = globalTableNames; m_collector = collector; }

        public Iterator getIterator() { return m_iterator; }
        public Collections.Collector getCollector() { return m_collector; }
        public Iterator collect() throws SQLException { return collect(getIterator(), getCollector()); }

        final Iterator m_iterator;
        final Collections.Collector m_collector;
    } // Collection

    static abstract public class Collector
        implements Collections.Collector
    {
        Collector(
            final Connection newDbc, final SqlName srcSchema, final SqlName dstSchema, final Iterator handlers, final Collections.Collector collector
        )
        {
            m_collector = collector;
            m_connection = newDbc;
            m_destinationSchema = dstSchema;
            m_sourceSchema = srcSchema;
            // The handler iterator is copied into a list because it is walked again for every
            // table name.
            m_handlers = Collections.addAll(new ArrayList(), handlers);
        }

        protected Connection getConnection() { return m_connection; }
        protected SqlName getDestinationSchema() { return m_destinationSchema; }
        protected Handler getHandler() { return m_handler; }

        /**
         * Example: with handlers A and B, if A returns null and B returns a statement, B's result
         * is used; if both return null, the fallback collector decides. m_handler is set to each
         * handler just before handlerCollect reads it through getHandler.
         */
        public Object collect(Object globalTableName)
        {
            SqlName tableName = (SqlName)globalTableName;

            for(Iterator iter = m_handlers.iterator(); iter.hasNext(); )
            {
                try
                {
                    m_handler = (Handler)iter.next();

                    final Object createSQL = handlerCollect(tableName);
                    // The first non-null result wins and later handlers are not asked.
                    if (createSQL != null) return createSQL;
                }
                catch(SQLException e) { throw new UndeclaredThrowableException(e); }
            }

            return m_collector.collect(tableName);
        }

        abstract Object handlerCollect(SqlName tableName) throws SQLException;

        final SqlName m_sourceSchema;
        final SqlName m_destinationSchema;
        final Connection m_connection;
        final java.util.Collection m_handlers;
        final Collections.Collector m_collector;
        /**
         * Handler currently being tried; it changes on every step of the loop in collect.
         */
        Handler m_handler;
    } // Collector

    static public class CreateCollector
        extends Collector
    {
        CreateCollector(
            final Connection newDbc, final SqlName srcSchema, final SqlName dstSchema, final Iterator handlers, final Collections.Collector collector
        )
        { super(newDbc, srcSchema, dstSchema, handlers, collector); }

        Object handlerCollect(SqlName tableName) throws SQLException
        { return (getHandler() != null) ? getHandler().getCreate(getDestinationSchema(), tableName) : null; }
    } // CreateCollector

    static public class DropCollector
        extends Collector
    {
        DropCollector(
            final Connection newDbc, final SqlName srcSchema, final SqlName dstSchema, final Iterator handlers, final Collections.Collector collector
        )
        { super(newDbc, srcSchema, dstSchema, handlers, collector); }

        Object handlerCollect(SqlName tableName) throws SQLException
        { return (getHandler() != null) ? getHandler().getDrop(getDestinationSchema(), tableName) : null; }
    } // DropCollector
} // Handler
