package com.obvivio.common.xml.datatype;

import com.obvivio.common.localization.LocalizedException;

import org.w3c.dom.Node;

/**
 * Base of the XML data types: a value bound to an attribute or an element of an XML document.
 * A value counts as set once it has been read from the document or marked with set().
 */
public abstract class XMLDataType
{
	private boolean m_isSet;

	/**
	 * Marks the value as present.
	 */
	public void set()
	{
		m_isSet = true;
	}

	public boolean isSet()
	{
		return m_isSet;
	}

	/**
	 * @return the schema type name of the value
	 */
	public abstract String getTypeName();

	/**
	 * Reads the value from the attribute or element it is bound to and marks it as set.
	 *
	 * @throws LocalizedException if the node does not hold a valid value
	 */
	abstract void read( Node node ) throws LocalizedException;
}
