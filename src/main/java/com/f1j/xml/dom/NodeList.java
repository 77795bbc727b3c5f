package com.f1j.xml.dom;

/**
 * The children of a node, in document order.
 */
public interface NodeList
{
	int getLength();

	/**
	 * @return the node at index, or null past the end.
	 */
	Node item(int index);
}
