package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * Thrown when an API object is used after its pivot range was deleted or rebuilt.
 */
public class InvalidPivotRangeException extends F1Exception
{
	 public static final F1Exception.EType eInvalidPivotRange = new F1Exception.EType(Resources.class, 1073741866);

	 public InvalidPivotRangeException(F1Exception.EType type)
	 {
		 super(type);
	 }

}
