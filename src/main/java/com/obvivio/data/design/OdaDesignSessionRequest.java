/*
 * Bundles a locale, public and private connection properties, an optional external design state
 * and an optional data stream definition, and writes them as a new DesignSessionRequest XML
 * document.
 */
package com.obvivio.data.design;

import com.obvivio.util.Debug;
import com.f1j.xml.Helper;

import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class OdaDesignSessionRequest
{
	private Properties m_publicConnProps;
	private Properties m_privateConnProps;
	private ExternalDesignState m_extDesignState;
	private DataStreamDefinition m_dataStreamDef;
	private String m_locale;
	
	public OdaDesignSessionRequest( String locale, Properties pubprops, Properties privprops, ExternalDesignState xds, DataStreamDefinition dsd )
	{
		// The property sets are cloned, so later changes by the caller do not alter the request; a
		// null property argument throws a NullPointerException here.
		m_publicConnProps = (Properties)pubprops.clone();
		m_privateConnProps = (Properties)privprops.clone();
		m_extDesignState = xds;
		m_dataStreamDef = dsd;
		m_locale = locale;
	}
	
	public org.w3c.dom.Document toXml()
	{
		Document doc = null;
		try
		{
			doc = new Document( Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument() );			
		}
		catch ( ParserConfigurationException pce )
		{
			Debug.logException( pce );
		}
		Element root = doc.createElement( "DesignSessionRequest" );
		doc.appendChild( root );
		root.appendChild( doc.createElement( "SessionLocale", m_locale ) );
		if ( m_extDesignState != null )
			root.appendChild( m_extDesignState.toXml( doc ) );
		// Empty property sets are left out instead of being written as empty elements.
		if ( !m_publicConnProps.isEmpty() )
			root.appendChild( doc.createElement( "PublicConnectionProperties", m_publicConnProps ) );
		if ( !m_privateConnProps.isEmpty() )
			root.appendChild( doc.createElement( "PrivateConnectionProperties", m_privateConnProps ) );
		if ( m_dataStreamDef != null )
			root.appendChild( m_dataStreamDef.toXml( doc ) );
		return doc;
	}
	
	public DataStreamDefinition getDataStreamDefinition()
	{
		return m_dataStreamDef;
	}	
}
