/*
 * Holds named streams fully in memory as byte arrays in a HashMap. They are added either from an
 * array or by draining a Java stream, and each lookup returns a new ByteArrayInputStream over the
 * stored bytes.
 */
package com.obvivio.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class NamedStreamHashMap
    implements NamedStreamCollection
{
    private HashMap m_streams = new HashMap();

    public java.io.InputStream getJavaInputStream( String sName )
        throws IOException
    {
        // An unknown name yields null from the map, which makes the ByteArrayInputStream
        // constructor throw NullPointerException.
        return new ByteArrayInputStream( (byte[])m_streams.get( sName ) );
    }

    public String[] getNames()
        throws IOException
    {
        // Names come out in HashMap iteration order, which is not specified.
        return (String[])m_streams.keySet().toArray( s_dummyStringArray );
    }

    public void add( String sName, byte[] abyStream )
    {
        // Adding an existing name replaces the earlier bytes; the array is stored as given, not
        // copied.
        m_streams.put( sName, abyStream );
    }

    public void add( String sName, java.io.InputStream jis )
        throws IOException
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads jis to its end but does not close it.
        Helpers.inputStreamToOutputStream( jis, os );
        m_streams.put( sName, os.toByteArray() );
    }

    private static final String[] s_dummyStringArray = new String[ 0 ];
}
