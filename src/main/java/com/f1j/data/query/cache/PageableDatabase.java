package com.f1j.data.query.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the connected tables, keyed by name.
 */
public class PageableDatabase {
    /**
     * Database table parent (table and values).
     */
    public interface Table {
        boolean isEmpty();

        boolean isAlwaysShared();
    }

    private final Map m_tables = new HashMap();

    public PageableDatabase() {}

    /**
     * Connect an external data table to this database.
     *
     * @return The table that is connected. If a table with the same name was already connected, that table is returned
     *         and the new table is not connected.
     */
    public synchronized Table connect(final Table table, final String name, final DataCache cache) {
        // The first connection under a name wins. The lookup and put share one lock, so concurrent
        // connects with the same name keep a single table.
        Table result = _get(name);
        if (result == null) {
            m_tables.put(name, table);
            result = table;
        }
        return result;
    }

    private synchronized Table _get(final String name) { return (Table) m_tables.get(name); }

    protected synchronized Table get(final String name) { return _get(name); }

    /**
     * Removing a name that is not connected does nothing.
     */
    public synchronized void disconnect(final String name) { m_tables.remove(name); }
}
