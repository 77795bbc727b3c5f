/*
 * Pivot data-conflict exception created from one of three error types, each tied to a resource
 * code in Resources.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

public class IllegalPivotException extends DataConflictException
{
	public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, 1073741832);
	public static final F1Exception.EType eCannotMoveDataToPage = new F1Exception.EType(Resources.class, 1073741831);
	public static final F1Exception.EType eDataFieldNotAvailable = new F1Exception.EType(Resources.class, 1073741833);

	public IllegalPivotException(F1Exception.EType type)
	{
		super(type);
	}
}
