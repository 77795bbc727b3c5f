package com.obvivio.common.xml.datatype;

import com.obvivio.common.localization.LocalizedException;

import org.w3c.dom.Node;

/**
 * A simple value, held in an attribute or in the text of an element.
 */
public abstract class XMLBasicType extends XMLDataType
{
	/**
	 * Stores the value parsed from its XML text. It does not mark the value as set.
	 *
	 * @throws IllegalArgumentException if the text is not a valid value
	 */
	public abstract void setValueAsString( String value );

	/**
	 * @return the value as XML text, or null if there is none
	 */
	public abstract String getValueAsString();

	void read( Node node ) throws LocalizedException
	{
		String text = node.getNodeType() == Node.ATTRIBUTE_NODE ? node.getNodeValue() : node.getTextContent();
		try
		{
			setValueAsString( text );
		}
		catch ( IllegalArgumentException e )
		{
			throw new LocalizedException( "Invalid " + getTypeName() + " value \"" + text + "\" in " + node.getNodeName() );
		}
		set();
	}

	public String toString()
	{
		return getValueAsString();
	}
}
