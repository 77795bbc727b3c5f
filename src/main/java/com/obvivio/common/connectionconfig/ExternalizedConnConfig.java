package com.obvivio.common.connectionconfig;

import com.obvivio.common.localization.LocalizedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Connection properties kept outside the documents that use them, read from a connection
 * configuration file:
 * <pre>
 * &lt;ConnectionConfiguration&gt;
 *   &lt;Connection name="ESSDataSource.Sales"&gt;
 *     &lt;Property name="DataSource" value="Sales"/&gt;
 *     &lt;Property name="Url" value="jdbc:..."/&gt;
 *   &lt;/Connection&gt;
 * &lt;/ConnectionConfiguration&gt;
 * </pre>
 * A property without a value attribute has a null value.
 */
public class ExternalizedConnConfig
{
	/** The connections by name, in file order, each a map of its properties. */
	private final Map<String, Map<String, String>> m_connections = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Reads the connections of a configuration file, in addition to those already read.
	 */
	public void readConnectionConfiguration( String path ) throws IOException, LocalizedException
	{
		InputStream stream = new FileInputStream( path );
		try
		{
			readConnectionConfiguration( path, stream );
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Reads the connections of a configuration stream. The stream is not closed.
	 *
	 * @param filename the name of the configuration, used in messages
	 */
	public void readConnectionConfiguration( String filename, InputStream stream ) throws IOException, LocalizedException
	{
		Element root;
		try
		{
			InputSource source = new InputSource( stream );
			source.setSystemId( filename );
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( source ).getDocumentElement();
		}
		catch ( SAXException e )
		{
			throw new LocalizedException( "Invalid connection configuration {0}", e, new String[] { filename } );
		}
		catch ( ParserConfigurationException e )
		{
			throw new LocalizedException( "No XML parser", e, null );
		}
		if ( !"ConnectionConfiguration".equals( root.getTagName() ) )
			throw new LocalizedException( "Invalid connection configuration " + filename );

		for ( Node conn = root.getFirstChild(); conn != null; conn = conn.getNextSibling() )
		{
			if ( conn.getNodeType() != Node.ELEMENT_NODE || !"Connection".equals( conn.getNodeName() ) )
				continue;
			Map<String, String> props = new LinkedHashMap<String, String>();
			for ( Node prop = conn.getFirstChild(); prop != null; prop = prop.getNextSibling() )
			{
				if ( prop.getNodeType() == Node.ELEMENT_NODE && "Property".equals( prop.getNodeName() ) )
				{
					Element element = (Element) prop;
					props.put( element.getAttribute( "name" ),
							element.hasAttribute( "value" ) ? element.getAttribute( "value" ) : null );
				}
			}
			m_connections.put( ( (Element) conn ).getAttribute( "name" ), props );
		}
	}

	/**
	 * @return the property maps of the connections whose names begin with the prefix, in file
	 *         order
	 */
	public List<Map> getExternalizedConnMapListByPrefix( String prefix )
	{
		List<Map> list = new ArrayList<Map>();
		for ( Map.Entry<String, Map<String, String>> entry : m_connections.entrySet() )
		{
			if ( entry.getKey().startsWith( prefix ) )
				list.add( entry.getValue() );
		}
		return list;
	}
}
