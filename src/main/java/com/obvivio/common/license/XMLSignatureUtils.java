/*
 * Turns a DOM element into a canonical string and hashes strings for the license checks. Digest
 * and Signature both delegate to Hash, which returns Crypt.CompressPassword of the string, so they
 * yield the same long for the same input.
 */
package com.obvivio.common.license;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLSignatureUtils 
{
	public static long Hash( String s ) 
	{
		long p = Crypt.CompressPassword( s );

		return p;
	}

	public static long Digest( String s )
	{
		return Hash( s );
	}

	public static long Signature( String s )
	{
		return Hash( s );
	}

	/**
	 * Drops every whitespace character, including those inside words: a b followed by a newline
	 * becomes ab.
	 */
	public static String Normalize( String s )
	{
		StringBuffer buff = new StringBuffer();
		for ( int count = 0; count < s.length(); count ++ )
		{
			if ( Character.isWhitespace( s.charAt(count)) == false )
			{
				 buff.append( s.charAt( count ) );
				}
			}

		return buff.toString();
	}

	private static Element CastAsElement( org.w3c.dom.Node child )
	{
		if ( child instanceof Element )
			return (Element)child;
		return null;
	}

	/**
	 * Writes the open tag, the sorted attributes, then text and element children in document
	 * order. Comments and other node kinds are skipped, and a null element gives an empty string.
	 */
	public static String 	AppendElementAsString( Element s )
	{
		if ( s == null )
			return new String( "" );

		StringBuffer	text = new StringBuffer();
	
				text.append( "<" + Normalize( s.getTagName() ));
				// Whole name="value" strings are sorted, so b="1" and a="2" come out as a="2"
				// b="1".
				SortedSet attrs = new TreeSet();

				// Collect attributes, kept sorted for a stable order
				NamedNodeMap nnm = s.getAttributes();
				for ( int count = 0; count < nnm.getLength(); count ++ )
				{
					Node node = nnm.item(count);
					StringBuffer buff = new StringBuffer();
					buff.append( Normalize(node.getNodeName()) );
					buff.append( "=\"" + Normalize(node.getNodeValue()) + "\"");
					attrs.add( buff.toString() );
				}

				// Sorted attributes
				Iterator itr = attrs.iterator();
				while ( itr.hasNext() )
				{
					String str = ( String ) itr.next();
					text.append( " " + str );
				}

				text.append(">");

				// Element Children And Text
				Node stage = s.getFirstChild();
				while ( stage != null )
				{
					switch (stage.getNodeType())
					{
						case Node.TEXT_NODE : 
							// Whitespace-only text such as indentation normalizes to nothing, so
							// reformatting the XML does not change the result.
							text.append(Normalize(stage.getNodeValue()));
							break;

						case Node.ELEMENT_NODE :
							text.append( AppendElementAsString( CastAsElement( stage )));
							break;
					}

					stage = stage.getNextSibling();
				}

				// Child Closure
				text.append( "</" + Normalize( s.getTagName() ) + ">" );

		return text.toString();
	}
	
}
