package com.obvivio.io;

import java.io.IOException;

/**
 * Gives access to byte streams by name and lists the names available.
 */
public interface NamedStreamCollection
{
    public java.io.InputStream getJavaInputStream( String sName )
        throws IOException;

    public String[] getNames()
        throws IOException;
}
