package com.obvivio.transientstore;

/**
 * Thrown when the transient store cannot be set up as configured.
 */
public class TransientConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransientConfigurationException(String message)
	{
		super(message);
	}
}
