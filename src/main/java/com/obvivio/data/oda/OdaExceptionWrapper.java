package com.obvivio.data.oda;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is a convenience base class that can be used by classes that need
 * to wrap an Oda 1.x or Oda 3.x exception to be represented as an OdaException.
 * SubClasses are responsible for implementing this abstract class based on
 * the type of the exception being used (see the subclasses for details).
 * This class effectively acts as a Proxy for the underlying exception and as
 * such, overrides the superclass's default implementation of most
 * methods
 *
 */
public abstract class OdaExceptionWrapper extends OdaException
{
	//the wrapped exception instance
	private final Exception m_ex;

	/**
	 * Constructor for this class. It takes a reference to the exception
	 * that this class is wrapping as a parameter
	 */
	public OdaExceptionWrapper(Exception p_ex)
	{
		// The argument is not null-checked. Every method below dereferences it, so a null only
		// fails when one of them is called.
		m_ex = p_ex;
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public Throwable getCause()
	{
		return m_ex.getCause();
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public String getLocalizedMessage()
	{
		return m_ex.getLocalizedMessage();
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public String getMessage()
	{
		return m_ex.getMessage();
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public StackTraceElement[] getStackTrace()
	{
		// Stack trace reads and writes go to the wrapped exception, so the trace shows where the
		// original was thrown, not where this wrapper was created.
		return m_ex.getStackTrace();
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public synchronized Throwable initCause(Throwable p_cause)
	{
		// The cause is set on the wrapped exception, not on this wrapper, and getCause reads it
		// back from there.
		return m_ex.initCause(p_cause);
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public void printStackTrace()
	{
		m_ex.printStackTrace();
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public void printStackTrace(PrintStream p_s)
	{
		m_ex.printStackTrace(p_s);
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public void printStackTrace(PrintWriter p_s)
	{
		m_ex.printStackTrace(p_s);
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public void setStackTrace(StackTraceElement[] p_stackTrace)
	{
		m_ex.setStackTrace(p_stackTrace);
	}

	/**
	 * This method delegates to the wrapped Exception's implementation of
	 * this method
	 */
	@Override
	public String toString()
	{
		// Throwable.toString prints the wrapped exception's class name, so the wrapper's own class
		// does not appear.
		return m_ex.toString();
	}
}
