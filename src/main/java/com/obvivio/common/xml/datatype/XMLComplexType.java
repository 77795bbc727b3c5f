package com.obvivio.common.xml.datatype;

import com.obvivio.common.localization.LocalizedException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A value held in an element, made of attributes and child elements. Subclasses name them in
 * register(), each with its occurrence: 0 for a required one, 1 for an optional one. A missing
 * optional member stays unset. Attributes are matched by their full name. Element names may carry
 * a prefix, such as dsig:Signature; they are matched by the part after the prefix.
 */
public abstract class XMLComplexType extends XMLDataType
{
	private static class Member
	{
		final String m_name;
		final XMLDataType m_type;
		final int m_occurrence;

		Member( String name, XMLDataType type, int occurrence )
		{
			m_name = name;
			m_type = type;
			m_occurrence = occurrence;
		}
	}

	private final List<Member> m_attributes = new ArrayList<Member>();
	private final List<Member> m_children = new ArrayList<Member>();
	private boolean m_registered;
	private XMLElement m_element;

	/**
	 * Registers the attributes and child elements of the type. It runs once, before the first
	 * read.
	 */
	protected abstract void register();

	protected void registerAttribute( String name, XMLDataType type, int occurrence )
	{
		m_attributes.add( new Member( name, type, occurrence ) );
	}

	protected void registerChildElement( String name, XMLDataType type, int occurrence )
	{
		m_children.add( new Member( name, type, occurrence ) );
	}

	/**
	 * An array is a child element holding the array's items.
	 */
	protected void registerArray( String name, XMLElementArray array, int occurrence )
	{
		m_children.add( new Member( name, array, occurrence ) );
	}

	/**
	 * @return the element this value was read from, or null if it was not read
	 */
	public XMLElement getElement()
	{
		return m_element;
	}

	void read( Node node ) throws LocalizedException
	{
		if ( !m_registered )
		{
			register();
			m_registered = true;
		}
		Element element = (Element) node;
		m_element = new XMLElement( element );

		for ( Member member : m_attributes )
		{
			Attr attr = element.getAttributeNode( member.m_name );
			if ( attr != null )
				member.m_type.read( attr );
			else if ( member.m_occurrence == 0 )
				throw new LocalizedException( "Missing attribute " + member.m_name + " in " + element.getTagName() );
		}
		for ( Member member : m_children )
		{
			Element child = findChild( element, member.m_name );
			if ( child != null )
				member.m_type.read( child );
			else if ( member.m_occurrence == 0 )
				throw new LocalizedException( "Missing element " + member.m_name + " in " + element.getTagName() );
		}
		set();
	}

	static String localPart( String name )
	{
		return name.substring( name.indexOf( ':' ) + 1 );
	}

	/**
	 * @return the first child element of the name, or null if there is none
	 */
	static Element findChild( Element element, String name )
	{
		for ( Node child = element.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if ( child.getNodeType() == Node.ELEMENT_NODE && localPart( child.getNodeName() ).equals( localPart( name ) ) )
				return (Element) child;
		}
		return null;
	}
}
