/*
 * Maps the SignedInfo element with SignatureMethod and Reference children; XMLSignature serializes
 * this whole element and checks its SignatureValue against it, so both children are covered by the
 * signature.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLComplexType;

public class XMLSignedInfo extends XMLComplexType
{
	public XMLSignatureMethod	m_signatureMethod;
	public XMLReference	m_reference;

	public XMLSignedInfo( ) 	
	{
		m_signatureMethod = new XMLSignatureMethod();
		m_reference = new XMLReference();
	}
	
	protected void register()
	{
		registerChildElement( "SignatureMethod", m_signatureMethod, 0 );
		registerChildElement( "Reference", m_reference, 0 );
	}
	
	public XMLSignatureMethod GetSignatureMethod( )
	{
		return m_signatureMethod;
	}

	public XMLReference GetReference()
	{
		return m_reference;
	}
	
	public String getTypeName()	{ return "SignedInfo"; }

}
