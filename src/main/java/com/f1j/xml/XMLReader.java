package com.f1j.xml;

import com.f1j.util.F1Exception;

/**
 * Receives a document as it is parsed: each element with its attributes and text, then its end.
 */
public interface XMLReader
{
	void start() throws F1Exception;

	void element(String name) throws F1Exception;

	void elementAttribute(String key, String value) throws F1Exception;

	/**
	 * Text of the current element, which may come in several pieces.
	 */
	void elementText(String value) throws F1Exception;

	void endElement() throws F1Exception;

	void close() throws F1Exception;
}
