/*
 * Holds a license's file info beside a signature block and checks that the two match. The
 * constructor builds both parts. register maps them to an info child named by the subclass and to
 * a dsig:Signature child. TestSignature validates the signature first, then checks that its
 * Reference points at the info and carries a matching digest of it.
 */
package com.obvivio.common.license;

import com.obvivio.common.encryption.Base64Encode;
import com.obvivio.common.xml.datatype.XMLComplexType;
import com.obvivio.common.xml.datatype.XMLString;

import java.io.IOException;

public abstract class SystemLicense extends XMLComplexType
{
	public XMLString	m_xmlns;
	public LicenseFileInfo	m_info;
	public XMLSignature	m_signature;

    public static String AC_XML_LICENSE_DIGEST_ALGORITHM = new String("http://algorithms.obvivio.com/license/digest" );

    public static String AC_XID_PREFIX = new String("#" );
    public static String AC_XML_LICENSE_XMLID = new String("License" );

	public SystemLicense( BaseReleaseOptions options )
	{
		m_xmlns = new XMLString();
		// An override runs from this constructor, before any subclass field initializers have run.
		m_signature = createXMLSignature();
		m_info = new LicenseFileInfo( options );
	}

	protected abstract String GetInfoTagName();
	protected XMLSignature createXMLSignature()
	{
		return new XMLSignature();
	}

	protected void register()
	{
		registerAttribute( "xmlns", m_xmlns, 0 );
		registerChildElement( GetInfoTagName(), m_info, 0 );
		registerChildElement( "dsig:Signature", m_signature , 1 );
	}

	public LicenseInfo		GetLicenseInfo()
	{
		return m_info.GetLicenseInfo();
	}

	public void SetLicenseInfo( LicenseInfo lic )
	{
		set();
		m_info.SetLicenseInfo( lic );
		m_info.set();
	}

	public String GetSignedInfoAsString()
	{
		// Serializes the info element, not SignedInfo, in the whitespace-stripped,
		// attribute-sorted form that the digest covers.
		return XMLSignatureUtils.AppendElementAsString( m_info.getElement().getElement() );
	}

	public boolean	IsValidLicense( )
	{
		if ( TestSignature() == false )
			return false;
		return true;
	}

	public XMLSignature 	GetSignature()
	{
		return m_signature;
	}

	public String GetDigestValue()
	{
		return m_signature.GetSignedInfo().GetReference().GetDigestValue();
	}

	public boolean TestSignature( )
	{

		if ( !m_signature.TestSignature() )
			return false;

		// With an XMLID of License the URI must be #License, compared ignoring case, so #LICENSE
		// also passes.
		if ( !m_signature.GetSignedInfo().GetReference().GetURI().equalsIgnoreCase(
			AC_XID_PREFIX + m_info.GetXMLID() ) )
			return false;

        if( !m_signature.GetSignedInfo().GetReference().GetDigestMethod().GetAlgorithm().equalsIgnoreCase(
			AC_XML_LICENSE_DIGEST_ALGORITHM ))
            return false;

		try {
			// The Base64-decoded DigestValue must equal the decimal text of Digest over the
			// serialized info; an IOException from decoding fails the check.
			if( !new String(Base64Encode.decode(GetDigestValue() )).
				equalsIgnoreCase(Long.toString(XMLSignatureUtils.Digest(GetSignedInfoAsString())) ))
				return false;

		} catch ( IOException e )
		{
			return false;
		}

		return true;
	}

}
