package com.obvivio.common.xml.datatype;

import com.obvivio.common.localization.LocalizedException;
import com.obvivio.common.xml.schema.QName;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML document bound to a root object. Reading a document fills the root object in place.
 */
public abstract class XMLDocument
{
	private Document m_document;

	/**
	 * @return the object the root element is read into
	 */
	protected abstract XMLDataType createRootObj();

	/**
	 * @return the tag name the root element must have
	 */
	protected abstract QName getRootElementTagName();

	/**
	 * Reads the document from a file.
	 *
	 * @param fileName the file to read
	 * @param encoding the file's character encoding
	 * @throws LocalizedException if the file cannot be read or does not hold a valid document
	 */
	public void readFromUnicodeFile( String fileName, String encoding ) throws LocalizedException
	{
		InputStream stream;
		try
		{
			stream = new FileInputStream( fileName );
		}
		catch ( IOException e )
		{
			throw new LocalizedException( "Cannot open " + fileName, e, null );
		}
		try
		{
			readFromUnicodeStream( stream, fileName, encoding );
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch ( IOException e )
			{
				// the document has been read
			}
		}
	}

	/**
	 * Reads the document from a stream. The stream is not closed.
	 *
	 * @param stream the document's bytes
	 * @param name the name of the document, used in messages
	 * @param encoding the stream's character encoding
	 * @throws LocalizedException if the stream cannot be read or does not hold a valid document
	 */
	public void readFromUnicodeStream( InputStream stream, String name, String encoding ) throws LocalizedException
	{
		Document document;
		try
		{
			InputSource source = new InputSource( new InputStreamReader( stream, encoding ) );
			source.setSystemId( name );
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( source );
		}
		catch ( IOException e )
		{
			throw new LocalizedException( "Cannot read " + name, e, null );
		}
		catch ( SAXException e )
		{
			throw new LocalizedException( "Invalid XML in " + name, e, null );
		}
		catch ( ParserConfigurationException e )
		{
			throw new LocalizedException( "No XML parser", e, null );
		}

		Element root = document.getDocumentElement();
		if ( !XMLComplexType.localPart( root.getTagName() ).equals( getRootElementTagName().getLocalPart() ) )
			throw new LocalizedException( "Unexpected root element " + root.getTagName() + " in " + name );
		createRootObj().read( root );
		m_document = document;
	}

	/**
	 * @return the document last read, as XML text
	 */
	public String toString()
	{
		if ( m_document == null )
			return super.toString();
		try
		{
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform( new DOMSource( m_document ), new StreamResult( writer ) );
			return writer.toString();
		}
		catch ( TransformerException e )
		{
			return super.toString();
		}
	}
}
