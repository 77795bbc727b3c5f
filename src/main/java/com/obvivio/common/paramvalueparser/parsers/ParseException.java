package com.obvivio.common.paramvalueparser.parsers;

/**
 * A parameter value that does not parse as its type.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException( String message )
	{
		super( message );
	}
}
