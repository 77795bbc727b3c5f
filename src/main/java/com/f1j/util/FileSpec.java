package com.f1j.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
File specification given either as a URL or as a File
*/
public class FileSpec 
{
/**
   Indicates a URL
 */
    public static final short eURL = 0;

/**
   Indicates a File
*/
    public static final short eFile = 1;

    /**
     * Only the field matching m_eOriginalType is set at construction; toURL or toFile fills in the
     * other one on first use.
     */
    private URL  m_url;
    private File m_file;
    private final short  m_eOriginalType;

    public FileSpec( URL url )
    {
        assert( url != null );
        m_url = url;
        m_eOriginalType = eURL;
    }

    public FileSpec( File file )
    {
        assert( file != null );
        m_file = file;
        m_eOriginalType = eFile;
    }

    /**
     * Parses pszFile according to eOriginalType. A type other than eURL or eFile leaves both
     * fields null and the object is still built with the given type. A malformed URL throws
     * IllegalArgumentException.
     */
    public FileSpec( short eOriginalType, String pszFile )
    {
        try
        {
            switch( eOriginalType )
            {
            case eURL:
                m_url = new URL( pszFile );
                break;
            case eFile:
                m_file = new File( pszFile );
                break;
            }
        }
        catch( MalformedURLException e )
        {
            // The logging call sits inside the assertion, so it runs only when assertions are
            // enabled. Otherwise the exception is not logged.
            assert( com.obvivio.util.Debug.logExceptionAndAssert( e ) );
            throw new IllegalArgumentException( e.toString() );
        }
        m_eOriginalType = eOriginalType;
    }

    /**
       Test if this object was created from a specific type of File
       specification.
    */
    public short getOriginalType()
    {
	return m_eOriginalType;
    }

    public URL toURL()
        throws MalformedURLException
    {
        // Converts a File spec on the first call and caches it, so later calls return the same URL
        // object.
        if( m_url == null )
        {
            switch( m_eOriginalType )
            {
            case eURL:
                break;
            case eFile:
                m_url = m_file.toURL();
                break;
            }
        }
        return m_url;
    }

    public File toFile()
    {
        // A URL spec is converted on the first call and cached. If the URL is rejected, nothing is
        // cached, so every call throws IllegalArgumentException again.
        if( m_file == null )
        {
            switch( m_eOriginalType )
            {
            case eFile:
                break;
            case eURL:
                m_file = toFile( m_url );
                break;
            }
        }
        return m_file;
    }

    private File toFile( URL url )
    {
        File file;
        String protocol = url.getProtocol();
        if( protocol == null || !protocol.equalsIgnoreCase( "file" ) )
        {
            throw new java.lang.IllegalArgumentException( 
                "URL protocol is not \"file\"" );
        }
        if ( url.getAuthority() != null && !url.getAuthority().equals(""))
        {
            throw new IllegalArgumentException( "URL has an authority component" );
        }
        if( url.getRef() != null ) 
        {
            throw new IllegalArgumentException( "URL has a fragment component" );
        }
        if( url.getQuery() != null ) 
        {
            throw new IllegalArgumentException( "URL has a query component" );
        }
        String path = url.getPath();
        try
        {
            path = java.net.URLDecoder.decode( path.replaceAll( "\\+", "%2B" ), "UTF-8" );
        }
        catch( java.io.UnsupportedEncodingException e )
        {
            throw new F1InternalError( e );
        }
        if( path.equals( "" ) ) 
        {
            throw new IllegalArgumentException( "URL path component is empty" );
        }
        file = new File( path );
        return file;
    }
    /**
     * Get a FileSpec for this object without any reference part of a URL.
     */
    public  FileSpec getFileNamePart()
    {
	FileSpec fsFilePart;
        // Only the fragment is dropped; a query stays. A File spec returns this same object, not a
        // new one.
        switch( m_eOriginalType )
        {
        case eURL:
            try
            {
                String strURLName = m_url.toString();
                //
                // take off the reference part, it is not part of the path
                //
                int iReference = strURLName.indexOf( '#' );
                if( iReference >= 0 )
                {
                    strURLName = strURLName.substring( 0, iReference );
                }
		fsFilePart = new FileSpec( new URL( strURLName ) );
            }
            catch( MalformedURLException e )
            {
                throw new F1InternalError( e );
            }
            break;
        default:
	    fsFilePart = this;
            break;
        }

        return fsFilePart;
    }
    /**
       Get a FileSpec that only includes the file directory part of this object,
       including any separator that delimits the directory.
    */
    public final FileSpec getDirectoryPart() 
    {
	FileSpec fsNewSpec;

        switch( m_eOriginalType )
        {
        case eURL:
            try
            {
                String strURLName = m_url.toString();
                //
                // take off the reference part, it is not part of the path
                //
                int iReference = strURLName.indexOf( '#' );
                if( iReference >= 0 )
                {
                    strURLName = strURLName.substring( 0, iReference );
                }
                //
                // take off the query part, it is not part of the path
                //
                int iQuery = strURLName.indexOf( '?' );
                if( iQuery >= 0 )
                {
                    strURLName = strURLName.substring( 0, iQuery );
                }
                //
                // drop file part
                //
                int iLast = strURLName.lastIndexOf( '/' );
                // A URL string with no '/' at all, such as "mailto:x", cannot yield a directory.
                if( iLast < 0 )
                {
                    throw new java.lang.IllegalArgumentException();
                }
                strURLName = strURLName.substring( 0, iLast+1 );
    	        fsNewSpec = new FileSpec( new URL( strURLName ) );
            }
            catch( MalformedURLException e )
            {
                throw new F1InternalError( e );
            }
            break;
        case eFile:
            // isDirectory checks the file system, so a path that does not exist yet is treated as
            // a file and its parent is used. A bare name with no parent gives getParentFile()
            // null.
            File dir = ( m_file.isDirectory() ? m_file : 
                                               m_file.getParentFile() );
            if( dir == null )
            {
                dir = m_file.getAbsoluteFile().getParentFile();
            }
	        fsNewSpec = new FileSpec( dir );
            break;
        default:
            throw new F1InternalError( null );
        }
        return fsNewSpec;
    }

    /**
       This should return a human readable string that represents the object.
    */
    public String toString()
    {
        switch( m_eOriginalType )
        {
        case eURL:
            return m_url.toString();
        case eFile:
            return m_file.toString();
        }
        // Reached only for a type other than eURL or eFile.
        return super.toString();
    }
}
