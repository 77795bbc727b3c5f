package com.f1j.util.xml;

/**
 * Thrown when the class named for an XML reader or writer factory cannot be made.
 */
public class FactoryConfigurationError extends Error
{
	/**
	 * Constructs the error for the given cause.
	 */
	public FactoryConfigurationError(Throwable cause)
	{
		super(cause);
	}
}
