package com.obvivio.oda;

/**
 * The exception an Oda 1.x driver throws.
 */
public class OdaException extends Exception
{
	public OdaException()
	{
	}

	public OdaException(String message)
	{
		super(message);
	}

	public OdaException(Throwable cause)
	{
		super(cause);
	}
}
