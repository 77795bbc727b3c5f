/*
 * Maps a signature element with a SignedInfo child and a SignatureValue child, and verifies one
 * against the other. TestSignature first requires the SignatureMethod algorithm to equal
 * AC_XML_SIGNATURE_ALGORITHM, ignoring case. It then recomputes XMLSignatureUtils.Signature over
 * the serialized SignedInfo and compares the result with the decoded SignatureValue.
 */
package com.obvivio.common.license;

import com.obvivio.common.encryption.Base64Encode;
import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLString;

import java.io.IOException;

public class XMLSignature extends XMLComplexType
{
	public XMLSignedInfo	m_signedInfo;
	public XMLString		m_signatureValue;

	/**
	 * These are instance fields rather than statics, so each signature object holds its own copies
	 * of these strings.
	 */
	public String AC_XML_SIGNATURE_ALGORITHM = new String("http://algorithms.obvivio.com/license/signature");

    public String AC_XML_NAMESPACE = new String("http://www.w3.org/2000/09/xmldsig#");
	public String AC_XML_SIGNATURE_SIGNEDINFO = new String("SignedInfo");

	public XMLString		m_xmlns;
	public XMLString		m_xmlns_dsig;

	public XMLSignature( ) 	
	{
		m_signedInfo = new XMLSignedInfo();
		m_signatureValue = new XMLString();
		m_xmlns = new XMLString();
		m_xmlns_dsig = new XMLString();
	}
	
	protected void register()
	{
		registerAttribute( "xmlns", m_xmlns, 0 );
		registerAttribute( "xmlns:dsig", m_xmlns_dsig, 0 );
		registerChildElement( "SignedInfo", m_signedInfo, 0 );
		registerChildElement( "SignatureValue", m_signatureValue, 0 );
	}
	
	public XMLSignedInfo  GetSignedInfo()
	{
		return m_signedInfo;
	}

	public boolean TestSignature()
	{
		if ( ! m_signedInfo.GetSignatureMethod().GetAlgorithm().equalsIgnoreCase(AC_XML_SIGNATURE_ALGORITHM ))
			return false;

		try {
			// The match is case-sensitive: if Signature returns 12345, the decoded value must be
			// exactly the text 12345; an IOException from decoding also fails.
			if( !new String(Base64Encode.decode( GetSignatureValue())).
					equals(Long.toString(XMLSignatureUtils.Signature(GetSignedInfoAsString() ))) )
					return false;
		} catch ( IOException e )
		{
			return false;
		}

		return true;
	}

	/**
	 * The string covers SignedInfo including its Reference and DigestValue, so the digest is bound
	 * into what the signature checks.
	 */
	public String GetSignedInfoAsString()
	{
		return XMLSignatureUtils.AppendElementAsString( m_signedInfo.getElement().getElement() );
	}

	public void SetSignatureValue ( String signatureValue )
	{
		set();
		m_signatureValue.setValueAsString( signatureValue );
		m_signatureValue.set();
	}

	public String GetSignatureValue()
	{
		return m_signatureValue.getValue();
	}

	public String getTypeName()	{ return "Signature"; }


}
