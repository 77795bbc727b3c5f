package com.obvivio.io;

import com.f1j.io.ByteArrayStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class Helpers
{
    /**
     * Copies in 16 KB chunks until end of input, then flushes the output. Neither stream is
     * closed.
     */
    public static void inputStreamToOutputStream( java.io.InputStream jis, java.io.OutputStream os )
        throws IOException
    {
        final byte[] aby = new byte[ 16384 ];

        for ( int nLength = jis.read( aby ); nLength != -1; nLength = jis.read( aby ) )
        {
            os.write( aby, 0, nLength );
        }
        os.flush();
    }

    /**
     * Returns a Set consisting of all of the files recursively under this one.
     *
     * @param root Start search in this directory
     * @param includeDirectories Should directories be included in our search
     */
    public static Set recursiveList( File root, boolean includeDirectories )
    {
        final Set result = new HashSet();
        final Stack dirs = new Stack();

        if ( root.isDirectory() )
        {
            dirs.push( root );
        }
        while ( dirs.size() > 0 )
        {
            final File[] files = ((File)dirs.pop()).listFiles();

            // unreadable directory
            if ( files == null )
            {
                continue;
            }
            for ( int ii = 0; ii < files.length; ii++ )
            {
                final File file = files[ii];

                if ( file.isDirectory() )
                {
                    dirs.push( file );
                }
                // Subdirectories are always walked. With includeDirectories false, only regular
                // files are kept.
                if ( includeDirectories || file.isFile() )
                {
                    result.add( file );
                }
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------------
    // File Help
    //--------------------------------------------------------------------------------
    private static boolean areSame( File a, File b )
    {
        // Compares existence, kind, timestamp and length, not content. Any two directories count
        // as the same.
        return a.exists() == b.exists()
            && a.isDirectory() == b.isDirectory()
            && ( a.isDirectory() || ( ( a.lastModified() == b.lastModified() ) && ( a.length() == b.length() ) ) );
    }

    private static void copyFile( File src, File dest )
        throws IOException
    {
        // dest must have a parent path.
        if ( !dest.getParentFile().exists() ) {
        	dest.getParentFile().mkdirs();
        }
        java.io.InputStream  srcIn = new BufferedInputStream( new FileInputStream( src ) );
        java.io.OutputStream dstOut;
        try
        {
            dstOut = new BufferedOutputStream( new FileOutputStream( dest ) );
        }
        catch ( IOException ex )
        {
            srcIn.close();
            throw ex;
        }

        try
        {
            for ( int b = srcIn.read(); b != -1; b = srcIn.read() )
            {
                dstOut.write( b );
            }
        }
        finally
        {
            srcIn.close();
            dstOut.close();
            // Copying the timestamp lets areSame treat this copy as unchanged on a later pass.
            dest.setLastModified( src.lastModified() );
        }
    }

    /**
     * A missing src does nothing. A dest that differs, or any dest when overwrite is true, is
     * deleted first. A file is copied only if dest is absent after that.
     */
    public static void copyFiles( File src, File dest, boolean overwrite )
        throws IOException
    {
        if ( src.exists() )
        {
            if ( overwrite || !areSame( src, dest ) )
            {
                delete( dest );
            }
            if ( src.isDirectory() )
            {
                if ( !dest.exists() )
                {
                    dest.mkdirs();
                }
                final File[] srcFiles = src.listFiles();

                if ( srcFiles != null && srcFiles.length > 0 )
                {
                    final String destPath = dest.getCanonicalPath();

                    for ( int ii = 0; ii < srcFiles.length; ++ii )
                    {
                        copyFiles( srcFiles[ii], new File( destPath,  srcFiles[ii].getName() ), overwrite );
                    }
                }
            }
            else if ( !dest.exists() )
            {
                copyFile( src, dest );
            }
        }
    }

    /**
     * Removes children before their directory, since File.delete fails on a non-empty one. Failed
     * deletes are not reported.
     */
    public static void delete( File file )
    {
        if ( file.exists() )
        {
            if ( file.isDirectory() )
            {
                File[] kids = file.listFiles();

                if ( kids != null )
                {
                    for ( int ii = 0; ii < kids.length; ii++ )
                    {
                        delete( kids[ ii ] );
                    }
                }
            }
            file.delete();
        }
    }

    public static String getFullPath( File file )
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch ( IOException ex )
        {
            // in case of ioexception, use the absolute path if possible.
            return file.getAbsolutePath();
        }
    }

    /**
     * Prepare a stream for reading.
     *
     * @post
     *     - When bTransfer is true, the input stream is released if the
     *         underlying stream is not seekable
     *
     * @post
     *     - When bTransfer is false and the stream is seekable, the ref
     *         count of the input stream is bumped up.
     *
     * @param is
     *     Input stream
     * @param buf
     *     Bytes already read from the input stream, used when the input
     *     stream is not seekable.
     * @param nLen
     *     Number of valid bytes in buf.
     * @param bTransfer
     *     true means transfer the ownership of the stream to this function.
     * @param bUseJavaBytes
     *     (only considered when the input stream is not seekable) true to
     *     construct a byte[] stream, otherwise constructs a buffer stream.
     *
     * @return
     *     A new stream if the input stream is not seekable, or the input
     *     stream otherwise.
     */
    static public InputStream rewind( InputStream is, byte[] buf, int nLen, boolean bTransfer, boolean bUseJavaBytes )
        throws IOException
    {
        InputStream res = is;

        if ( res.isSeekable() )
        {
            if ( !bTransfer )
            {
                // The extra reference lets the caller keep its own reference alongside the
                // returned stream, which is the same object.
                res.addRef();
            }
            // A seekable stream rewinds to 0 itself, so buf is not used.
            res.seek( 0 );
        }
        else
        {
            // not seekable: replay the buffered bytes ahead of the rest of the stream
            res = bUseJavaBytes
                       ? new ByteArrayStream( buf, nLen, is )
                       : new CudInputStream( buf, 0, nLen, is );

            // CudInputStream takes its own reference in its constructor, so releasing the
            // transferred one leaves the wrapper as owner.
            if ( bTransfer )
            {
                is.release();
            }
        }
        return res;
    }
}
