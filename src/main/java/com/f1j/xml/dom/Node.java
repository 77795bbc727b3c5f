package com.f1j.xml.dom;

/**
 * A node of a document tree.
 */
public interface Node
{
	String getNodeName();

	/**
	 * @return whether the node is an element.
	 */
	boolean isTypeElement();

	/**
	 * @return the text of a text node, or null for an element or document.
	 */
	String getNodeValue();

	NodeList getChildNodes();

	/**
	 * @return the first child, or null.
	 */
	Node getFirstChild();

	/**
	 * Appends child, which must belong to this node's document, as the last child.
	 *
	 * @return child
	 */
	Node appendChild(Node child);

	/**
	 * @return the value of the named attribute of an element, or "" if there is none.
	 */
	String getAttribute(String name);
}
