/*
 * Adapts a driver's ODA 3 IResultSet to the OdaResultSet interface by forwarding each cursor,
 * column and null-check call to it. Eclipse ODA exceptions are rethrown as Oda3ExceptionWrapper,
 * while close logs them instead. The data source and data set type strings are kept only to pass
 * on to the Oda3MetaDataImpl that getMetaData builds.
 */
package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.util.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.eclipse.datatools.connectivity.oda.IResultSet;

/**
 * An <code>OdaResultSet</code> implemented in terms
 * of an ODA 3 <code>IResultSet</code>.
 * 
 */

public class Oda3ResultSetImpl implements OdaResultSet 
{
    /**
     * Supplied by the creator, for example Oda3QueryImpl.executeQuery. Column getters read the row
     * the driver's cursor is on, and next advances that cursor.
     */
    private final IResultSet m_resultSet;
    private final String m_dataSourceType, m_dataSetType;
    
    

    Oda3ResultSetImpl( String dataSourceType, String dataSetType, IResultSet rs )
    {
        m_resultSet = rs;
        m_dataSourceType = dataSourceType;
        m_dataSetType = dataSetType;
    }

    public boolean next() throws OdaException
    {
        try
        {
            return m_resultSet.next();
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public OdaResultSetMetaData getMetaData() throws OdaException
    {
        try
        {
            // Each call builds a new metadata wrapper around the driver's result set metadata.
            return new Oda3MetaDataImpl( m_dataSourceType, m_dataSetType, m_resultSet.getMetaData() );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public void close()
    {
        try
        {
            m_resultSet.close();
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            // Close failures are logged instead of thrown, because close declares no checked
            // exception.
            Debug.logException( e );
        }
    }

    public String getString(int index) throws OdaException
    {
        try
        {
            // The column index is passed to the driver unchanged; every getter below forwards it
            // in the same way.
            return m_resultSet.getString( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public int getInt(int index) throws OdaException
    {
        try
        {
            return m_resultSet.getInt( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public double getDouble(int index) throws OdaException
    {
        try
        {
            return m_resultSet.getDouble( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public BigDecimal getBigDecimal(int index) throws OdaException
    {
        try
        {
            return m_resultSet.getBigDecimal( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public Date getDate(int index) throws OdaException
    {
        try
        {
            return m_resultSet.getDate( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public Time getTime(int index) throws OdaException
    {
        try
        {
            return m_resultSet.getTime( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public Timestamp getTimestamp(int index) throws OdaException
    {
        try
        {
            return m_resultSet.getTimestamp( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public boolean wasNull() throws OdaException
    {
        try
        {
            // Reports on the most recent column read, so it must be called right after the getter
            // whose value it qualifies. This matters most for getInt and getDouble, whose
            // primitive results cannot themselves be null.
            return m_resultSet.wasNull();
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }
}
