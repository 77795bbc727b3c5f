package com.obvivio.data.jdbc;

import com.obvivio.util.Collections;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.lang.reflect.UndeclaredThrowableException;

/** Collects the current row of a ResultSet as the String arguments of a function call. Each
 * column is read by the type handler of its position.
 */
public class ArgumentsCollector implements Collections.Collector {

    /** Reads one column of the current row as a String. */
    public interface TypeHandler {
        public String get(ResultSet resultSet, int column) throws SQLException;
    }

    /** Reads the column with getString. */
    protected final TypeHandler m_stringHandler = new TypeHandler() {
        public String get(ResultSet resultSet, int column) throws SQLException {
            return resultSet.getString(column);
        }
    };

    /** Reads the column with getObject; a SQL null stays null. */
    protected final TypeHandler m_objectHandler = new TypeHandler() {
        public String get(ResultSet resultSet, int column) throws SQLException {
            Object value = resultSet.getObject(column);
            return value == null ? null : value.toString();
        }
    };

    /** One handler for each argument; handler i reads column i + 1. */
    protected final TypeHandler[] m_typeHandlers;

    /**
     * @param column the number of arguments. Every argument is read with the object handler until
     * a subclass sets another.
     */
    public ArgumentsCollector(int column) {
        m_typeHandlers = new TypeHandler[column];
        for (int i = 0; i < m_typeHandlers.length; ++i)
            m_typeHandlers[i] = m_objectHandler;
    }

    /** @return the handler for a column of the given java.sql.Types code. */
    protected TypeHandler getTypeHandler(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return m_stringHandler;
            default:
                return m_objectHandler;
        }
    }

    /**
     * @param resultSet a ResultSet positioned on a row
     * @return String[] holding the row's arguments
     */
    public Object collect(Object resultSet) {
        String[] args = new String[m_typeHandlers.length];
        try {
            for (int i = 0; i < args.length; ++i)
                args[i] = m_typeHandlers[i].get((ResultSet) resultSet, i + 1);
        }
        catch (SQLException e) {
            // collect declares no checked exceptions
            throw new UndeclaredThrowableException(e);
        }
        return args;
    }
}
