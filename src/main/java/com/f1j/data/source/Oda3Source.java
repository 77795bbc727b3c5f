package com.f1j.data.source;

import com.obvivio.util.Debug;
import com.obvivio.util.MapHelper;
import com.obvivio.util.OrderedMap;
import com.obvivio.util.Reader;
import com.obvivio.util.Writer;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.StringHelpers;

/**
 * API data source implementation
 */
public class Oda3Source extends SourceImpl
{
    public Oda3Source( String name, BookImpl book )
    {
        super( name, book );
        // A new source starts with a definition that has only its name, with null extension id and
        // null properties.
        m_def = new com.obvivio.data.oda3.DataSourceDef( name, null, null, null );
    }

    /**
     * Used for deep copy.
     */
    protected Oda3Source( Oda3Source other, CopyInfo copyInfo )
    {
        super( other, copyInfo );
    }

    /**
     * For Const. (Const Interface). Return a new instance of this class
     */
    @Override
    protected Mutable sharedNewInstance( CopyInfo copyInfo )
    {
        return new Oda3Source( this, copyInfo );
    }


    /**
     * For DataSource. Return the data source type.
     */
    @Override
    public short getType()
    {
        return 4;
    }

    /**
     * @return the API data source definition.
     */
    public com.obvivio.data.oda3.DataSourceDef getDef()
    {
        return m_def;
    }

    /**
     * Sets the API data source definition
     */
    public void setDef( com.obvivio.data.oda3.DataSourceDef def )
    {
        m_def = def;

        try
        {
            // The source name follows the definition's name. If renaming fails, the error is only
            // logged, and the new definition is still kept and marked modified.
            if ( !m_def.getName().equals( getName() ) )
                setName( m_def.getName() );
        }
        catch ( F1Exception e )
        {
            Debug.logException( e );
        }

        setModified();
    }

    /**
     * Overrides SourceImpl to keep the definition name in sync.
     *
     * @param name the new name.
     * @throws F1Exception if there's some error setting the name.
     */
    @Override
    public void setName( String name )
            throws F1Exception
    {
        super.setName( name );

        // The definition is rebuilt only when its name differs. When setDef calls this method, the
        // names already match, so the definition passed in is kept.
        if ( !StringHelpers.equals( m_def.getName(), name ) )
            m_def = new com.obvivio.data.oda3.DataSourceDef( name, m_def.getExtensionId(), m_def.getPublicProperties(),
                                                             m_def.getPrivateProperties() );
    }


    /** Shallow copy of this object */
    @Override
    public void sharedCopy( Const source, CopyInfo copyInfo )
    {
        // The copy shares the same definition object rather than building a new one.
        m_def = ( (Oda3Source) source ).m_def;
        super.sharedCopy( source, copyInfo );
    }


    /** Serialization of this object. */
    public void put( Writer writer )
            throws Exception
    {
        // The leading int is written as 0 and skipped by get. The rest must be read in this order:
        // extension id, public properties, private properties.
        writer.putInt( 0 );
        writer.putString( m_def.getExtensionId() );
        MapHelper.writeStringMap( writer, m_def.getPublicProperties() );
        MapHelper.writeStringMap( writer, m_def.getPrivateProperties() );
    }


    /** Deserialization of this object. */
    public void get( Reader reader )
            throws Exception
    {
        // The leading int is read and ignored.
        reader.getInt();

        String extId = reader.getString();
        OrderedMap publicProperties = new OrderedMap();
        MapHelper.readStringMap( reader, publicProperties );

        OrderedMap privateProperties = new OrderedMap();
        MapHelper.readStringMap( reader, privateProperties );

        // The name is not part of the stream. It comes from getName(), so the source's name must
        // be set before get runs.
        m_def = new com.obvivio.data.oda3.DataSourceDef( getName(), extId, publicProperties, privateProperties );
    }


    // -- Fields -- //

    /** Holds the API data source definition */
    private com.obvivio.data.oda3.DataSourceDef m_def;
}
