/*
 * Adapts an ODA 3 driver's result set metadata to the ODA interface. Every method passes the
 * column index to the driver's object and rethrows a driver OdaException wrapped in
 * Oda3ExceptionWrapper, so callers see only the ODA exception type. getColumnType adds one step:
 * it translates the native type code through the map that Framework returns for the data source
 * and data set type kept at construction. Instances keep no state beyond the three fields set in
 * the constructor.
 */
package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaException;
import com.obvivio.data.oda.OdaResultSetMetaData;

import java.util.Map;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;

/**
 * An <code>OdaResultSetMetaData</code> implemented in terms
 * of an ODA 3 <code>IResultSetMetaData</code>.
 */
public class Oda3MetaDataImpl implements OdaResultSetMetaData
{
    /**
     * The driver's metadata object, which answers all column queries.
     */
    private final IResultSetMetaData m_metaData;
    /**
     * The data source and data set type the columns come from. They select the driver's map from
     * native type codes to ODA type codes.
     */
    private final String m_dataSourceId, m_dataSetType;

    /**
     * The arguments are stored without checks, so a null metaData fails only when a column is
     * first queried.
     */
    Oda3MetaDataImpl( String dataSourceId, String dataSetType, IResultSetMetaData metaData )
    {
        m_metaData = metaData;
        m_dataSourceId = dataSourceId;
        m_dataSetType = dataSetType;
    }

    public int getColumnCount() throws OdaException
    {
        try
        {
            return m_metaData.getColumnCount();
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /**
     * The index reaches the driver unchanged, so it follows the driver's own column numbering; an
     * index out of range fails in the driver and comes back wrapped.
     */
    public String getColumnName( int index ) throws OdaException
    {
        try
        {
            return m_metaData.getColumnName( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public String getColumnLabel( int index ) throws OdaException
    {
        try
        {
            return m_metaData.getColumnLabel( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /**
     * The ODA type code the driver maps the column's native type code to. A native code the
     * driver does not map is returned as is.
     */
    public int getColumnType( int index ) throws OdaException
    {
        int nativeType;
        try
        {
            // Only this driver call sits inside the try, so a runtime failure in the map lookup
            // below passes through unwrapped.
            nativeType = m_metaData.getColumnType( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
        // The map is looked up again on each call, and a null map leaves every native code
        // unmapped.
        Map<Integer, Integer> codes = Framework.getInstance().getOdaDataTypeCodeMap( m_dataSourceId, m_dataSetType );
        Integer odaType = codes != null ? codes.get( nativeType ) : null;
        // For example, if the map holds 12 to 1 and the driver reports 12, the result is 1; a
        // reported 99 with no entry comes back as 99.
        return odaType != null ? odaType.intValue() : nativeType;
    }

    public String getColumnTypeName( int index ) throws OdaException
    {
        try
        {
            return m_metaData.getColumnTypeName( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public int getColumnDisplayLength( int index ) throws OdaException
    {
        try
        {
            return m_metaData.getColumnDisplayLength( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public int getPrecision( int index ) throws OdaException
    {
        try
        {
            return m_metaData.getPrecision( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    public int getScale( int index ) throws OdaException
    {
        try
        {
            return m_metaData.getScale( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }

    /**
     * The driver's nullability code is returned as is, with no translation.
     */
    public int isNullable( int index ) throws OdaException
    {
        try
        {
            return m_metaData.isNullable( index );
        }
        catch( org.eclipse.datatools.connectivity.oda.OdaException e )
        {
            throw new Oda3ExceptionWrapper( e );
        }
    }
}
