/*
 * Holds an ordered list of input parameter definitions and converts it to and from an
 * InputParameters XML element, reading each child as a parameter, not a field.
 */
package com.obvivio.data.design;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public class InputParameters extends LinkedList
{
	InputParameters(){}
	InputParameters( Element xml )
	{
		fromXml( xml );
	}
	public DocumentFragment toXml( org.w3c.dom.Document pubdoc )
	{
		DocumentFragment retval = pubdoc.createDocumentFragment();
		Element root = pubdoc.createElement( "InputParameters" );
		retval.appendChild( root );
		for ( Iterator i = iterator(); i.hasNext(); )
		{
			root.appendChild( ((InputParameter)i.next()).toXml( pubdoc ) );
		}
		return retval;
	}
	public void fromXml( Element xml )
	{
		// Clearing first means a repeated call replaces the list rather than appending to it; a
		// null element leaves the list empty.
		clear();
		if ( xml != null )
		{
			XPathEvaluator xpe = new XPathEvaluator( xml );
			for ( Iterator i = xpe.evalNodeIterator( "InputParameterDefinition" ); i.hasNext(); )
			{
				add( new InputParameter( (Element)i.next() ) );
			}
		}
	}
}
