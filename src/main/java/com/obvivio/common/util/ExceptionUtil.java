package com.obvivio.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtil
{
	/**
	 * @return the exception with its stack trace and the chain of its causes, as a log entry
	 */
	public static String encapsulatedExceptionString( Throwable t )
	{
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter( writer );
		t.printStackTrace( printer );
		printer.flush();
		return writer.toString();
	}
}
