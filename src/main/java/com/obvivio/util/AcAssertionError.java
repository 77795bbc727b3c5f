package com.obvivio.util;

/**
 * The assertion error that Debug raises when a verified condition fails.
 */
public class AcAssertionError extends AssertionError
{
	public AcAssertionError( String message )
	{
		super( message );
	}
}
