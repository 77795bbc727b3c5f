/*
 * Adapts a driver's ODA 3 IQuery to the application's OdaStatement interface. Each call is
 * forwarded to the wrapped query, and any Eclipse ODA exception is rethrown as an
 * Oda3ExceptionWrapper built from it. Some calls exist only on IAdvancedQuery: execute, result
 * sets fetched after execution or by name, output parameter getters, and row and row-set
 * parameters. These go through m_advQuery, which is set once in the constructor and is null for a
 * plain query; in that case they throw UnsupportedOperationException, and supportsOutputParameters
 * and supportsMultipleResultSets report the same test. Result sets, metadata and parameter row
 * sets come back as new Oda3 wrapper objects that carry the data source id and data set type given
 * at construction. Parameter metadata is read on the first getParameters call and cached until
 * close, while input setters always go to m_query and so work on any query.
 */
package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaParam;
import com.obvivio.data.oda.OdaParameterRowSet;
import com.obvivio.data.oda.OdaResultSet;
import com.obvivio.data.oda.OdaResultSetMetaData;
import com.obvivio.data.oda.OdaStatement;
import com.obvivio.util.Debug;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IAdvancedQuery;
import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;

/**
 * Wraps an ODA 3.x IQuery as an ODA Statement.
 */

public class Oda3QueryImpl implements OdaStatement
{
    /**
     * The wrapped driver query: every call that IQuery itself offers is forwarded here, including
     * prepare, executeQuery, properties, unnamed metadata and all the input setters.
     */
    private final IQuery m_query;
    /**
     * The same object as m_query seen as an IAdvancedQuery, or null when the driver's query does
     * not implement that interface. Each advanced-only method tests this field before use, so its
     * null state is the only capability flag the class keeps.
     */
    private final IAdvancedQuery m_advQuery;
    /**
     * Lazily built cache of parameter descriptions. It is null until the first getParameters call
     * and set back to null by close, so the next getParameters after a close reads the driver
     * metadata again.
     */
    private List<Oda3Param> m_params;

    /**
     * Not used in any decision here; both values are handed unchanged to every result set,
     * metadata and parameter row set wrapper this class creates.
     */
    private String m_dataSourceId, m_dataSetType;
 
    /**
     * Shared by all instances; in this class it only records that a driver's query offers no
     * parameter metadata.
     */
    final static Logger s_logger = new Logger();
    
    /**
     * Package-private, so only code in this package creates these wrappers. The instanceof test
     * runs once here, so whether a query counts as advanced is fixed for the life of the wrapper.
     */
    Oda3QueryImpl( String dataSourceId, String dataSetType, IQuery query )
    {
        m_query = query;
        // instanceof is false for null, so a null query also leaves m_advQuery null.
        m_advQuery = (query instanceof IAdvancedQuery) ? (IAdvancedQuery) query : null;
        m_dataSourceId = dataSourceId;
        m_dataSetType = dataSetType;
    }
    
    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#prepare(java.lang.String)
     */
    public void prepare( String queryString ) throws OdaException 
    {
        try
        {
            // The query text goes to the driver unchanged; a driver failure surfaces as an
            // Oda3ExceptionWrapper constructed from the driver's exception.
            m_query.prepare( queryString );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    
    /**
     * Returns one Oda3ParamImpl per driver parameter, in the driver's position order. The list is
     * built on the first call, and every later call returns the same list object until close
     * clears it.
     */
    public List<Oda3Param> getParameters() throws OdaException
    {
        if( m_params == null )
        {
            m_params = new ArrayList<Oda3Param>();
            try
            {
                IParameterMetaData pmd = m_query.getParameterMetaData();
                // Driver parameter positions are 1-based, so the loop runs from 1 up to and
                // including the count. A count of 3 yields parameters at positions 1, 2 and 3; a
                // count of 0 leaves the list empty. The count is read only once, before the first
                // pass.
                for( int i = 1, l = pmd.getParameterCount(); i <= l; ++i )
                {
                    // The ODA mode and nullability codes are translated to this package's enums
                    // through getMode and getNullable. The name, type code, type name, precision
                    // and scale are stored as the driver reports them, with the loop position as
                    // the parameter's index.
                    Oda3ParamImpl param = new Oda3ParamImpl( i, pmd.getParameterName(i),
                                                            getMode(pmd.getParameterMode(i)), pmd.getParameterType(i),
                                                            pmd.getParameterTypeName(i), pmd.getPrecision(i), pmd.getScale(i),
                                                            getNullable( pmd.isNullable(i) ));
                    
                    m_params.add( param );
                }
            }
            catch( UnsupportedOperationException e )
            {
                // A driver that does not support parameter metadata is not treated as an error.
                // The message is logged, and the list is kept as the cache and returned: empty if
                // the metadata call itself threw, or holding the parameters read before the throw.
                s_logger.info( "Parameters not supported for this Query" );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
            
        return m_params;
    }
    

    /**
     * Maps an ODA nullability code to OdaParam.Nullable. Only the explicit no-nulls and nullable
     * constants map to definite values; any other code gives UNKNOWN.
     */
    private static OdaParam.Nullable getNullable( int odbcCode )
    {
        final OdaParam.Nullable res;

        if( odbcCode == IParameterMetaData.parameterNoNulls )
        {
            res = OdaParam.Nullable.NO_NULLS;
        }
        else if( odbcCode == IParameterMetaData.parameterNullable )
        {
            res = OdaParam.Nullable.NULLABLE;
        }
        else
        {
            res = OdaParam.Nullable.UNKNOWN;
        }

        return res;
    }
    
    /**
     * Maps an ODA parameter mode code to OdaParam.Mode by comparing it with the in, out and in-out
     * constants in turn. For example, parameterModeInOut gives INOUT, while a code matching none
     * of the three gives UNKNOWN.
     */
    private static OdaParam.Mode getMode( int odbcCode )
    {
        final OdaParam.Mode res;

        if( odbcCode == IParameterMetaData.parameterModeIn )
        {
            res = OdaParam.Mode.IN;
        }
        else if( odbcCode == IParameterMetaData.parameterModeOut )
        {
            res = OdaParam.Mode.OUT;
        }
        else if( odbcCode == IParameterMetaData.parameterModeInOut )
        {
            res = OdaParam.Mode.INOUT;
        }
        else
        {
            res = OdaParam.Mode.UNKNOWN;
        }
        return res;
    }
    
    
    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#execute()
     */
    public boolean execute() throws OdaException
    {
        // Only IAdvancedQuery offers this general execute returning a boolean, so a plain query
        // can be run only through executeQuery.
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.execute();
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        // This exception is unchecked, so it is not declared. Callers can avoid it by checking
        // supportsOutputParameters or supportsMultipleResultSets first, since both test the same
        // field.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#executeQuery()
     */
    public OdaResultSet executeQuery() throws OdaException
    {
        try
        {
            // Works for every query, advanced or not. Each call runs the driver's executeQuery
            // again and wraps the returned result set in a new Oda3ResultSetImpl.
            return new Oda3ResultSetImpl( m_dataSourceId, m_dataSetType, m_query.executeQuery() );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getResultSet()
     */
    public OdaResultSet getResultSet() throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // Fetches the driver's result set through the advanced interface. Every call
                // returns a new wrapper around whatever the driver hands back.
                return new Oda3ResultSetImpl(  m_dataSourceId, m_dataSetType, m_advQuery.getResultSet() );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getResultSet(java.lang.String)
     */
    public OdaResultSet getResultSet( String name ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // Selects a result set by the given name, for queries that produce more than one;
                // the name goes to the driver unchanged.
                return new Oda3ResultSetImpl(  m_dataSourceId, m_dataSetType, m_advQuery.getResultSet( name ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setPropertyInfo(java.util.Properties)
     */
    public void setPropertyInfo( Properties property ) throws OdaException
    {
        try
        {
            // Each key is cast to String, so the Properties must hold only String keys; a
            // non-String key fails the cast. Values are read with getProperty.
            for( Iterator<?> iter = property.keySet().iterator(); iter.hasNext(); )
            {
                String key = (String) iter.next();
                // A driver failure stops the loop, so properties applied before it stay set on the
                // query and the remaining ones are never sent.
                m_query.setProperty( key, property.getProperty(key) );
            }
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setProperty(java.lang.String, java.lang.String)
     */
    public void setProperty( String propName, String propValue ) throws OdaException
    {
        try
        {
            m_query.setProperty( propName, propValue );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getMetaData()
     */
    public Oda3MetaDataImpl getMetaData() throws OdaException
    {
        try
        {
            // Describes the result columns of the prepared query. The concrete Oda3MetaDataImpl
            // type is returned rather than the interface, so callers in this package can use it
            // directly.
            return new Oda3MetaDataImpl( m_dataSourceId, m_dataSetType, m_query.getMetaData() );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
           throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getMetaData(java.lang.String)
     */
    public OdaResultSetMetaData getMetaData( String resultSetName ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // The per-name form goes through IAdvancedQuery.getMetaDataOf, so it needs the
                // advanced query even though the unnamed getMetaData does not.
                return new Oda3MetaDataImpl(  m_dataSourceId, m_dataSetType, m_advQuery.getMetaDataOf( resultSetName ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#close()
     */
    public void close()
    {
        try
        {
            // The cache is cleared before the driver close, so it is dropped even if that close
            // throws.
            m_params = null;
            m_query.close();
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            // Close failures are logged rather than thrown, because close declares no checked
            // exception.
            Debug.logException( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getString(java.lang.String)
     */
    public String getString( String param ) throws OdaException
    {
        // Output parameter values can be read only from an IAdvancedQuery. Every named and indexed
        // getter below follows this same pattern, differing only in the value type passed back
        // from the driver.
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getString( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getString(int)
     */
    public String getString( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // The index is passed to the driver unchanged, so its numbering follows the
                // driver's own rule.
                return m_advQuery.getString( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getInt(java.lang.String)
     */
    public int getInt( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // A primitive int result cannot itself show that a parameter was null.
                return m_advQuery.getInt( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getInt(int)
     */
    public int getInt( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getInt( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getDouble(java.lang.String)
     */
    public double getDouble( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getDouble( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getDouble(int)
     */
    public double getDouble( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getDouble( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getDate(java.lang.String)
     */
    public Date getDate( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // Dates, times and timestamps come back as the java.sql types the driver returns,
                // without conversion.
                return m_advQuery.getDate( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getDate(int)
     */
    public Date getDate( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getDate( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getTime(java.lang.String)
     */
    public Time getTime( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getTime( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getTime(int)
     */
    public Time getTime( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getTime( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getTimestamp(java.lang.String)
     */
    public Timestamp getTimestamp( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getTimestamp( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getTimestamp(int)
     */
    public Timestamp getTimestamp( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getTimestamp( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getBigDecimal(java.lang.String)
     */
    public BigDecimal getBigDecimal( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getBigDecimal( param );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getBigDecimal(int)
     */
    public BigDecimal getBigDecimal( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return m_advQuery.getBigDecimal( index );
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setString(java.lang.String, java.lang.String)
     */
    public void setString( String param, String val ) throws OdaException
    {
        try
        {
            // Input values go to m_query, so unlike the output getters these setters work on any
            // query. All the remaining setters forward their named or indexed form in the same
            // way.
            m_query.setString( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setString(int, java.lang.String)
     */
    public void setString( int index, String val ) throws OdaException
    {
        try
        {
            // The index is passed through unchanged; the driver decides whether it is valid.
            m_query.setString( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setInt(java.lang.String, int)
     */
    public void setInt( String param, int val ) throws OdaException
    {
        try
        {
            m_query.setInt( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setInt(int, int)
     */
    public void setInt( int index, int val ) throws OdaException
    {
        try
        {
            m_query.setInt( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setDouble(java.lang.String, double)
     */
    public void setDouble( String param, double val ) throws OdaException
    {
        try
        {
            m_query.setDouble( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setDouble(int, double)
     */
    public void setDouble( int index, double val ) throws OdaException
    {
        try
        {
            m_query.setDouble( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setDate(java.lang.String, java.sql.Date)
     */
    public void setDate( String param, Date val ) throws OdaException
    {
        try
        {
            m_query.setDate( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setDate(int, java.sql.Date)
     */
    public void setDate( int index, Date val ) throws OdaException
    {
        try
        {
            m_query.setDate( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setTime(java.lang.String, java.sql.Time)
     */
    public void setTime( String param, Time val ) throws OdaException
    {
        try
        {
            m_query.setTime( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setTime(int, java.sql.Time)
     */
    public void setTime( int index, Time val ) throws OdaException
    {
        try
        {
            m_query.setTime( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setTimestamp(java.lang.String, java.sql.Timestamp)
     */
    public void setTimestamp( String param, Timestamp val ) throws OdaException
    {
        try
        {
            m_query.setTimestamp( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setTimestamp(int, java.sql.Timestamp)
     */
    public void setTimestamp( int index, Timestamp val ) throws OdaException
    {
        try
        {
            m_query.setTimestamp( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setBigDecimal(java.lang.String, java.math.BigDecimal)
     */
    public void setBigDecimal( String param, BigDecimal val ) throws OdaException
    {
        try
        {
            // A null value reaches the driver as given; nothing here checks for it.
            m_query.setBigDecimal( param, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setBigDecimal(int, java.math.BigDecimal)
     */
    public void setBigDecimal( int index, BigDecimal val ) throws OdaException
    {
        try
        {
            m_query.setBigDecimal( index, val );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setNewRow(java.lang.String)
     */
    public OdaParameterRowSet setNewRow( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // Row and row-set parameters exist only on IAdvancedQuery. The driver's row set is
                // wrapped with the same data source id and data set type as the other wrappers.
                return new Oda3ParameterRowSetImpl( m_dataSourceId, m_dataSetType, m_advQuery.setNewRow( param ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setNewRow(int)
     */
    public OdaParameterRowSet setNewRow( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return new Oda3ParameterRowSetImpl( m_dataSourceId, m_dataSetType, m_advQuery.setNewRow( index ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setNewRowSet(java.lang.String)
     */
    public OdaParameterRowSet setNewRowSet( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // The row-set form differs from setNewRow only in the driver call; its result gets
                // the same wrapper type.
                return new Oda3ParameterRowSetImpl( m_dataSourceId, m_dataSetType, m_advQuery.setNewRowSet( param ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#setNewRowSet(int)
     */
    public OdaParameterRowSet setNewRowSet( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return new Oda3ParameterRowSetImpl( m_dataSourceId, m_dataSetType, m_advQuery.setNewRowSet( index ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getRow(java.lang.String)
     */
    public OdaParameterRowSet getRow( String param ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                // Reads back a row parameter from the driver, wrapped like the rows created by
                // setNewRow.
                return new Oda3ParameterRowSetImpl( m_dataSourceId, m_dataSetType, m_advQuery.getRow( param ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#getRow(int)
     */
    public OdaParameterRowSet getRow( int index ) throws OdaException
    {
        if( m_advQuery != null )
        {
            try
            {
                return new Oda3ParameterRowSetImpl( m_dataSourceId, m_dataSetType, m_advQuery.getRow( index ));
            }
            catch( org.eclipse.datatools.connectivity.oda.OdaException e )
            {
                throw new Oda3ExceptionWrapper( e );
            }
        }
        
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#supportsOutputParameters()
     */
    public boolean supportsOutputParameters()
    {
        // True exactly when the query is an IAdvancedQuery, which is the condition every output
        // parameter getter checks before reading.
        return m_advQuery != null;
    }

    /* (non-Javadoc)
     * @see com.obvivio.data.oda.OdaStatement#supportsMultipleResultSets()
     */
    public boolean supportsMultipleResultSets()
    {
        // Uses the same test as supportsOutputParameters, because getResultSet, the named result
        // sets and the per-name metadata also depend only on m_advQuery.
        return m_advQuery != null;
    }

}
