package com.f1j.io.ole;

import java.io.IOException;

/**
 * An open storage or stream of a compound document. The open elements under one container form a
 * singly linked list through their next-sibling links.
 */
interface Element
{
	Element getNextSibling();

	/**
	 * @return the previous next sibling
	 */
	Element setNextSibling(Element sibling);

	/**
	 * @return the directory entry id of the element
	 */
	int getSid();

	/**
	 * Writes the element's data and directory entry to the document.
	 */
	void _flush() throws IOException;
}
