package com.obvivio.data.oda;

/**
 * This class is an abstraction over both Oda 1.x exceptions and Oda 3.x
 * exceptions. In order to handle both kinds as an abstract hierarchy, the
 * base class of the hierarchy (OdaException) is defined in the common
 * codebase, and each implementation provides a wrapper for the relevant
 * kind of exception.
 *
 * @see com.obvivio.data.oda1.Oda1ExceptionWrapper
 */
public abstract class OdaException extends Exception
{
}
