package com.f1j.xml.dom;

/**
 * A document: the root of a tree and the factory of its nodes.
 */
public interface Document extends Node
{
	Element createElement(String tagName);

	Text createTextNode(String data);

	/**
	 * @return the root element, or null if there is none yet.
	 */
	Element getDocumentElement();

	/**
	 * Copies a node of another document into this one, with its descendants if deep.
	 */
	Node importNode(Node node, boolean deep);
}
