package com.obvivio.common.xml.schema;

/**
 * The name of an XML element or attribute, as the data types register and look them up.
 */
public class QName extends javax.xml.namespace.QName
{
	private static final long serialVersionUID = 1L;

	public QName( String localPart )
	{
		super( localPart );
	}
}
