package com.obvivio.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Iterator;

/**
 * DOM helpers.
 */
public class Xml
{
	/**
	 * Appends to parent one child element named name for each item of the iterator, holding the
	 * item's text.
	 */
	public static void appendListToElement( Element parent, String name, Iterator items )
	{
		Document document = parent.getOwnerDocument( );
		while( items.hasNext( ) )
		{
			Element child = document.createElement( name );
			child.appendChild( document.createTextNode( String.valueOf( items.next( ) ) ) );
			parent.appendChild( child );
		}
	}
}
