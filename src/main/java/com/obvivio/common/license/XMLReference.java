/*
 * Maps the Reference element inside SignedInfo, with a DigestMethod child, a DigestValue child and
 * a URI attribute. SystemLicense.TestSignature reads all three. It requires the URI to name the
 * info element and the decoded digest value to match a digest recomputed from that element.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLString;

public class XMLReference extends XMLComplexType
{
	public XMLDigestMethod	m_digestMethod;
	public XMLString	m_digestValue;
	public XMLString	m_URI;

	public XMLReference( ) 	
	{
		m_digestMethod = new XMLDigestMethod();
		m_digestValue = new XMLString();
		m_URI = new XMLString();

	}
	
	protected void register()
	{
		registerChildElement( "DigestMethod",m_digestMethod, 0 );
		registerChildElement( "DigestValue",m_digestValue, 0 );
		registerAttribute( "URI",m_URI, 0 );

	}
	
	public void SetURI( String uri )
	{
		set();
		m_URI.setValueAsString(uri);
		m_URI.set();
	}
	
	public String GetURI()
	{
		return m_URI.getValue();
	}
	
	public XMLDigestMethod GetDigestMethod( )
	{
		return m_digestMethod;
	}

	/**
	 * Because DigestValue lives inside SignedInfo, changing it also changes the string that the
	 * signature value is checked against.
	 */
	public void SetDigestValue ( String digestValue )
	{
		set();
		m_digestValue.setValueAsString( digestValue );
		m_digestValue.set();
	}

	public String GetDigestValue()
	{
		return m_digestValue.getValueAsString();
	}

	public String getTypeName()	{ return "Reference"; }

}
