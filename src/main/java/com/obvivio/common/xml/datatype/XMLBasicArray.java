package com.obvivio.common.xml.datatype;

import com.obvivio.common.localization.LocalizedException;
import com.obvivio.common.xml.schema.QName;

import org.w3c.dom.Node;

/**
 * An array whose items are all of one class, each in an element of one tag name.
 */
public class XMLBasicArray extends XMLElementArray
{
	private final String m_name;
	private final Class m_itemClass;
	private final QName m_itemTagName;

	/**
	 * @param name the array's element name
	 * @param itemClass the class of the items; it needs a public constructor without arguments
	 * @param itemTagName the element name of each item
	 */
	public XMLBasicArray( String name, Class itemClass, QName itemTagName )
	{
		m_name = name;
		m_itemClass = itemClass;
		m_itemTagName = itemTagName;
	}

	void read( Node node ) throws LocalizedException
	{
		m_items.clear();
		for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if ( child.getNodeType() == Node.ELEMENT_NODE
					&& XMLComplexType.localPart( child.getNodeName() ).equals( m_itemTagName.getLocalPart() ) )
			{
				XMLDataType item;
				try
				{
					item = (XMLDataType) m_itemClass.getDeclaredConstructor().newInstance();
				}
				catch ( ReflectiveOperationException e )
				{
					throw new LocalizedException( "Cannot create " + m_itemClass.getName(), e, null );
				}
				item.read( child );
				m_items.add( item );
			}
		}
		set();
	}

	public String getTypeName() { return m_name; }
}
