/*
 * Wraps a driver statement so the rest of the data layer can prepare, set parameters, execute and
 * read results through OdaStatement. Each method forwards to the driver statement held in m_stmt,
 * and any returned result set, metadata or parameter row set is wrapped in this package's adapter
 * classes. Output-parameter reads and parameter-row-set calls go through a second reference,
 * m_callStmt, which the constructor sets only when the driver statement is an AcOdaCallStatement;
 * without it these calls throw UnsupportedOperationException. The two supports methods report that
 * same condition, so callers can test it first. The adapter keeps no mutable state of its own, so
 * any required order of prepare, set and execute calls is the driver's.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.factory.AcOdaCallStatement;
import com.obvivio.data.oda.OdaParameterRowSet;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.data.oda.OdaStatement;
import com.obvivio.oda.IStatement;
import com.obvivio.oda.OdaException;
import com.obvivio.util.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * Adapts a driver-level com.obvivio.oda.IStatement to this layer's OdaStatement interface. Every
 * driver com.obvivio.oda.OdaException is rethrown as an Oda1ExceptionWrapper, so callers never see
 * the driver's exception type, which shares its simple name with
 * com.obvivio.data.oda.OdaException.
 */
public class Oda1StatementImpl implements OdaStatement
{

    /**
     * Driver statement that every call is forwarded to; it is never reassigned after construction.
     */
    private final IStatement m_stmt;
    /**
     * The same object as m_stmt, seen as an AcOdaCallStatement, or null when the driver statement
     * is not one. Whether it is null decides whether the output getters, the row calls and both
     * supports methods work.
     */
    private final AcOdaCallStatement m_callStmt;

    /**
     * Package-private, so only code in this package can build an instance around a driver
     * statement.
     */
    Oda1StatementImpl(IStatement stmt)
    {
        m_stmt = stmt;
        // The cast is done once here, so each output getter needs only a null test. instanceof is
        // false for a null stmt, so m_callStmt is then null as well.
        m_callStmt = m_stmt instanceof AcOdaCallStatement ? (AcOdaCallStatement) m_stmt : null;
    }

    @Override
    public void prepare(String queryText) throws Oda1ExceptionWrapper
    {
        try
        {
            // The query text goes to the driver unchanged; this layer does no parsing or checking
            // of it.
            m_stmt.prepare(queryText);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public boolean execute() throws Oda1ExceptionWrapper
    {
        try
        {
            // The boolean comes straight from the driver, and this layer does not interpret it.
            return m_stmt.execute();
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public OdaResultSet executeQuery() throws com.obvivio.data.oda.OdaException
    {
        try
        {
            // Each call builds a new Oda1ResultSetImpl around the driver's result set, so two
            // calls return two distinct adapter objects.
            return new Oda1ResultSetImpl(m_stmt.executeQuery());
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public OdaResultSetMetaData getMetaData() throws com.obvivio.data.oda.OdaException
    {
        try
        {
            // Metadata is wrapped the same way, giving a fresh Oda1ResultSetMetaDataImpl on each
            // call.
            return new Oda1ResultSetMetaDataImpl(m_stmt.getMetaData());
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public OdaResultSetMetaData getMetaData(String queryString) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            // Reaches the driver through its no-argument getMetaData, the same driver call the
            // overload above makes.
            return new Oda1ResultSetMetaDataImpl(m_stmt.getMetaData());
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public OdaResultSet getResultSet() throws Oda1ExceptionWrapper
    {
        try
        {
            // Wraps the driver's current result set; named selection is done by the String
            // overload below.
            return new Oda1ResultSetImpl(m_stmt.getResultSet());
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public OdaResultSet getResultSet(String name) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            // This instanceof test repeats the one that set m_callStmt, so both give the same
            // outcome. A call statement looks the result set up by name, while any other statement
            // ignores name and returns its current result set.
            return new Oda1ResultSetImpl(
                    m_stmt instanceof AcOdaCallStatement ? ((AcOdaCallStatement) m_stmt)
                            .getResultSet(name) : m_stmt.getResultSet());
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setPropertyInfo(Properties props) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            // The Properties object is handed to the driver as is, without being read or filtered
            // here.
            m_stmt.setPropertyInfo(props);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setProperty(String name, String value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setProperty(name, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void close()
    {
        try
        {
            // A failure while closing is logged and swallowed, so close never throws and can be
            // called from cleanup code without a try block.
            m_stmt.close();
        }
        catch (OdaException e)
        {
            Debug.logException(e, "Exception closing the statement");
        }
    }

    @Override
    public String getString(String paramName) throws com.obvivio.data.oda.OdaException
    {
        // Output-parameter reads need a call statement. On a plain statement this method throws
        // the unchecked UnsupportedOperationException, not a wrapped OdaException, so a catch
        // block for OdaException will not see it.
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getString(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        // Reached only when m_callStmt is null, which is exactly when supportsOutputParameters()
        // returns false.
        throw new UnsupportedOperationException();
    }

    /**
     * The index and name overloads take the same path to the driver; how indexes are numbered is
     * left to the driver.
     */
    @Override
    public String getString(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getString(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Same guard and wrapping as the String getters; the int comes straight from the driver.
     */
    @Override
    public int getInt(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getInt(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getInt(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Follows the same pattern: the driver value is returned when there is a call statement, and
     * otherwise UnsupportedOperationException is thrown.
     */
    @Override
    public double getDouble(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getDouble(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDouble(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getDouble(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The java.sql.Date object the driver returns is passed back with no conversion in this layer.
     */
    @Override
    public Date getDate(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getDate(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getDate(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getDate(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Time values follow the same guard; the driver's Time object is returned as is.
     */
    @Override
    public Time getTime(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getTime(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Time getTime(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getTime(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Same guard and wrapping as the other output getters; the driver's Timestamp is returned
     * unchanged.
     */
    @Override
    public Timestamp getTimestamp(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getTimestamp(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public Timestamp getTimestamp(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getTimestamp(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * A BigDecimal read keeps whatever scale the driver gives it, since nothing here rounds or
     * rescales.
     */
    @Override
    public BigDecimal getBigDecimal(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getBigDecimal(paramName);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public BigDecimal getBigDecimal(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return m_callStmt.getBigDecimal(paramIndex);
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Input setters, unlike the getters, use m_stmt directly. They therefore work on plain and
     * call statements alike and never throw UnsupportedOperationException from this class.
     */
    @Override
    public void setString(String paramName, String value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            // A null value is passed on as is; how a null parameter is treated is up to the
            // driver.
            m_stmt.setString(paramName, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setString(int paramIndex, String value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setString(paramIndex, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setInt(String paramName, int value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setInt(paramName, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    /**
     * Index-based setters take the same route as the name-based ones, with only the driver
     * overload differing.
     */
    @Override
    public void setInt(int paramIndex, int value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setInt(paramIndex, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setDouble(String paramName, double value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setDouble(paramName, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setDouble(int paramIndex, double value) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setDouble(paramIndex, value);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    /**
     * The same Date reference is handed to the driver, with no copying or time zone change in this
     * method.
     */
    @Override
    public void setDate(String paramName, Date date) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setDate(paramName, date);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setDate(int paramIndex, Date date) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setDate(paramIndex, date);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setTime(String paramName, Time time) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setTime(paramName, time);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    /**
     * Time parameters follow the same forwarding and wrapping as the other setters.
     */
    @Override
    public void setTime(int paramIndex, Time time) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setTime(paramIndex, time);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setTimestamp(String paramName, Timestamp timestamp) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setTimestamp(paramName, timestamp);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setTimestamp(int paramIndex, Timestamp timestamp) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setTimestamp(paramIndex, timestamp);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    /**
     * The BigDecimal is forwarded with its scale and precision untouched by this layer.
     */
    @Override
    public void setBigDecimal(String paramName, BigDecimal bd) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setBigDecimal(paramName, bd);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    @Override
    public void setBigDecimal(int paramIndex, BigDecimal bd) throws com.obvivio.data.oda.OdaException
    {
        try
        {
            m_stmt.setBigDecimal(paramIndex, bd);
        }
        catch (OdaException e)
        {
            throw new Oda1ExceptionWrapper(e);
        }
    }

    /**
     * Parameter row sets exist only on call statements. Each successful call wraps the driver
     * result in a fresh Oda1ParameterRowSetImpl, and otherwise the call throws
     * UnsupportedOperationException.
     */
    @Override
    public OdaParameterRowSet setNewRow(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return new Oda1ParameterRowSetImpl(m_callStmt.setNewRow(paramName));
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public OdaParameterRowSet setNewRow(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return new Oda1ParameterRowSetImpl(m_callStmt.setNewRow(paramIndex));
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Differs from setNewRow only in the driver method it calls; the wrapper type returned is the
     * same.
     */
    @Override
    public OdaParameterRowSet setNewRowSet(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return new Oda1ParameterRowSetImpl(m_callStmt.setNewRowSet(paramName));
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public OdaParameterRowSet setNewRowSet(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return new Oda1ParameterRowSetImpl(m_callStmt.setNewRowSet(paramIndex));
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Reads an existing row-valued parameter through the same guard, wrapping the driver row in a
     * new adapter on each call.
     */
    @Override
    public OdaParameterRowSet getRow(String paramName) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return new Oda1ParameterRowSetImpl(m_callStmt.getRow(paramName));
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public OdaParameterRowSet getRow(int paramIndex) throws com.obvivio.data.oda.OdaException
    {
        if (m_callStmt != null)
        {
            try
            {
                return new Oda1ParameterRowSetImpl(m_callStmt.getRow(paramIndex));
            }
            catch (OdaException e)
            {
                throw new Oda1ExceptionWrapper(e);
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsOutputParameters()
    {
        // True exactly when the constructor found an AcOdaCallStatement, which is also when every
        // output getter and row call goes ahead instead of throwing.
        return m_callStmt != null;
    }

    @Override
    public boolean supportsMultipleResultSets()
    {
        // Tied to the same check as output parameters; getResultSet(String) likewise selects by
        // name only in this case.
        return m_callStmt != null;
    }
}
