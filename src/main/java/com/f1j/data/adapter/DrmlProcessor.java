package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.XML2DataRange;
import com.f1j.data.XMLOptions;
import com.f1j.data.query.DomListener;
import com.f1j.data.query.DomSource;
import com.f1j.data.query.TextListener;
import com.f1j.data.query.TextSource;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.xml.XML2ReportRange;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.Message;
import com.f1j.xml.Helper;

import java.io.CharArrayReader;
import java.io.OutputStreamWriter;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes the DRML of a data range into the range. The DRML comes as text, which is parsed
 * first, or as a DOM, from the query itself or from the range's XSLT transformation.
 *
 */
public class DrmlProcessor extends XMLRangeAdapter
{
    /**
     * Text source listener.
     */
    private TextListener m_textListener = null;

    /**
     * Dom source listener.
     */
    private DomListener m_domListener = null;

    /**
     * Create DrmlProcessor class.
     */
    public DrmlProcessor( DataRange dataRange ) throws F1Exception
    {
        super( dataRange );
    }

    /**
     * Get listener for TextSource.
     */
    public TextListener getTextListener()
    {
        if( m_textListener == null )
        {
            m_textListener = new DrmlTextListener();
        }
        return m_textListener;
    }

    /**
     * Get listener for DomSource.
     */
    public DomListener getDomListener()
    {
        if( m_domListener == null )
        {
            m_domListener = new DrmlDomListener();
        }
        return m_domListener;
    }

    /**
     * TextSource listener.
     */
    private class DrmlTextListener implements TextListener
    {
        public void onText( TextSource pTextSource ) throws F1Exception
        {
            DrmlProcessor.this.onText( pTextSource );
        }
    }

    /**
     * DomSource listener.
     */
    private class DrmlDomListener implements DomListener
    {
        public void onDom( DomSource pDomSource )
        {
            DrmlProcessor.this.onDom( pDomSource );
        }
    }

    /**
     * Parses the text as DRML, validating it where the options ask for it, and writes it into
     * the range. Validation errors are logged with their lines, and the document is still
     * written.
     */
    private void onText( TextSource pTextSource ) throws F1Exception
    {
        if( m_xmlEngine == null )
        {
            throwF1Exception( (short) 58 );
        }
        Document drml = null;
        try
        {
            logMessage( new Message( (short) 0, m_range.getName() ) );
            char[] chars = pTextSource.getChars();
            drml = m_xmlEngine.parseToDoc( this, getXMLOptions(), null, new CharArrayReader( chars ), true );
            if( m_xmlEngine.haveErrors() )
            {
                m_xmlEngine.reportErrors( null, new CharArrayReader( chars ) );
            }
        }
        catch (Exception e)
        {
            assert dumpDebugInfo(e, "onText(" + pTextSource + ")");
            throw (e instanceof F1Exception) ? (F1Exception)e : new F1Exception(e);
        }
        process( drml );
    }

    /**
     * Writes the DOM of the given source into the range. A failure is only dumped, as the DOM
     * listener cannot throw.
     */
    private void onDom( DomSource pDomSource )
    {
        try
        {
            process( pDomSource.getDom() );
        }
        catch (F1Exception e)
        {
            assert dumpDebugInfo(e, "onDom(" + pDomSource + ")");
        }
    }

    /**
     * A range element of version 1000 is report DRML, with its groups, styles and conditionals;
     * any other is plain DRML. With DRML logging on, the document is written to the log always,
     * or only when writing it into the range fails.
     */
    private void process( Document pDrml ) throws F1Exception
    {
        XMLOptions options = getXMLOptions();
        if( options.isLogDRML() && options.isDRMLLogAlways() )
        {
            writeLog( pDrml );
        }

        String version = pDrml.getDocumentElement().getAttribute( ReportRange.DRML_RANGE_ATTR_VERSION );
        XML2DataRange builder = version.equals( ReportRange.DRML_RANGE_ATTR_VERSION_1000 )
            ? new XML2ReportRange()
            : new XML2DataRange();
        Array ranges = new Array( DataRangeImpl.class );
        ranges.add( m_range );
        try
        {
            builder.refresh( pDrml, ranges );
        }
        catch (F1Exception | RuntimeException e)
        {
            if( options.isLogDRML() && !options.isDRMLLogAlways() )
            {
                writeLog( pDrml );
            }
            throw e;
        }
    }

    /**
     * Writes the document, laid out a tag to a line, to a new log file of the range. A failure
     * to write is only dumped.
     */
    private void writeLog( Document pDrml )
    {
        OutputStreamWriter writer = createLogFileWriter( (DataRangeImpl)m_range );
        if( writer != null )
        {
            try
            {
                CharArrayWriterExt buf = new CharArrayWriterExt();
                Helper.getTransformerFactory().newTransformer().transform( new DOMSource( pDrml ), new StreamResult( buf ) );
                writer.write( buf.toPrettyByteArray() );
                writer.close();
                buf.close();
            }
            catch (Exception e)
            {
                assert dumpDebugInfo(e, "writeLog(" + m_range.getName() + ")");
            }
        }
    }
}
