package com.f1j.xml;

import com.f1j.util.F1Exception;

/**
 * Builds a document an element at a time. The attributes of an element are added before its
 * value or children.
 */
public interface XMLMaker
{
	void start() throws F1Exception;

	void startElement(String name) throws F1Exception;

	void addElementAttribute(String key, String value) throws F1Exception;

	void addElementValue(String value) throws F1Exception;

	void endElement() throws F1Exception;

	/**
	 * Ends the elements still open and finishes the document.
	 */
	void close() throws F1Exception;
}
