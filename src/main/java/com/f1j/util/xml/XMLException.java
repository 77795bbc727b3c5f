package com.f1j.util.xml;

/**
 * Thrown when an XML document cannot be read or written. It wraps the exception of the XML
 * engine underneath.
 */
public class XMLException extends Exception
{
	/**
	 * Constructs the exception for the given cause.
	 */
	public XMLException(Throwable cause)
	{
		super(cause);
	}
}
