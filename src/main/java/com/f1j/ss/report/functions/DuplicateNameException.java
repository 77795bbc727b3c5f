package com.f1j.ss.report.functions;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

/** Identifies a duplicate macro or field name.
 */

public class DuplicateNameException extends com.f1j.ss.DuplicateNameException
{
	/**
	 * Creates an instance of the <code>DuplicateNameException</code>.
	 * @param anEType an exception type object.
	 */ 
	public DuplicateNameException(F1Exception.EType anEType)
	{
		super(anEType);
	}
	/** Exception type for a duplicate macro name. */
	public static final EType eDuplicateMacroName = new EType(Resources.class, 0x4000000B);

	/** Exception type for a duplicate field name. */
	public static final EType eDuplicateFieldName = new EType(Resources.class, 0x40000011);

}
