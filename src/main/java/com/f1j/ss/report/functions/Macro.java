package com.f1j.ss.report.functions;

/**
 * This interface provides for access to macro elements.
 */
public interface Macro
{
	/** Returns macro name. */
	String getName();

	/** Returns declaration portion of macro code. */
	String getDeclaration();

	/** Returns expression portion of macro code. */
	String getExpression();

}
