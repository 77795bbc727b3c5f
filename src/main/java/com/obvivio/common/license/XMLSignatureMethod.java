/*
 * Maps a SignatureMethod element holding one Algorithm attribute; XMLSignature.TestSignature fails
 * unless this value equals AC_XML_SIGNATURE_ALGORITHM, ignoring case, before any signature value
 * is compared.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLString;

public class XMLSignatureMethod extends XMLComplexType
{
	public XMLString m_algorithm;

	public XMLSignatureMethod( ) 	
	{
		m_algorithm = new XMLString();
	}
	
	protected void register()
	{
		registerAttribute( "Algorithm", m_algorithm, 0 );
	}
	
	public void SetAlgorithm( String algorithm )
	{
		set();
		m_algorithm.setValueAsString(algorithm);
		m_algorithm.set();
	}

	public String GetAlgorithm( )
	{
		return m_algorithm.getValue();
	}
	
	public String getTypeName()	{ return "SignatureMethod"; }

}
