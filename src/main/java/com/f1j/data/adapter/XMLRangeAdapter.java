package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.XMLOptions;
import com.f1j.data.handler.XMLEngine;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Files;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.LoggingObj;
import com.f1j.util.Message;
import com.f1j.util.Mutable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * This is the adapter which maps data and settings between
 * instances of <code>DataRangeImpl</code> and <code>Parser</code> or
 * <code>Transformer</code>.
 * 
 *
 */
public class  XMLRangeAdapter extends LoggingObj
{
	/**
     * XML engine, or null if it could not be created.
     */
    protected XMLEngine m_xmlEngine;
    /**
     * This default is replaced by the book's options in the constructor.
     */
    private XMLOptions m_xmlOpt = new XMLOptions();
	/**
     * The DataRangeImpl.
     */
    protected final DataRange m_range;

    /**
     * Construct instance.
     */
    public XMLRangeAdapter( DataRange dataRange ) throws F1Exception
    {
    	// try initializing XML engine
        try
    	{
    		// check for availability of Java XML transformation and parsing libraries
            // by loading classes that use these APIs
            Class.forName( "javax.xml.transform.TransformerFactory" );
            Class.forName( "javax.xml.parsers.DocumentBuilderFactory" );
            Class engine = Class.forName( "com.f1j.data.handler.XMLEngine" );
            // Any failure other than a missing class leaves m_xmlEngine null, and construction
            // continues without an engine.
            m_xmlEngine = (XMLEngine)engine.newInstance();
    	}
    	catch (ClassNotFoundException e)
		{
    		// A missing JAXP or engine class makes construction fail with message code 58.
    		throwF1Exception((short) 58, e);
    	}
        catch (Throwable e)
        {
            assert dumpDebugInfo(e, "XMLRangeAdapter(" + dataRange + ")");
            m_xmlEngine = null;
        }
        m_range = dataRange;
        // Requires a non-null range whose sheet's book is a BookImpl. Both Transformer and this
        // class then share the book's options object.
        m_xmlOpt = ((BookImpl) m_range.getSheet().getBook()).getXMLOptions();
        // Messages of the transformation go to the book's message logger.
        setMessageLogger(((BookImpl) m_range.getSheet().getBook()).getMessageLogger());
    }
    
    // not to be invoked
    public Mutable newInstance( CopyInfo pCI )
    {
    	throw new UnsupportedOperationException();
    }
    
    //not to be invoked
    public void copy( Const src, CopyInfo pCI )
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Get the XML options of the book.
     */
    public XMLOptions getXMLOptions()
    {
        return m_xmlOpt;
    }
    
    /**
     * Create file to write result DRML XML doc.
     * @param dataRangeImpl
     * @return OutputStreamWriter or null if XMLOptions().isLogDRML() == false
     */
    protected OutputStreamWriter createLogFileWriter( DataRangeImpl dataRangeImpl )
    {
        OutputStreamWriter result = null;
        // Returns null when DRML logging is off or no XML engine exists.
        if( getXMLOptions().isLogDRML() && m_xmlEngine != null )
        {
            File dirPath = getXMLOptions().getXMLLogPath();
            try
            {
                // The log directory is created on demand. If it cannot be created, null is
                // returned.
                if( dirPath.exists() || dirPath.mkdirs() )
                {
                    // For a range "Sales" the file is drml_Sales.<time string>.xml in the log
                    // directory.
                    StringBuffer fileSpec = new StringBuffer("drml_");
                    fileSpec.append( dataRangeImpl.getName() );
                    fileSpec.append( '.' );
                    fileSpec.append( Files.createTimeString() );
                    fileSpec.append( ".xml" );
                    File file = new File( dirPath, fileSpec.toString() );
                    // The caller owns the returned writer and must close it.
                    result = new OutputStreamWriter( new FileOutputStream(file), "UTF-8" );
                    logMessage( new Message( (short) 1, file.getCanonicalPath() ) );
                }
            }
            catch( Exception e )
            {
                // If getCanonicalPath fails after the stream is opened, the open writer is still
                // returned.
                assert dumpDebugInfo( e, "createLogFileWriter(" + dataRangeImpl.getName() + ")");
                // anyway we can continue
            }
        }
        return result;
    }
}
